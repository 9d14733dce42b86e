package com.zallador.deployer.common.persistence.file;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
  * File based {@link PersistenceManager} implementation.
  */
public class FilePersistenceManager implements PersistenceManager {

    /**
     * Serial folder names are zero-padded to five digits, so 7 becomes "00007". Past 99999 the
     * name simply grows, as in "100000"; reading still works because names are parsed and compared
     * as integers.
     */
    private final static String FOLDER_NAME_FORMAT = "%05d";

    // META-DATA KEYS

    // Artifact metadata
    private final static String IS_MISSING_ARTIFACT_KEY = "isMissingArtifact";
    private final static String ARTIFACT_ID_KEY = "artifactId";
    private final static String ARTIFACT_TYPE_KEY = "artifactType";

    // FILES INSIDE OUR DIRECTORY STRUCTURES

    // Main folders
    private final static String DELIVERED_ARTIFACTS_FOLDER_NAME = "deliveredArtifacts";
    private final static String CHECKPOINTED_ARTIFACTS_FOLDER_NAME = "checkpointedArtifacts";

    // Artifact related folders and files
    private final static String ACDL_FILE_NAME = "artifact.acdl";
    private final static String BINARY_FILE_NAME = "artifact.binary";
    private final static String ARTIFACT_PROPERTIES_FILE_NAME = "artifact.properties";
    private final static String EXTENDED_PROPERTIES_FILE_NAME = "artifact_extended.properties";

    /*
     * Used for synchronization when writes or reads are occurring. It contains the base directory as the key
     * and a read/write lock (for that base dir) as the value.
     */
    private final static ConcurrentHashMap<String, ReadWriteLock> baseDirectoriesForSynchronization
                    = new ConcurrentHashMap<>();

    /*
     * Used for synchronization when writes or reads are occurring. It contains the deployment IDs for which
     * blocking should occur as the key and a lock for each deployment ID. This provides reasonable concurrency
     * for different deployments.
     */
    private final static ConcurrentHashMap<String, ReentrantLock> deploymentIdsForSynchronization
                    = new ConcurrentHashMap<>();

    /*
     * Used for synchronization when writes or reads are occurring. It contains the checkpoint IDs for which
     * blocking should occur as the key and a lock for each checkpoint ID. This provides reasonable concurrency
     * for different checkpoints.
     */
    private final static ConcurrentHashMap<String, ReentrantLock> checkpointIdsForSynchronization
                    = new ConcurrentHashMap<>();

    // The base directory where this object is going to perform persistence
    private File baseDirectory = null;

    // Used for synchronization
    private String canonicalBaseDirectoryFilePath = null;

    // Main folders relative to the base directory
    private File deliveredArtifactsFolder = null;
    private File checkpointedArtifactsFolder = null;


    /**
     * Constructor that takes the path to the base directory in which all persistence will be performed. It is assumed
     * that the baseDir can be a relative file path as well.
     * @param baseDir The parent directory of the persistence directories and files.
     * @throws PersistenceException Thrown when the baseDir provided is null, an empty string or not a directory. Also
     *                              thrown when the baseDir cannot be converted to a canonical file.
     */
    public FilePersistenceManager(String baseDir) throws PersistenceException {

        // Only null and "" are rejected here; a whitespace-only path goes on to File.
        if (baseDir == null || baseDir.length() == 0) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.BASE_DIR_REQUIRED);
        }

        baseDirectory = new File(baseDir);
        // A path that does not exist yet is accepted. The createFolder calls below create it along
        // with the main folders, because mkdirs creates missing parents.
        if (baseDirectory.exists() && !baseDirectory.isDirectory()) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.INVALID_BASE_DIR,
                                           baseDirectory.getAbsolutePath());
        } else {
            try {
                // getCanonicalPath also works for a path that does not exist yet. The result
                // becomes the key shared by all instances on this directory.
                canonicalBaseDirectoryFilePath = baseDirectory.getCanonicalPath();
                // The lock maps are static and keyed by canonical path, so every instance pointing
                // at this directory, however the path was spelled, uses the same read/write lock.
                // putIfAbsent keeps the first instance's lock.
                baseDirectoriesForSynchronization.putIfAbsent(canonicalBaseDirectoryFilePath,
                                                              new ReentrantReadWriteLock());
            } catch (IOException e) {
                throw new PersistenceException(FilePersistenceManagerMessages.class,
                                               FilePersistenceManagerMessages.INVALID_BASE_DIR,
                                               baseDirectory.getAbsolutePath(),
                                               e);
            }
        }

        // Ensure that our folder structures exist (otherwise create them)
        deliveredArtifactsFolder = createFolder(baseDirectory, DELIVERED_ARTIFACTS_FOLDER_NAME); 
        checkpointedArtifactsFolder = createFolder(baseDirectory, CHECKPOINTED_ARTIFACTS_FOLDER_NAME);
    }


    @Override
    public void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException {
        if (checkpointId == null || checkpointId.length() == 0) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.INVALID_CHECKPOINT_ID);
        }

        // Deleting ALL takes the whole base directory's lock
        String lockId = checkpointId.equals(ALL_ID) ? null : checkpointId;
        // Deleting ALL passes a null ID, so the whole base directory is locked exclusively. A
        // single checkpoint takes only its own ID lock plus the shared read lock.
        acquireLock(lockId, false);
        try {

            File checkpointFolder = null;
            if (checkpointId.equals(ALL_ID)) {
                checkpointFolder = checkpointedArtifactsFolder;
            } else {
                checkpointFolder = new File(checkpointedArtifactsFolder, checkpointId);
            }

            if (!checkpointFolder.exists() || !checkpointFolder.isDirectory()) {
                // Nothing to delete
                return;
            }

            // For ALL this removes the checkpointedArtifacts folder itself. Later persists
            // recreate it because createFolder uses mkdirs.
            deleteFolderAndItsContents(checkpointFolder);

        } finally {
            // Released with the same ID value used to acquire, so ALL releases the write lock.
            releaseLock(lockId, false);
        }
    }

    @Override
    public void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException {
        if (deploymentId == null || deploymentId.length() == 0) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.INVALID_DEPLOYMENT_ID);
        }

        // Deleting ALL takes the whole base directory's lock
        String lockId = deploymentId.equals(ALL_ID) ? null : deploymentId;
        // Same scheme as for checkpoints, but using the deployment lock map.
        acquireLock(lockId, true);
        try {

            File deploymentFolder = null;
            if (deploymentId.equals(ALL_ID)) {
                deploymentFolder = deliveredArtifactsFolder;
            } else {
                deploymentFolder = new File(deliveredArtifactsFolder, deploymentId);
            }

            if (!deploymentFolder.exists() || !deploymentFolder.isDirectory()) {
                // Nothing to delete
                return;
            }

            // For ALL this removes the deliveredArtifacts folder itself. createFolder recreates it
            // on the next persist.
            deleteFolderAndItsContents(deploymentFolder);

        } finally {
            releaseLock(lockId, true);
        }
    }

    @Override
    public void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifactsToBeCheckpointed)
                                                    throws PersistenceException {

        if (checkpointId == null || checkpointId.length() == 0) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.INVALID_CHECKPOINT_ID);
        }

        acquireLock(checkpointId, false);
        try {

            // Created even for an empty list, so the checkpoint then exists as an empty folder.
            File checkpointFolder = createFolder(checkpointedArtifactsFolder, checkpointId);

            /*
             * If artifacts to be checkpointed list is null or empty, there is nothing to do (the checkpoint
             * folder has already been created).
             */
            if (artifactsToBeCheckpointed == null || artifactsToBeCheckpointed.isEmpty()) {
                return;
            }

            // Continue numbering after the highest serial number already present in the checkpoint folder
            int checkpointedArtifactSerialNumber = getArtifactSerialNumber(checkpointFolder);

            // The starting number was read under the ID lock, so two persists to the same
            // checkpoint cannot pick the same folder. For example, with 00001 to 00003 present,
            // two new artifacts go to 00004 and 00005. Gaps left by missing folders are not
            // reused.
            for (CheckpointedArtifact artifact : artifactsToBeCheckpointed) {

                // Create the directory structure under which all the artifacts details will be stored

                // Increment the serial number
                ++checkpointedArtifactSerialNumber;

                // Create the folder for this artifact and serial number
                File parentFolder = createFolder(checkpointFolder,
                                                 String.format(FOLDER_NAME_FORMAT, 
                                                               checkpointedArtifactSerialNumber));

                // Store the artifact metadata

                // First, add all the properties
                Properties artifactProperties = new Properties();
                // Properties rejects null values, so the artifact ID must be non-null. Retrieval
                // also requires this key.
                artifactProperties.setProperty(ARTIFACT_ID_KEY, artifact.getArtifactId());
                if (artifact.getArtifactType() != null) {
                    artifactProperties.setProperty(ARTIFACT_TYPE_KEY, artifact.getArtifactType());
                }

                // Stored as "true" or "false" and read back with Boolean.valueOf.
                artifactProperties.setProperty(IS_MISSING_ARTIFACT_KEY,
                                               String.valueOf(artifact.isMissingArtifact()));

                // Now, persist the properties to file
                persistProperties(artifactProperties,
                                  new File(parentFolder, ARTIFACT_PROPERTIES_FILE_NAME));

                // Store the extended properties if we have any
                Properties extendedProperties = artifact.getExtendedProperties();
                // Written even when empty, so a checkpoint retrieval returns an empty Properties
                // instead of null.
                if (extendedProperties != null) {
                    persistProperties(extendedProperties,
                                      new File(parentFolder, EXTENDED_PROPERTIES_FILE_NAME));
                }

                // Write the ACDL data to the file
                if (artifact.getACDL() != null) {
                    // ACDL and binary data are optional for checkpoints; retrieval then yields a
                    // null stream for the absent one.
                    writeToFile(artifact.getACDL(),
                                new File(parentFolder, ACDL_FILE_NAME));
                }

                // Write the binary data if we have any
                if (artifact.getArtifactBinary() != null) {
                    writeToFile(artifact.getArtifactBinary(), 
                                new File(parentFolder, BINARY_FILE_NAME));
                }
            }

        } finally {
            releaseLock(checkpointId, false);
        }
    }


    @Override
    public void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> deliveredArtifacts)
                                                                            throws PersistenceException {
        if (deploymentId == null || deploymentId.length() == 0) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.INVALID_DEPLOYMENT_ID);
        }

        acquireLock(deploymentId, true);
        try {

            // Created before the empty check, so an empty delivery still leaves a deployment
            // folder.
            File deploymentFolder = createFolder(deliveredArtifactsFolder, deploymentId);

            /*
             * If artifacts to be delivered created list is null or empty, there is nothing to do (the deployment
             * folder has already been created).
             */
            if (deliveredArtifacts == null || deliveredArtifacts.isEmpty()) {
                return;
            }

            // Continue numbering after the highest serial number already present in the deployment folder
            int deliveredArtifactSerialNumber = getArtifactSerialNumber(deploymentFolder);

            // Each artifact must supply both binary and ACDL streams. They are written
            // unconditionally, and retrieveDeliveredArtifacts rejects a folder missing either
            // file. Both streams are closed once written.
            for (DeliveredArtifact artifact : deliveredArtifacts) {

                // Create the directory structure under which all the artifacts details will be stored

                // Increment the serial number
                ++deliveredArtifactSerialNumber;

                // Create the folder for this artifact and serial number
                File parentFolder = createFolder(deploymentFolder,
                                                 String.format(FOLDER_NAME_FORMAT, 
                                                               deliveredArtifactSerialNumber));

                // Store the extended properties if we have any
                Properties extendedProperties = artifact.getExtendedProperties();
                // Delivered artifacts skip empty extended properties, so retrieval yields null for
                // both null and empty input.
                if (extendedProperties != null && !extendedProperties.isEmpty()) {
                    File extendedPropertiesFile = new File(parentFolder, EXTENDED_PROPERTIES_FILE_NAME);
                    persistProperties(extendedProperties, extendedPropertiesFile);
                }

                // Write the binary data to the file
                writeToFile(artifact.getArtifactBinary(), 
                            new File(parentFolder, BINARY_FILE_NAME));

                // Write the ACDL data to the file
                writeToFile(artifact.getACDL(),
                            new File(parentFolder, ACDL_FILE_NAME));
            }

        } finally {
            releaseLock(deploymentId, true);
        }
    }


    @Override
    public List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException {
        if (checkpointId == null || checkpointId.length() == 0) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.INVALID_CHECKPOINT_ID);
        }

        acquireLock(checkpointId, false);
        try {

            File checkpointFolder = new File(checkpointedArtifactsFolder, checkpointId);

            // A checkpoint that was never persisted and one persisted with no artifacts both yield
            // an empty list.
            if (!checkpointFolder.exists() || !checkpointFolder.isDirectory()) {
                // There is nothing to checkpoint so return an empty list
                return new ArrayList<>();
            }

            /* 
             * We need to now iterate through folders that contain the artifact information in the
             * given order which is in the ascending order of the serial number.
             */ 
            File[] artifactFolders = getSortedArtifactFolders(checkpointFolder);
            if (artifactFolders == null || artifactFolders.length == 0) {
                // There is nothing to checkpoint so return an empty list
                return new ArrayList<>();
            }

            // Sized to the number of serial folders, one artifact per folder.
            List<CheckpointedArtifact> checkpointedArtifacts = new ArrayList<>(artifactFolders.length);
            for (File oneArtifactFolder : artifactFolders) {
                String artifactId = null;
                String artifactType = null;
                boolean isMissingArtifact = false;
                InputStream binary = null;
                InputStream acdl = null;
                Properties extendedProperties = null;

                File[] artifactFiles = oneArtifactFolder.listFiles();
                // Subfolders and unrecognised file names are ignored.
                for (File oneArtifactFile : artifactFiles) {
                    // We are assuming the files heirarchy has not changed from the point of persistence
                    if (oneArtifactFile.isFile()) {
                        if (oneArtifactFile.getName().equals(ARTIFACT_PROPERTIES_FILE_NAME)) {
                            Properties artifactProperties = loadPropertiesFile(oneArtifactFile);
                            artifactId = artifactProperties.getProperty(ARTIFACT_ID_KEY);
                            artifactType = artifactProperties.getProperty(ARTIFACT_TYPE_KEY);
                            // A missing key or any value other than "true" (ignoring case) reads
                            // as false.
                            isMissingArtifact = Boolean.valueOf(artifactProperties.getProperty(IS_MISSING_ARTIFACT_KEY));
                        } else if (oneArtifactFile.getName().equals(EXTENDED_PROPERTIES_FILE_NAME)) {
                            extendedProperties = loadPropertiesFile(oneArtifactFile);
                        } else if (oneArtifactFile.getName().equals(BINARY_FILE_NAME)) {
                            try {
                                // The stream is returned open, and closing it is left to whoever
                                // receives the artifact.
                                binary = new FileInputStream(oneArtifactFile);
                            } catch (FileNotFoundException fnfe) {
                                throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                               FilePersistenceManagerMessages.FILE_NOT_FOUND,
                                                               fnfe,
                                                               oneArtifactFile.getAbsolutePath());
                            }
                        } else if (oneArtifactFile.getName().equals(ACDL_FILE_NAME)) {
                            try {
                                acdl = new FileInputStream(oneArtifactFile);
                            } catch (FileNotFoundException fnfe) {
                                throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                               FilePersistenceManagerMessages.FILE_NOT_FOUND,
                                                               fnfe,
                                                               oneArtifactFile.getAbsolutePath());
                            }
                        }
                    }
                }

                // The artifact ID is the only required entry for a checkpointed artifact. ACDL,
                // binary and extended properties may be absent and come back as null.
                if (artifactId == null) {
                    throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                   FilePersistenceManagerMessages.ARTIFACT_ID_MISSING,
                                                   oneArtifactFolder.getAbsolutePath());
                }

                // List order follows ascending serial number, which is the order artifacts were
                // persisted in across all calls.
                checkpointedArtifacts.add(new CheckpointedArtifact(artifactId, 
                                                                   artifactType, 
                                                                   isMissingArtifact,
                                                                   acdl, 
                                                                   binary, 
                                                                   extendedProperties));
            }

            return checkpointedArtifacts;

        } finally {
            releaseLock(checkpointId, false);
        }
    }


    @Override
    public List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException {
        if (deploymentId == null || deploymentId.length() == 0) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.INVALID_DEPLOYMENT_ID);
        }

        acquireLock(deploymentId, true);
        try {

            File deliveredFolder = new File(deliveredArtifactsFolder, deploymentId);

            // An unknown deployment and one persisted with an empty list both yield an empty list.
            if (!deliveredFolder.exists() || !deliveredFolder.isDirectory()) {
                // There is nothing to deliver so return an empty list
                return new ArrayList<>();
            }

            /* 
             * We need to now iterate through folders that contain the artifact information in the
             * given order which is in the ascending order of the serial number.
             */ 
            File[] artifactFolders = getSortedArtifactFolders(deliveredFolder);
            if (artifactFolders == null || artifactFolders.length == 0) {
                // There is nothing to deliver so return an empty list
                return new ArrayList<>();
            }

            List<DeliveredArtifact> deliveredArtifacts = new ArrayList<>(artifactFolders.length);
            for (File oneArtifactFolder : artifactFolders) {
                InputStream acdl = null;
                InputStream binary = null;
                Properties extendedProperties = null;

                File[] artifactFiles = oneArtifactFolder.listFiles();
                for (File oneArtifactFile : artifactFiles) {
                    // We are assuming the files heirarchy has not changed from the point of persistence
                    if (oneArtifactFile.isFile()) {
                        if (oneArtifactFile.getName().equals(EXTENDED_PROPERTIES_FILE_NAME)) {
                            extendedProperties = loadPropertiesFile(oneArtifactFile);
                        } else if (oneArtifactFile.getName().equals(ACDL_FILE_NAME)) {
                            try {
                                // Returned open; the receiver of the DeliveredArtifact closes it.
                                acdl = new FileInputStream(oneArtifactFile);
                            } catch (FileNotFoundException fnfe) {
                                throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                               FilePersistenceManagerMessages.FILE_NOT_FOUND,
                                                               fnfe,
                                                               oneArtifactFile.getAbsolutePath());
                            }
                        } else if (oneArtifactFile.getName().equals(BINARY_FILE_NAME)) {
                            try {
                                binary = new FileInputStream(oneArtifactFile);
                            } catch (FileNotFoundException fnfe) {
                                throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                               FilePersistenceManagerMessages.FILE_NOT_FOUND,
                                                               fnfe,
                                                               oneArtifactFile.getAbsolutePath());
                            }
                        }
                    }
                }

                // Delivered artifacts require both files, matching persistDeliveredArtifacts,
                // which always writes them.
                if (acdl == null) {
                    throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                   FilePersistenceManagerMessages.ACDL_DATA_MISSING,
                                                   oneArtifactFolder.getAbsolutePath());
                }

                if (binary == null) {
                    throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                   FilePersistenceManagerMessages.BINARY_DATA_MISSING,
                                                   oneArtifactFolder.getAbsolutePath());
                }

                // Order matches the serial folders, so artifacts come back in the order they were
                // delivered.
                deliveredArtifacts.add(new DeliveredArtifact(acdl, binary, extendedProperties));
            }

            return deliveredArtifacts;

        } finally {
            releaseLock(deploymentId, true);
        }
    }

    /**
     * Used for both artifact.properties and the extended file. Read and close failures are both
     * wrapped in PersistenceException.
     */
    private Properties loadPropertiesFile(File propertiesFile) throws PersistenceException {
        Properties properties = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(propertiesFile);
            properties.load(in);
        } catch (IOException ioe) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.ERROR_LOADING_PROPERTIES,
                                           ioe,
                                           propertiesFile.getAbsolutePath());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                   FilePersistenceManagerMessages.ERROR_CLOSING_STREAM,
                                                   ioe,
                                                   propertiesFile.getAbsolutePath());
                }
            }
        }
        return properties;
    }

    /**
     * Delete the given folder and all of its contents. In addition note, this method will have issues if called
     * by two threads at the same time (the deletion won't be sure of the state of the files and folders since they
     * could be deleted and created in the time this method is being executed). Essentially, this situation must be
     * prevented by blocking all read, write and delete calls for this folder till this delete is in progress.
     *
     * @param folderToDelete The folder that needs to be deleted.
     * @throws PersistenceException Thrown when the folderToDelete could not be deleted.
     */
    private void deleteFolderAndItsContents(File folderToDelete) throws PersistenceException {
        // Check if the given folder is a folder
        if (folderToDelete.isDirectory()) {
            // Depth-first recursion. Plain files skip this listing and go straight to delete.
            File[] filesInTheFolder = folderToDelete.listFiles();

            // Delete the contents of the folder before deleting the folder
            for (File oneFile : filesInTheFolder) {
                deleteFolderAndItsContents(oneFile);
            }
        }

        // File.delete refuses a non-empty directory, so children are removed first. A failure
        // stops the walk with COULD_NOT_DELETE and leaves the remaining entries in place.
        if (!folderToDelete.delete()) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.COULD_NOT_DELETE,
                                           folderToDelete.getAbsolutePath());
        }

    }

    /**
     * Must be called under the ID lock, because the result only stays current until another writer
     * adds a folder.
     */
    private int getArtifactSerialNumber(File artifactsFolder) {
        File[] artifactFolders = getSortedArtifactFolders(artifactsFolder);

        // With no serial folders, numbering starts at 1. Otherwise the largest number is returned,
        // so a last folder of 00003 gives 3.
        if (artifactFolders == null || artifactFolders.length == 0) {
            return 0;
        } else {
            // Since we sorted before (ascending order), the last folder would be the one with the maximum number
            String serialNumber = artifactFolders[artifactFolders.length - 1].getName();

            // Return the latest/maximum serial number
            return Integer.valueOf(serialNumber);
        }

    }

    private File[] getSortedArtifactFolders(File artifactsFolder) {
        // We need to now iterate through folders that contain the artifact information in the
        // given order which is in the ascending order of the serial number.
        //
        // Only folders are taken into account; plain files are ignored.
        File[] folders = artifactsFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        // listFiles returns null when the folder cannot be listed. That null is returned
        // unchanged, and callers treat it like an empty folder.
        if (folders != null && folders.length != 0) {
            // Numeric order, not lexical: "100000" sorts after "99999" here, though as strings it
            // would sort before. A subfolder whose name is not an integer throws
            // NumberFormatException.
            Arrays.sort(folders, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    Integer fileName1 = Integer.valueOf(o1.getName());
                    Integer fileName2 = Integer.valueOf(o2.getName());
                    return fileName1.compareTo(fileName2);
                }
            });
        }

        return folders;
    }

    private void persistProperties(Properties properties, File targetFile) throws PersistenceException {
        // createNewFile fails when the file already exists, so writing into a folder that already
        // holds this file raises COULD_NOT_CREATE_FILE instead of overwriting. Fresh serial
        // folders keep this from happening.
        createNewFile(targetFile);

        BufferedOutputStream propertiesOut = null;
        try {
            propertiesOut = new BufferedOutputStream(new FileOutputStream(targetFile));
            // The timestamp is written as a "#" comment line, which Properties.load ignores on
            // retrieval.
            properties.store(propertiesOut, "Created @" + DateFormat.getDateTimeInstance().format(new Date()));
        } catch (IOException ioe) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.ERROR_STORING_PROPERTIES,
                                           ioe,
                                           targetFile.getAbsolutePath());
        } finally {
            if (propertiesOut != null) {
                try {
                    propertiesOut.close();
                } catch (IOException ioe) {
                    throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                   FilePersistenceManagerMessages.ERROR_CLOSING_STREAM,
                                                   ioe,
                                                   targetFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Writes data from the source {@link InputStream} to the target file 
     * specified. The entire contents of the stream are written to the file.
     *
     * @param source The source data from which bytes will be read and written
     * @param targetFile The target file to which bytes from source will be written
     * @throws PersistenceException Wrapped exception in case of an IOException
     */
    private void writeToFile(InputStream source, File targetFile) throws PersistenceException {
        // As in persistProperties, an existing target file is an error and is not overwritten.
        createNewFile(targetFile);

        BufferedOutputStream target = null;
        try {
            target = new BufferedOutputStream(new FileOutputStream(targetFile));
            // The stream is copied in 2048-byte chunks until read returns -1, so the whole
            // remaining content is written.
            byte[] buffer = new byte[2048];
            int bytesRead = 0;
            while ((bytesRead = source.read(buffer)) != -1) {
                target.write(buffer, 0, bytesRead);
            }
        } catch (IOException ioe) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.ERROR_WRITING_TO_FILE,
                                           ioe,
                                           targetFile.getAbsolutePath());
        } finally {
            try {
                if (target != null) {
                    try {
                        target.close();
                    } catch (IOException ioe) {
                        throw new PersistenceException(FilePersistenceManagerMessages.class,
                                                       FilePersistenceManagerMessages.ERROR_CLOSING_STREAM,
                                                       ioe,
                                                       targetFile.getAbsolutePath());
                    }
                }
            } finally {
                // The nested finally closes the caller's source stream even when closing the
                // target throws. This method always consumes the source and closes it.
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException ioe) {
                        throw new PersistenceException(ioe);
                    }
                }
            }
        }
    }


    private void createNewFile(File targetFile) throws PersistenceException {
        try {

            if (!targetFile.createNewFile()) {
                throw new PersistenceException(FilePersistenceManagerMessages.class,
                                               FilePersistenceManagerMessages.COULD_NOT_CREATE_FILE,
                                               targetFile.getAbsolutePath());
            }

        } catch (IOException ioe) {
            throw new PersistenceException(FilePersistenceManagerMessages.class,
                                           FilePersistenceManagerMessages.COULD_NOT_CREATE_FILE,
                                           ioe,
                                           targetFile.getAbsolutePath());
        }
    }


    private File createFolder(File parentFolder, String name) throws PersistenceException {
        File newFolder = null;
        if (parentFolder == null) {
            newFolder = new File(name);
        } else {
            newFolder = new File(parentFolder, name);
        }
        // An existing path is reused. mkdirs also creates any missing parents, which is how a
        // deleted main folder or base directory comes back.
        if (!newFolder.exists()) {
            if (!newFolder.mkdirs()) {
                throw new PersistenceException(FilePersistenceManagerMessages.class,
                                               FilePersistenceManagerMessages.COULD_NOT_CREATE_FOLDER,
                                               newFolder.getAbsolutePath());
            }
        }
        return newFolder;
    }


    /**
     * Acquires a lock either at the deployment or checkpoint level. If a null or empty ID is provided, that means
     * the whole base directory should be locked.
     *
     * @param id The ID for which a lock will be acquired (either the deployment or checkpoint ID)
     * @param forDeployment True if the ID is for a deployment, false if it is for a checkpoint
     */
    private void acquireLock(String id, boolean forDeployment) {
        // A null or whitespace-only ID takes the base directory's write lock, which excludes every
        // per-ID operation, since those hold its read lock. A whitespace-only ID passes the public
        // methods' checks and also ends up here; releaseLock applies the same test, so acquire and
        // release stay matched. A read lock cannot be upgraded to the write lock, so a thread
        // already inside a per-ID operation on this directory would block forever if it asked for
        // ALL.
        if (id == null || id.trim().length() <= 0) {
            // Entire base directory should be locked
            baseDirectoriesForSynchronization.get(canonicalBaseDirectoryFilePath).writeLock().lock();
        } else {
            // Get a lock for the entire base directory but only in a shared mode
            baseDirectoriesForSynchronization.get(canonicalBaseDirectoryFilePath).readLock().lock();

            // Keys include the canonical base path, so managers on different base directories
            // never contend, while instances built on the same directory share one lock.
            // Deployment and checkpoint IDs live in separate maps, so the same ID string used for
            // both does not block.
            String synchronizationLockKey = canonicalBaseDirectoryFilePath + "/" + id;
            ReentrantLock synchronizationLock = new ReentrantLock();
            ReentrantLock alreadyExistingLock = null;
            if (forDeployment) {
                alreadyExistingLock = deploymentIdsForSynchronization.putIfAbsent(synchronizationLockKey, 
                                                                                  synchronizationLock);
            } else {
                alreadyExistingLock = checkpointIdsForSynchronization.putIfAbsent(synchronizationLockKey, 
                                                                                  synchronizationLock);
            }
            if (alreadyExistingLock != null) {
                synchronizationLock = alreadyExistingLock;
            }

            // Lock only after the lock object has been published in the map, so every thread for
            // the same key contends on one instance. The check that follows catches the case where
            // the previous holder removed that instance from the map in between.
            synchronizationLock.lock();

            // The holder may have removed this lock from the map before we locked it: if so, start over
            if ((forDeployment ? deploymentIdsForSynchronization : checkpointIdsForSynchronization)
                            .get(synchronizationLockKey) != synchronizationLock) {
                // Neither lock is held when the call retries, so the recursive call starts from a
                // clean state. It repeats until the instance it locked is the one still stored in
                // the map.
                synchronizationLock.unlock();
                baseDirectoriesForSynchronization.get(canonicalBaseDirectoryFilePath).readLock().unlock();
                acquireLock(id, forDeployment);
            }
        }
    }

    /**
     * Releases a lock either at the deployment or checkpoint level. If a null or empty ID is provided, the lock
     * on the whole base directory is released.
     *
     * @param id The ID for which a lock will be released (either the deployment or checkpoint ID)
     * @param forDeployment True if the ID is for a deployment, false if it is for a checkpoint
     */
    private void releaseLock(String id, boolean forDeployment) {
        if (id == null || id.trim().length() <= 0) {
            // Mirrors the write lock that acquireLock takes for a null or blank ID.
            baseDirectoriesForSynchronization.get(canonicalBaseDirectoryFilePath).writeLock().unlock();
        } else {
            String synchronizationLockKey = canonicalBaseDirectoryFilePath + "/" + id;
            ReentrantLock alreadyExistingLock = null;
            if (forDeployment) {
                alreadyExistingLock = deploymentIdsForSynchronization.get(synchronizationLockKey);
            } else {
                alreadyExistingLock = checkpointIdsForSynchronization.get(synchronizationLockKey);
            }
            if (alreadyExistingLock != null) {
                // Remove the lock key from the map at the last possible moment when no
                // other threads are queued up
                if (!alreadyExistingLock.hasQueuedThreads()) {
                    // The entry is removed before unlocking. A thread that fetched this instance
                    // but had not yet queued will then lock an orphaned object; acquireLock
                    // detects this by comparing against the map and retries. While any thread is
                    // queued, the entry stays in place.
                    if (forDeployment) { 
                        deploymentIdsForSynchronization.remove(synchronizationLockKey); 
                    } else { 
                        checkpointIdsForSynchronization.remove(synchronizationLockKey); 
                    }
                }
                // Unlock after the map update and before releasing the base directory's read lock,
                // the reverse of the order in acquireLock.
                alreadyExistingLock.unlock();
            }
            // Release the lock we had on the base directory (which was only in a shared mode)
            baseDirectoriesForSynchronization.get(canonicalBaseDirectoryFilePath).readLock().unlock();
        }
    }
}
