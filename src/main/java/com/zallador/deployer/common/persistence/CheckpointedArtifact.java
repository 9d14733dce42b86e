/*
 * A checkpointed artifact adds a required non-empty ID, an optional type and a missing-artifact
 * flag to Artifact's properties and streams. The constructors without a type pass null for it. The
 * ACDL-taking constructors delegate to the five-argument one and set the ACDL only when it is
 * non-null, so neither stream is mandatory here, unlike in DeliveredArtifact.
 */
package com.zallador.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public class CheckpointedArtifact extends Artifact {
	private String artifactId = null;
	private String artifactType = null;
	private boolean isMissingArtifact = false;
	
	public CheckpointedArtifact(String artifactId, boolean isMissingArtifact, 
		InputStream artifactBinary, Properties extendedProperties) 
	throws PersistenceException {
		this(artifactId, null, isMissingArtifact, artifactBinary, extendedProperties);
	}


	public CheckpointedArtifact(String artifactId, String artifactType,  
		boolean isMissingArtifact, InputStream artifactBinary, Properties extendedProperties)
	throws PersistenceException {
		super(extendedProperties);
		
		if (artifactId == null || artifactId.length() == 0) {
			throw new PersistenceException(ArtifactMessages.class,
					ArtifactMessages.CHECKPOINTED_ARTIFACT_ID_REQUIRED);
		}  
		// Unless the artifact is flagged missing, binary data or extended properties must be
		// given; for example, missing=false with a null binary and non-null properties passes.
		if (!isMissingArtifact && artifactBinary == null && extendedProperties == null) {
			throw new PersistenceException(ArtifactMessages.class,
				ArtifactMessages.CHECKPOINTED_ARTIFACT_BINARY_DATA_REQUIRED );			
		}

		// For a missing artifact any supplied binary is dropped, so getArtifactBinary returns
		// null.
		if (!isMissingArtifact && artifactBinary != null) {
			setArtifactBinary(artifactBinary);
		}
		this.artifactId = artifactId;
		this.artifactType = artifactType;
		this.isMissingArtifact = isMissingArtifact;
	}

	public CheckpointedArtifact(String artifactId, boolean isMissingArtifact, 
		InputStream acdl, InputStream artifactBinary, Properties extendedProperties) 
	throws PersistenceException {
		this(artifactId, null, isMissingArtifact, acdl, artifactBinary, extendedProperties);
	}
	
	public CheckpointedArtifact(String artifactId, String artifactType, boolean isMissingArtifact, 
		InputStream acdl, InputStream artifactBinary, Properties extendedProperties) 
	throws PersistenceException {
		this(artifactId, artifactType, isMissingArtifact, artifactBinary, extendedProperties);
		
		if (acdl != null) {
			setACDL(acdl);
		}
	}

	public String getArtifactId() {
		return artifactId;
	}
	
	public String getArtifactType() {
		return artifactType;
	}
	
	public boolean isMissingArtifact() {
		return isMissingArtifact;
	}

	@Override
	public String toString() {
		return "CheckpointedArtifact [artifactId=" + artifactId + ", artifactType="
		+ artifactType + ", isMissingArtifact=" + isMissingArtifact + "]";
	}
}
