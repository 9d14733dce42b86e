/*
 * Builds checked persistence exceptions whose message is found by id in a resource bundle named
 * after a caller-given class, for the default locale and through that class's loader, then filled
 * with MessageFormat arguments when any are given. The cause-only constructor skips the bundle
 * lookup.
 */
package com.zallador.deployer.common.persistence;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

	/**
	 * Persistence exception whose message is looked up in a resource bundle,
	 * which supports localization.
	 */
	public class PersistenceException extends Exception {
		
		private static final long serialVersionUID = 1437950619198637971L;
		
	public PersistenceException(Throwable cause) {
		super(cause);
	}
	
	public PersistenceException(Class<?> bundleClass, String messageId) {
		// Passing a null array rather than an empty one makes format return the bundle text
		// unchanged, so braces and apostrophes in it stay literal.
		this(bundleClass, messageId, (Object[]) null);
	}
	
	public PersistenceException(Class<?> bundleClass, String messageId, Object... arguments) {
		super(format(bundleClass, messageId, arguments));
	}
	
	public PersistenceException(Class<?> bundleClass, String messageId, Throwable cause) {
		this(bundleClass, messageId, cause, (Object[]) null);
	}
	
	public PersistenceException(Class<?> bundleClass, String messageId, Throwable cause, Object... arguments) {
		super(format(bundleClass, messageId, arguments), cause);
	}		

    /**
     * Looks up the message in the bundle named after bundleClass and fills in the arguments.
     */
    private static final String format(final Class<?> bundleClass, final String messageId, Object... arguments) {
        String msg;
        ResourceBundle bundle = ResourceBundle.getBundle(bundleClass.getName(),
        	Locale.getDefault(), bundleClass.getClassLoader());
        // An unknown id, like a missing bundle above, throws the unchecked
        // MissingResourceException out of the constructor.
        msg = bundle.getString(messageId);
        if (arguments != null)  {
            msg = MessageFormat.format(msg, arguments);
        }

        return msg;
    }

}
