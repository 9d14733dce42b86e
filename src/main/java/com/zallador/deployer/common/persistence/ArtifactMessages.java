/*
 * Supplies message text for the PersistenceException codes that the artifact classes raise, as a
 * ListResourceBundle keyed by the string constants below. getContents returns a copy of the outer
 * array, so callers cannot reorder the shared table, though each inner key-text pair is still
 * shared.
 */
package com.zallador.deployer.common.persistence;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Common messages for Artifact and related classes 
 *
 */
public class ArtifactMessages extends ListResourceBundle {
    
    public static final String CHECKPOINTED_ARTIFACT_ID_REQUIRED = "9001";
    public static final String CHECKPOINTED_ARTIFACT_BINARY_DATA_REQUIRED = "9002";
    
    public static final String DELIVERD_ARTIFACT_ACDL_REQUIRED = "9003";
    public static final String DELIVERD_ARTIFACT_BINARY_DATA_REQUIRED = "9004";
    
    /**
     * Return the bundle for this resource.
     */
    public static ResourceBundle getBundle() {
        // Looked up by this class's own name, so ResourceBundle loading resolves to this class or
        // a locale-suffixed class of the same name.
        return ResourceBundle.getBundle(ArtifactMessages.class.getName());
    }
    
    @Override
    public Object[][] getContents() {
        return contents.clone();
    }

    private static final Object[][] contents = {
        { CHECKPOINTED_ARTIFACT_ID_REQUIRED,
            "Provide the artifact ID to create a CheckpointedArtifact." },
        { CHECKPOINTED_ARTIFACT_BINARY_DATA_REQUIRED,
          "The artifact requires either the binary data or the extended properties be provided." },        
        { DELIVERD_ARTIFACT_ACDL_REQUIRED,
            "Provide the ACDL to create a DeliveredArtifact." },
        { DELIVERD_ARTIFACT_BINARY_DATA_REQUIRED,
           "Provide binary data to create a DeliveredArtifact." },
    };
}
