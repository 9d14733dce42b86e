/*
 * Maps short numeric codes to message templates for the file-based persistence manager, served
 * through Java's ResourceBundle lookup. Callers use the public code constants as keys. getBundle
 * loads this class by its fully qualified name, and ResourceBundle then calls getContents to build
 * its key lookup. Templates with a {0} placeholder take one argument, such as a folder or file
 * path.
 */
package com.zallador.deployer.common.persistence.file;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * User messages, warnings and error messages for the file based implementation of the persistence manager.
 *
 * The class extends the {@link ListResourceBundle} rather than PropertyResourceBundle.
 */
public class FilePersistenceManagerMessages extends ListResourceBundle {

    // Exception codes
    public final static String BASE_DIR_REQUIRED = "9100";
    /**
     * The codes run in sequence from 9100 to 9114. Each one is a bundle key, so it must be unique
     * and must match a row in contents.
     */
    public final static String INVALID_BASE_DIR = "9101";
    public final static String COULD_NOT_CREATE_FOLDER = "9102";
    public final static String INVALID_CHECKPOINT_ID = "9103";
    public final static String INVALID_DEPLOYMENT_ID = "9104";
    public final static String FILE_NOT_FOUND = "9105";
    public final static String ARTIFACT_ID_MISSING = "9106";
    public final static String ACDL_DATA_MISSING = "9107";
    public final static String BINARY_DATA_MISSING = "9108";
    public final static String ERROR_LOADING_PROPERTIES = "9109";
    public final static String ERROR_CLOSING_STREAM = "9110";
    public final static String COULD_NOT_DELETE = "9111";
    public final static String ERROR_STORING_PROPERTIES = "9112";
    public final static String ERROR_WRITING_TO_FILE = "9113";
    public final static String COULD_NOT_CREATE_FILE = "9114";

    /**
     * Loads the resource bundle
     */
    public static ResourceBundle getBundle() {
        // The base name is this class's own name, so this class is the default bundle. A
        // locale-specific subclass, named with a suffix such as _fr, is preferred if one exists.
        return ResourceBundle.getBundle(FilePersistenceManagerMessages.class.getName());
    }

    /**
     * Returns a copy of the contents of the resource bundle.
     */
    @Override
    public Object[][] getContents() {
        // The clone is shallow: the outer array is new, but the inner code and message pairs are
        // shared with contents.
        return contents.clone();
    }

    /**
     * Each row is a {code, template} pair. A code constant with no row here makes getString on the
     * bundle throw MissingResourceException.
     */
    private final static Object[][] contents = {

        { BASE_DIR_REQUIRED, "The base directory cannot be null or empty." },
        { INVALID_BASE_DIR, "Invalid base directory provided : {0}. Base directory must be a directory and not a simple file." },
        { COULD_NOT_CREATE_FOLDER, "Could not create the folder {0}." },
        { INVALID_CHECKPOINT_ID, "The checkpoint ID cannot be null or empty." },
        { INVALID_DEPLOYMENT_ID, "The deployment ID cannot be null or empty." },
        { FILE_NOT_FOUND, "File {0} not found." },
        { ARTIFACT_ID_MISSING, "The artifact ID is not present for the artifact stored in folder {0}." },
        { ACDL_DATA_MISSING, "ACDL data is not present for the artifact stored in folder {0}." },
        { BINARY_DATA_MISSING, "Binary data is not present for the artifact stored in folder {0}." },
        { ERROR_LOADING_PROPERTIES, "An error occurred while loading the properties file {0}." },
        { ERROR_CLOSING_STREAM, "An error occurred while closing the input stream opened on the file {0}." },
        { COULD_NOT_DELETE, "Could not delete {0}." },
        { ERROR_STORING_PROPERTIES, "An error occurred while storing the properties file {0}." },
        { ERROR_WRITING_TO_FILE, "An error occurred while writing to file {0}." },
        { COULD_NOT_CREATE_FILE, "Could not create the file {0}." }
    };

}
