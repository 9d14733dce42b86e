package com.zallador.deployer.common.persistence.file.internal;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Starts the bundle: registers the factory that Configuration Admin hands the
 * factory configurations of the file persistence manager.
 */
public class Activator implements BundleActivator {
	private static final String FACTORY_PID="com.zallador.deployer.common.persistence.file";
	
	@Override
	public void start(BundleContext bc) {
		Dictionary<String,String> props = new Hashtable<String,String>();
		props.put(Constants.SERVICE_PID, FACTORY_PID);
		bc.registerService(ManagedServiceFactory.class.getName(), new FilePersistenceManagerManagedServiceFactory(bc), props);
	}

	@Override
	public void stop(BundleContext bc) {
		// the framework unregisters the services of a stopped bundle
	}
}
