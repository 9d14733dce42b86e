/*
 * Starts an embedded Felix framework with its cache in a temporary folder. It runs Activator.start
 * directly with the framework's context and fetches the ManagedServiceFactory registered under the
 * file persistence PID. Tests call updated and deleted on it as Configuration Admin would. They
 * check the PersistenceManager service published for a configuration, its properties, its
 * replacement when the configuration changes, its removal on delete, and that nothing is published
 * without a base directory.
 */
package com.zallador.deployer.common.persistence.file.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.PersistenceManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

public class ActivatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private Felix framework;
	private BundleContext bc;
	private ManagedServiceFactory factory;
	
	@Before
	public void startBundleInFelix() throws Exception {
		framework = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, tmp.newFolder("cache").getPath()));
		framework.start();
		bc = framework.getBundleContext();
		// The activator runs under the framework's own context rather than an installed bundle, so
		// its registrations belong to that context.
		new Activator().start(bc);
		Collection<ServiceReference<ManagedServiceFactory>> refs = bc.getServiceReferences(ManagedServiceFactory.class,
			"(service.pid=com.zallador.deployer.common.persistence.file)");
		// Exactly one factory must be registered under the PID, or the test fails before using it.
		assertEquals(1, refs.size());
		factory = bc.getService(refs.iterator().next());
	}
	
	@After
	public void stopFelix() throws Exception {
		framework.stop();
		// Waits up to ten seconds for the framework to shut down.
		framework.waitForStop(10000);
	}
	
	@Test
	public void configurationsPublishReplaceAndUnregisterPersistenceManagers() throws Exception {
		String firstDir = tmp.newFolder("first").getPath();
		// The published service carries the configured name and base directory, plus the
		// configuration's PID as service.pid.
		factory.updated("pid1", config("sample", firstDir));
		ServiceReference<PersistenceManager> ref = bc.getServiceReference(PersistenceManager.class);
		assertEquals("sample", ref.getProperty("persistence.manager.name"));
		assertEquals(firstDir, ref.getProperty("file.persistence.manager.baseDir"));
		assertEquals("pid1", ref.getProperty("service.pid"));
		PersistenceManager manager = bc.getService(ref);
		manager.persistCheckpointedArtifacts("c1", Collections.singletonList(new CheckpointedArtifact("a1", true, null, null)));
		assertEquals("a1", manager.retrieveCheckpointedArtifacts("c1").get(0).getArtifactId());
		// A checkpointed artifact is stored under checkpointedArtifacts/<id>/00001 inside the
		// configured directory.
		assertTrue(new File(firstDir, "checkpointedArtifacts/c1/00001/artifact.properties").isFile());
		
		String secondDir = tmp.newFolder("second").getPath();
		// Updating the same PID replaces the manager: exactly one service remains, pointing at the
		// new directory.
		factory.updated("pid1", config("sample", secondDir));
		Collection<ServiceReference<PersistenceManager>> refs = bc.getServiceReferences(PersistenceManager.class, null);
		assertEquals(1, refs.size());
		assertEquals(secondDir, refs.iterator().next().getProperty("file.persistence.manager.baseDir"));
		
		factory.deleted("pid1");
		// Deleting the configuration unregisters its manager.
		assertNull(bc.getServiceReference(PersistenceManager.class));
	}
	
	@Test
	public void configurationWithoutNameStillPublishesTheManager() throws Exception {
		Hashtable<String,String> props = new Hashtable<String,String>();
		props.put("file.persistence.manager.baseDir", tmp.newFolder("noname").getPath());
		factory.updated("pid1", props);
		// The name is optional; without it the service simply lacks that property.
		assertNull(bc.getServiceReference(PersistenceManager.class).getProperty("persistence.manager.name"));
	}
	
	@Test
	public void configurationWithoutBaseDirPublishesNothing() {
		Hashtable<String,String> props = new Hashtable<String,String>();
		props.put("persistence.manager.name", "sample");
		// Without a base directory, updated throws ConfigurationException and no manager is
		// registered.
		assertThrows(ConfigurationException.class, () -> factory.updated("pid1", props));
		assertNull(bc.getServiceReference(PersistenceManager.class));
	}
	
	/**
	 * Builds a Hashtable because ManagedServiceFactory.updated takes a Dictionary.
	 */
	private static Hashtable<String,String> config(String name, String baseDir) {
		Hashtable<String,String> props = new Hashtable<String,String>();
		props.put("persistence.manager.name", name);
		props.put("file.persistence.manager.baseDir", baseDir);
		return props;
	}
}
