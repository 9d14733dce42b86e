/*
 * Requires both ACDL and binary streams; the base constructors throw PersistenceException when
 * either is null.
 */
package com.zallador.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public class DeliveredArtifact extends Artifact {
	public DeliveredArtifact(InputStream acdl, InputStream artifactBinary, 
		Properties extendedProperties) throws PersistenceException {
		super(extendedProperties, acdl, artifactBinary);
	}
}
