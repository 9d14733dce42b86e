/*
 * Builds a file-backed persistence manager over the base directory in args[0] and wraps each
 * remaining argument's file twice: as a delivered artifact, whose ACDL is a generated element
 * naming the file, and as a checkpointed artifact. It persists both lists under fixed IDs, prints
 * what comes back, deletes both and prints the retrievals again. Only the first file carries
 * extended properties, and one extra checkpointed entry is marked missing with no data. A
 * PersistenceException is reported by printing its message.
 */
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.zallador.deployer.common.persistence.factory.PersistenceManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Persists the given files as delivered and checkpointed artifacts, reads them back and deletes them.
 * Usage: java -cp target/classes example/PersistenceExample.java BASE_DIR FILE...
 */
public class PersistenceExample {

    /**
     * At least the base directory must be given; with no arguments args[0] throws
     * ArrayIndexOutOfBoundsException, which the PersistenceException catch does not handle.
     */
    public static void main(String[] args) throws Exception {
        try {
            PersistenceManager manager = PersistenceManagerFactory.createFilePersistenceManager(args[0]);

            List<DeliveredArtifact> delivered = new ArrayList<>();
            List<CheckpointedArtifact> checkpointed = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                // Only the first file gets properties; for "base a.txt b.txt", a.txt gets
                // source=a.txt and b.txt gets null.
                Properties properties = null;
                if (i == 1) {
                    properties = new Properties();
                    properties.setProperty("source", args[i]);
                }
                // getBytes uses the platform default charset.
                InputStream acdl = new ByteArrayInputStream(("<acdl name=\"" + args[i] + "\"/>").getBytes());
                // Each file is opened twice because each artifact consumes its own stream.
                delivered.add(new DeliveredArtifact(acdl, new FileInputStream(args[i]), properties));
                checkpointed.add(new CheckpointedArtifact("artifact" + i, "file", false,
                                                          new FileInputStream(args[i]), properties));
            }
            // A missing artifact is accepted with neither binary nor properties.
            checkpointed.add(new CheckpointedArtifact("gone", "file", true, null, null));
            manager.persistDeliveredArtifacts("deployment1", delivered);
            manager.persistCheckpointedArtifacts("checkpoint1", checkpointed);

            for (DeliveredArtifact artifact : manager.retrieveDeliveredArtifacts("deployment1")) {
                try (InputStream acdl = artifact.getACDL(); InputStream binary = artifact.getArtifactBinary()) {
                    System.out.println("delivered: acdl=" + new String(acdl.readAllBytes())
                                       + " binary=" + binary.readAllBytes().length + " bytes"
                                       + " properties=" + artifact.getExtendedProperties());
                }
            }
            for (CheckpointedArtifact artifact : manager.retrieveCheckpointedArtifacts("checkpoint1")) {
                // The "gone" artifact has no binary, and try-with-resources skips closing a null
                // resource, so the null check below is what guards the read.
                try (InputStream acdl = artifact.getACDL(); InputStream binary = artifact.getArtifactBinary()) {
                    System.out.println("checkpointed: " + artifact
                                       + " binary=" + (binary == null ? "none" : binary.readAllBytes().length + " bytes")
                                       + " properties=" + artifact.getExtendedProperties());
                }
            }

            manager.deleteDeliveredArtifacts("deployment1");
            manager.deleteCheckpointedArtifacts("checkpoint1");
            // Once deleted, both retrievals are expected to return empty lists rather than fail.
            System.out.println("after delete: delivered=" + manager.retrieveDeliveredArtifacts("deployment1")
                               + " checkpointed=" + manager.retrieveCheckpointedArtifacts("checkpoint1"));
        } catch (PersistenceException e) {
            System.out.println(e.getMessage());
        }
    }
}
