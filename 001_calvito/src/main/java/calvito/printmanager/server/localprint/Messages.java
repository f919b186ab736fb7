/*
 * Reads localized strings from this package's messages bundle, which is loaded once when the class
 * is initialized.
 */
package calvito.printmanager.server.localprint;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "calvito.printmanager.server.localprint.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key between exclamation marks, e.g. title gives !title!.
			return '!' + key + '!';
		}
	}
}
