/*
 * Looks up user-facing texts by key in one resource bundle, which is loaded once when the class
 * initializes. A missing key returns the key between exclamation marks instead of throwing.
 */
package de.calvito.printmanager.printclient.messages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "de.calvito.printmanager.printclient.messages.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// For example, a missing "SMTPModel.1" comes back as "!SMTPModel.1!".
			return '!' + key + '!';
		}
	}
}
