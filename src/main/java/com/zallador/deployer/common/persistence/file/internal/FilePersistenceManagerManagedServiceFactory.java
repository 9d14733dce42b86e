/*
 * Publishes one FilePersistenceManager as an OSGi PersistenceManager service for each
 * configuration pid, built from the base directory in that pid's properties. updated creates and
 * registers a manager, then swaps its registration into regs and unregisters the one it replaces.
 * deleted takes the pid's registration out of regs and unregisters it. The regs map is the only
 * state the two callbacks share.
 */
package com.zallador.deployer.common.persistence.file.internal;

import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.zallador.deployer.common.persistence.file.FilePersistenceManager;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

public class FilePersistenceManagerManagedServiceFactory implements ManagedServiceFactory {
	private static Logger LOG=LogManager.getLogger(FilePersistenceManagerManagedServiceFactory.class);
	private static final String PERSISTENCE_MANAGER_NAME="persistence.manager.name";
	private static final String FILE_PERSISTENCE_MANAGER_BASE_DIR_KEY="file.persistence.manager.baseDir";
	
	private final BundleContext bc;
	/**
	 * Holds the current registration for each pid. updated writes to it and deleted removes from
	 * it.
	 */
	private final Map<String,ServiceRegistration> regs = new HashMap<String,ServiceRegistration>();
	
	public FilePersistenceManagerManagedServiceFactory(BundleContext bc) {
		this.bc = bc;
	}
	
	@Override
	public void updated(String pid, @SuppressWarnings("rawtypes") Dictionary props) throws ConfigurationException {
		String name;
		String baseDir;
		PersistenceManager persistenceManager = null;
		
		name = (String) props.get(PERSISTENCE_MANAGER_NAME);
		baseDir = (String) props.get(FILE_PERSISTENCE_MANAGER_BASE_DIR_KEY);
		
		try {
			// If this throws, the error is rethrown as a ConfigurationException naming the base
			// directory key. Nothing is registered and any earlier service for the pid stays
			// published.
			persistenceManager = new FilePersistenceManager(baseDir);
			LOG.debug("Created FilePersistenceManager with the baseDirectory "+baseDir);
		} catch (PersistenceException e) {
			throw new ConfigurationException(FILE_PERSISTENCE_MANAGER_BASE_DIR_KEY,e.getMessage());
		}
		Dictionary<String,String> serviceProps = new Hashtable<String,String>();
		serviceProps.put(Constants.SERVICE_PID,pid);
		// The name property is optional and copied only when present.
		if (name != null) {
			serviceProps.put(PERSISTENCE_MANAGER_NAME,name);
		}
		serviceProps.put(FILE_PERSISTENCE_MANAGER_BASE_DIR_KEY, baseDir);
		
		// The new service is registered before the old one is unregistered, so both are briefly
		// visible for the same pid.
		ServiceRegistration reg = bc.registerService(PersistenceManager.class.getName(), persistenceManager,serviceProps);
		LOG.info("Published PersistenceManager as OSGi service with properties "+serviceProps.toString());
		// a configuration update replaces the service published earlier for the same pid
		ServiceRegistration previous = regs.put(pid, reg);
		if (previous != null) {
			previous.unregister();
		}


	}

	@Override
	public void deleted(String pid) {
		ServiceRegistration reg = regs.remove(pid);
		// A pid that was never registered, for example because its update failed, is ignored.
		if (reg == null) {
			return;
		}
		reg.unregister();		
		LOG.info("Unregistered PersistenceManager OSGi service with pid : "+pid);
	}

	@Override
	public String getName() {
		// This is the label the factory reports to Configuration Admin.
		return "File Persistence Managers";
	}


}
