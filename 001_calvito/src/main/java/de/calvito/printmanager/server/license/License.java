/*
 * Checks for a valid license through a license manager library that is given this package's system
 * preferences node, a key store, a cipher password and a subject, all held in static strings built
 * at class load time. Verification is tried first, and if it throws, the license file from the
 * print server home is installed and verification is tried once more. Messages supplies the
 * localized error and status texts. The result is exposed as a boolean and as a readable summary
 * of the expiry date and the licensee.
 */
package de.calvito.printmanager.server.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import calvito.printmanager.server.configuration.HomeConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class License {
	private static String store = new ObfuscatedString(
			new long[] { -4596826031210503839L, 6001856006133848464L,
					-7149092748450800790L, -8339443786858367095L }).toString();

	private static String alias = new ObfuscatedString(
			new long[] { 9067213421321125266L, -8258724646841072552L,
					3281832050783194528L, 1612648972114563101L }).toString();

	private static String cipherPwd = new ObfuscatedString(
			new long[] { 7018906756490693198L, -8075702138107245834L,
					8673484941187083279L }).toString();

	private static String publicPwd = new ObfuscatedString(
			new long[] { -4181672137260500771L, -6121566226545928978L,
					-4376592387857559253L }).toString();

	private static String licenseFile = new ObfuscatedString(
			new long[] { 1802162012216543385L, 5547722337573287028L,
					923365758999901722L }).toString();

	private static String subject = new ObfuscatedString(
			new long[] { -84900573067736541L, 6495585617448214631L,
					2945420077740918205L }).toString();

	/**
	 * Builds the same parameters as verifyLicenseKey; the two must stay identical for an installed
	 * license to verify.
	 */
	private static void installLicense() throws Exception {
		KeyStoreParam ksp = new DefaultKeyStoreParam(License.class, store,
				alias, publicPwd, null);
		CipherParam cp = new DefaultCipherParam(cipherPwd);
		LicenseParam lp = new DefaultLicenseParam(License.subject,
				Preferences.systemNodeForPackage(License.class), ksp, cp);

		// License manager
		LicenseManager manager = new LicenseManager(lp);

		try {
			String history = HomeConfiguration.getInstance().getPrintServerHome();
			// The home path and file name are joined by plain concatenation, so no separator is
			// inserted between them.
			manager.install(new File(history
					+ licenseFile));
		} catch (Exception e) {
			// Wraps any install failure with a localized prefix and keeps the original as the
			// cause.
			throw new Exception(Messages
					.getString("License.couldntInstallLicense") + " "
					+ e.getMessage(), e);
		}

	}

	private static LicenseContent verifyLicenseKey() throws Exception {
		KeyStoreParam ksp = new DefaultKeyStoreParam(License.class, store,
				alias, publicPwd, null);
		CipherParam cp = new DefaultCipherParam(cipherPwd);
		LicenseParam parameter = new DefaultLicenseParam(License.subject,
				Preferences.systemNodeForPackage(License.class), ksp, cp);

		// License manager
		LicenseManager manager = new LicenseManager(parameter);

		try {
			return manager.verify();
		} catch (Exception exc) {
			throw new Exception(Messages
					.getString("License.couldntVerifyLicense")
					+ " " + exc.getMessage(), exc);
		}
	}

	/**
	 * Removes the "license" key from the same preferences node handed to the license manager.
	 */
	public static void removeLicense() {
		Preferences.systemNodeForPackage(License.class).remove("license");
	}

	/**
	 * Returns true when the first verification succeeds, or when installing and the second
	 * verification both succeed; the first failure is not logged, only the second is logged at
	 * fatal level before returning false.
	 */
	public static boolean isValid() {
		LicenseContent c = null;
		// if verification fails try to install the license
		try {
			c = License.verifyLicenseKey();
		} catch (Exception e) {
			try {
				License.installLicense();
				c = License.verifyLicenseKey();
			} catch (Exception e1) {
				Logger logger = Logger.getLogger(License.class
						.getCanonicalName().toString());
				logger.fatal(e1.getMessage());
				return false;
			}
		}

		if (c != null)
			return true;
		else
			return false;
	}

	/**
	 * Never installs; any verification failure yields the NoValidLicense text. A license with an
	 * end date gives ValidUntil, the formatted date, ".", then licensedTo, the info and ".".
	 */
	public static String expirationString() {
		LicenseContent lc = null;
		try {
			lc = verifyLicenseKey();
		} catch (Exception e) {
			return Messages.getString("License.NoValidLicense");
		}

		StringBuilder b = new StringBuilder();
		// Without an end date the ValidLicense text is used instead of a date.
		if (lc.getNotAfter() != null) {
			SimpleDateFormat f = new SimpleDateFormat(Messages
					.getString("License.DateFormat"));
			b.append(Messages.getString("License.ValidUntil"));
			b.append(f.format(lc.getNotAfter().getTime()));
			b.append(".");
		} else {
			b.append(Messages.getString("License.ValidLicense"));
		}
		b.append(Messages.getString("License.licensedTo"));
		b.append(lc.getInfo());
		b.append(".");
		return b.toString();
	}
}
