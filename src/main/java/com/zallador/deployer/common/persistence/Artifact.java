/*
 * Holds an artifact's extended properties plus two streams, an ACDL and the binary data, which
 * subclasses fill through chained protected constructors. The three-argument constructor calls the
 * two-argument one, which calls the one-argument one, so properties are stored first, then the
 * binary, then the ACDL. Each stream setter rejects null with a PersistenceException keyed by an
 * ArtifactMessages code.
 */
package com.zallador.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public abstract class Artifact {
	private InputStream acdl = null;
	private InputStream artifactBinary = null;
	private Properties extendedProperties = null;	
	
	protected Artifact(Properties extendedProperties) {
		setExtendedProperties(extendedProperties);
	}

	protected Artifact(Properties extendedProperties, InputStream artifactBinary) 
	throws PersistenceException {
		this(extendedProperties);
		setArtifactBinary(artifactBinary);
	}

	protected Artifact(Properties extendedProperties, InputStream acdl, 
		InputStream artifactBinary) throws PersistenceException {
		this(extendedProperties, artifactBinary);
		
		setACDL(acdl);
	}
	
	/**
	 * Returns a fresh clone on each call, so a caller editing the result leaves this artifact's
	 * properties unchanged; null stays null.
	 */
	public Properties getExtendedProperties() {
		if (this.extendedProperties != null) {
			return (Properties) this.extendedProperties.clone();
		} else {
			return null;
		}
	}

	private void setExtendedProperties(Properties extendedProperties ) {
		if (extendedProperties != null) {
			// have to clone it so if it's updated, it's not passed in with this
			this.extendedProperties = (Properties) extendedProperties.clone();
		} else {
			this.extendedProperties = null;
		}
	}
	
	public InputStream getACDL() {
		return this.acdl;
	}

	/**
	 * A null stream throws instead of clearing the field, so once the ACDL is set it stays
	 * non-null.
	 */
	protected void setACDL(InputStream acdl) throws PersistenceException {
		if (acdl == null) {
			throw new PersistenceException(ArtifactMessages.class,
				ArtifactMessages.DELIVERD_ARTIFACT_ACDL_REQUIRED);
		}

		this.acdl = acdl;
	}

	public InputStream getArtifactBinary() {
		return artifactBinary;
	}
	
	protected void setArtifactBinary(InputStream artifactBinary) 
	throws PersistenceException {
		if (artifactBinary == null) {
			throw new PersistenceException(ArtifactMessages.class,
					ArtifactMessages.DELIVERD_ARTIFACT_BINARY_DATA_REQUIRED);
		}

		this.artifactBinary = artifactBinary;
	}
}
