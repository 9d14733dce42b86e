package com.zallador.deployer.common.persistence;

import java.util.List;

/**
 * Used to persist and retrieve delivered and checkpoint artifact information.
 *	
 * @see DeliveredArtifact
 * @see CheckpointedArtifact
 */
public interface PersistenceManager {
	public static final String ALL_ID = "ALL";
	
	/**
	 * @param deployableObjectId	A value used to identify the object.
	 * @param deliveredArtifacts	A list of the DeliveredArtifact objects for the object.
	 * 
	 * @throws PersistenceException  Thrown if the artifacts are unable to be
     *                               persisted.
	 */
	public void persistDeliveredArtifacts(String deployableObjectId, 
		List<DeliveredArtifact> deliveredArtifacts ) throws PersistenceException;
	
	/**
	 * @param deployableObjectId	A value used to identify the object.
	 * @return A list of the DeliveredArtifact objects for the object.
	 * @throws PersistenceException  Thrown if the artifacts are unable to be
     *                               retrieved.
	 */
	public List<DeliveredArtifact> retrieveDeliveredArtifacts(
		String deployableObjectId) throws PersistenceException;
	
	/**
	 * @param deployableObjectId 	A value used to identify the object.
	 * @throws PersistenceException  Thrown if the artifacts are unable to be
     *                               deleted.
	 */
	public void deleteDeliveredArtifacts(String deployableObjectId) throws PersistenceException;
	
	/**
	 * @param deployableObjectId	A value used to identify the object.
	 * @param checkpointedArtifacts A list of the CheckpointedArtifact objects for
	 * 								the deployableObject.
	 * @throws PersistenceException  Thrown if the artifacts are unable to be
     *                               persisted.
	 */	
	public void persistCheckpointedArtifacts(String deployableObjectId, 
		List<CheckpointedArtifact> checkpointedArtifacts) 
	throws PersistenceException;
	
	/**
	 * @param deployableObjectId	A value used to identify the object.
	 * @return A list of the CheckpointedArtifact objects for the object.
	 * @throws PersistenceException  Thrown if the artifacts are unable to be
     *                               retrieved.
	 */	
	 public List<CheckpointedArtifact> retrieveCheckpointedArtifacts(
			String deployableObjectId) throws PersistenceException;
	
	/**
	 * @param deployableObjectId	A value used to identify the object.
	 * @throws PersistenceException  Thrown if the artifacts are unable to be
     *                               deleted.
	 */
	public void deleteCheckpointedArtifacts(String deployableObjectId) throws PersistenceException;
}
