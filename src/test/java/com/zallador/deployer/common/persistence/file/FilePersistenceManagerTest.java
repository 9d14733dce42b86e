/*
 * Tests the file persistence manager, created through the public factory over a fresh temporary
 * base directory for each test. They check that delivered artifacts keep their order and are
 * deleted per ID, that checkpointed artifacts round-trip with and without binary data, that ALL_ID
 * clears every ID, and that a delete-all waits while a persist is still reading its input. They
 * also pin the exact PersistenceException messages for invalid input and a damaged store. Helpers
 * build UTF-8 streams and read them back fully, closing them.
 */
package com.zallador.deployer.common.persistence.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.zallador.deployer.common.persistence.factory.PersistenceManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class FilePersistenceManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;
    private PersistenceManager manager;
    private final Properties props = new Properties();

    @Before
    public void createManagerThroughTheFactory() throws Exception {
        // The base directory does not exist yet; the file checks under it later show that the
        // manager creates it.
        base = new File(tmp.getRoot(), "base");
        manager = PersistenceManagerFactory.createFilePersistenceManager(base.getPath());
        // JUnit makes a new instance for each test, so props holds exactly this one entry each
        // time.
        props.setProperty("key", "value");
    }

    @Test
    public void deliveredArtifactsComeBackInOrderAndAreDeleted() throws Exception {
        manager.persistDeliveredArtifacts("d1", Arrays.asList(delivered("1", props), delivered("2", null)));
        // A second persist on the same ID appends: this artifact becomes the third, stored in
        // folder 00003.
        manager.persistDeliveredArtifacts("d1", Arrays.asList(delivered("3", null)));
        manager.persistDeliveredArtifacts("d2", Arrays.asList(delivered("4", null)));

        List<DeliveredArtifact> artifacts = manager.retrieveDeliveredArtifacts("d1");
        assertEquals(3, artifacts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("acdl" + (i + 1), read(artifacts.get(i).getACDL()));
            assertEquals("binary" + (i + 1), read(artifacts.get(i).getArtifactBinary()));
        }
        // Properties round-trip by equality, and a null set stays null rather than becoming empty.
        assertEquals(props, artifacts.get(0).getExtendedProperties());
        assertNull(artifacts.get(1).getExtendedProperties());
        assertTrue(new File(base, "deliveredArtifacts/d1/00003/artifact.acdl").isFile());

        manager.deleteDeliveredArtifacts("d1");
        assertTrue(manager.retrieveDeliveredArtifacts("d1").isEmpty());
        // Deleting d1 leaves d2 untouched.
        assertEquals("acdl4", read(manager.retrieveDeliveredArtifacts("d2").get(0).getACDL()));
    }

    @Test
    public void checkpointedArtifactsComeBackWithTheirStateAndAreDeleted() throws Exception {
        // The six-argument form is ID, type, missing flag, ACDL, binary and properties; the
        // four-argument form is ID, missing flag, binary and properties, and leaves the type null.
        manager.persistCheckpointedArtifacts("c1", Arrays.asList(
            new CheckpointedArtifact("a1", "type1", false, stream("acdl"), stream("binary"), props),
            new CheckpointedArtifact("a2", true, null, null),
            new CheckpointedArtifact("a3", false, null, props)));

        List<CheckpointedArtifact> artifacts = manager.retrieveCheckpointedArtifacts("c1");
        assertEquals(3, artifacts.size());
        CheckpointedArtifact full = artifacts.get(0);
        assertEquals("a1", full.getArtifactId());
        assertEquals("type1", full.getArtifactType());
        assertFalse(full.isMissingArtifact());
        assertEquals("acdl", read(full.getACDL()));
        assertEquals("binary", read(full.getArtifactBinary()));
        assertEquals(props, full.getExtendedProperties());

        CheckpointedArtifact missing = artifacts.get(1);
        assertEquals("a2", missing.getArtifactId());
        assertNull(missing.getArtifactType());
        assertTrue(missing.isMissingArtifact());
        assertNull(missing.getArtifactBinary());

        CheckpointedArtifact propertiesOnly = artifacts.get(2);
        assertEquals("a3", propertiesOnly.getArtifactId());
        assertNull(propertiesOnly.getArtifactBinary());
        assertEquals(props, propertiesOnly.getExtendedProperties());

        // An artifact that is not missing must have a binary or properties, and the constructor
        // itself rejects one with neither.
        assertMessage("The artifact requires either the binary data or the extended properties be provided.",
                      () -> new CheckpointedArtifact("a4", false, null, null));

        manager.deleteCheckpointedArtifacts("c1");
        assertTrue(manager.retrieveCheckpointedArtifacts("c1").isEmpty());
    }

    @Test
    public void allDeletesEveryIdAndPersistingStillWorks() throws Exception {
        for (String id : Arrays.asList("id1", "id2")) {
            manager.persistDeliveredArtifacts(id, Arrays.asList(delivered(id, null)));
            manager.persistCheckpointedArtifacts(id, Arrays.asList(new CheckpointedArtifact(id, true, null, null)));
        }

        // ALL_ID clears every ID for each artifact kind.
        manager.deleteDeliveredArtifacts(PersistenceManager.ALL_ID);
        manager.deleteCheckpointedArtifacts(PersistenceManager.ALL_ID);
        for (String id : Arrays.asList("id1", "id2")) {
            assertTrue(manager.retrieveDeliveredArtifacts(id).isEmpty());
            assertTrue(manager.retrieveCheckpointedArtifacts(id).isEmpty());
        }

        // After a delete-all, the same ID can be persisted and read again.
        manager.persistDeliveredArtifacts("id1", Arrays.asList(delivered("5", null)));
        manager.persistCheckpointedArtifacts("id1", Arrays.asList(new CheckpointedArtifact("a5", true, null, null)));
        assertEquals("acdl5", read(manager.retrieveDeliveredArtifacts("id1").get(0).getACDL()));
        assertEquals("a5", manager.retrieveCheckpointedArtifacts("id1").get(0).getArtifactId());
    }

    @Test
    public void deletingAllWaitsForWorkOnAnotherId() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Its first read signals that the persist is underway, then blocks until release opens,
        // and then reports end of stream, so the stored binary is empty.
        InputStream heldBinary = new InputStream() {
            @Override
            public int read() throws IOException {
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return -1;
            }
        };
        FutureTask<Void> persist = start(() -> manager.persistDeliveredArtifacts("d1",
            Arrays.asList(new DeliveredArtifact(stream("acdl"), heldBinary, null))));
        // Waits until the persist holds its work on d1 before the deletes start.
        reading.await();

        List<FutureTask<Void>> deletes = Arrays.asList(start(() -> manager.deleteDeliveredArtifacts(PersistenceManager.ALL_ID)),
                                                       start(() -> manager.deleteCheckpointedArtifacts(PersistenceManager.ALL_ID)));
        for (FutureTask<Void> delete : deletes) {
            // A TimeoutException proves each delete is still blocked after 200 ms; a delete that
            // did not wait would finish and fail this assertion. This includes the checkpointed
            // delete, although the pending work is a delivered persist.
            assertThrows(TimeoutException.class, () -> delete.get(200, TimeUnit.MILLISECONDS));
        }
        release.countDown();
        // Once the read returns, the persist completes and the deletes can proceed. The empty d1
        // afterwards shows the deletes ran after the persist.
        persist.get();
        for (FutureTask<Void> delete : deletes) {
            delete.get();
        }
        assertTrue(manager.retrieveDeliveredArtifacts("d1").isEmpty());
    }

    @Test
    public void errorPathsGiveTheirMessages() throws Exception {
        // Null and empty IDs are both rejected, and the message names the ID by artifact kind.
        assertMessage("The deployment ID cannot be null or empty.",
                      () -> manager.persistDeliveredArtifacts(null, Collections.emptyList()));
        assertMessage("The deployment ID cannot be null or empty.", () -> manager.retrieveDeliveredArtifacts(""));
        assertMessage("The checkpoint ID cannot be null or empty.", () -> manager.deleteCheckpointedArtifacts(""));
        assertMessage("The checkpoint ID cannot be null or empty.",
                      () -> manager.persistCheckpointedArtifacts(null, Collections.emptyList()));

        File plainFile = tmp.newFile("plain");
        // A base path that is an existing plain file is rejected by the constructor, and the
        // message carries its absolute path.
        assertMessage("Invalid base directory provided : " + plainFile.getAbsolutePath()
                      + ". Base directory must be a directory and not a simple file.",
                      () -> new FilePersistenceManager(plainFile.getPath()));

        assertMessage("Provide the ACDL to create a DeliveredArtifact.",
                      () -> new DeliveredArtifact(null, stream("binary"), null));
        assertMessage("Provide binary data to create a DeliveredArtifact.",
                      () -> new DeliveredArtifact(stream("acdl"), null, null));
        assertMessage("Provide the artifact ID to create a CheckpointedArtifact.",
                      () -> new CheckpointedArtifact(null, true, null, null));

        manager.persistDeliveredArtifacts("d1", Arrays.asList(delivered("1", null)));
        File artifactFolder = new File(base, "deliveredArtifacts/d1/00001");
        // Removing the stored ACDL file makes retrieval fail with a message naming the artifact's
        // folder.
        assertTrue(new File(artifactFolder, "artifact.acdl").delete());
        assertMessage("ACDL data is not present for the artifact stored in folder " + artifactFolder.getAbsolutePath() + ".",
                      () -> manager.retrieveDeliveredArtifacts("d1"));
    }

    private static void assertMessage(String expected, ThrowingRunnable call) {
        // assertThrows returns the thrown exception, so the message is compared exactly; any other
        // exception type fails the test.
        assertEquals(expected, assertThrows(PersistenceException.class, call).getMessage());
    }

    private static FutureTask<Void> start(ThrowingRunnable call) {
        // The Callable wraps any Throwable in an Exception, which get() rethrows inside an
        // ExecutionException.
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                throw new Exception(t);
            }
            return null;
        });
        new Thread(task).start();
        return task;
    }

    private static DeliveredArtifact delivered(String suffix, Properties extendedProperties) throws PersistenceException {
        return new DeliveredArtifact(stream("acdl" + suffix), stream("binary" + suffix), extendedProperties);
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream it is given, so callers pass streams they no longer need.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
