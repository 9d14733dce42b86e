/*
 * Creates the file-based persistence manager by loading its class by name at runtime and calling
 * its constructor that takes one String, the base directory.
 */
package com.zallador.deployer.common.persistence.factory;

import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;

import java.lang.reflect.Constructor;

public class PersistenceManagerFactory {
	private PersistenceManagerFactory() {	
	}
	
	public static final PersistenceManager createFilePersistenceManager(String baseDirectory)  
	throws PersistenceException {
		PersistenceManager persistenceManager = null;
		try {
			Class<?> c = Class.forName(
				"com.zallador.deployer.common.persistence.file.FilePersistenceManager");

			Constructor<?> constructor = c.getConstructor(String.class);
			persistenceManager = (PersistenceManager) constructor.newInstance(baseDirectory);
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
		
		return persistenceManager;
	}
}
