/*
 * Decides whether a print request may run without a license: its print style must name a file
 * inside the stylesheets directory under the print server home, and the MD5 digest of that file
 * must match one entry of a fixed list. createChecksum streams a file through the digest and
 * hex-encodes the result, and main prints that value for each file named on the command line.
 */
package de.calvito.printmanager.server.license;

import de.calvito.printmanager.printserver.PrintRequest;
import de.calvito.printmanager.printserver.PrintServerException;

import calvito.printmanager.server.configuration.HomeConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NoLicenseRequestChecker {
	// MD5 checksums of the stylesheets accepted without a license
	private final static String[] checkSums = new String[] {
			"e6e63f84420a813596aee7aea26159d7",
			"2975c3aaf9029fc6d9bdda9a5256fb50",
			"38a769702ed2adbc0b6eea6bfcd5d1dd"
	};

	public static boolean checkRequest(PrintRequest r)
			throws PrintServerException {
		String stylesheets = HomeConfiguration.getInstance().getPrintServerHome()
				+ "stylesheets";
		// The print style comes from the request and may contain "..", so both paths are made
		// canonical and compared; the added separator stops a sibling such as "stylesheetsX" from
		// passing the prefix test.
		String file = stylesheets + File.separator + r.printstyle;
		try {
			String basePath = new File(stylesheets).getCanonicalPath();
			String filePath = new File(file).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!filePath.startsWith(basePath)) {
				throw new PrintServerException("Invalid print style: "
						+ r.printstyle);
			}

			InputStream is = new FileInputStream(filePath);

			// createChecksum closes the stream in every case.
			String checkSum = createChecksum(is);
			for (String confCheckSum : checkSums) {
				if (confCheckSum.equals(checkSum))
					return true;
			}

			return false;
		} catch (Exception e) {
			throw new PrintServerException("Error checking request: "
					+ e.getMessage());
		}
	}

	public static String createChecksum(InputStream is) throws IOException,
			NoSuchAlgorithmException {
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");

		int numRead;
		try {
			while ((numRead = is.read(buffer)) != -1) {
				complete.update(buffer, 0, numRead);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		// BigInteger hex drops leading zeros, so a digest whose first byte is 0 gives fewer than
		// 32 characters; the listed sums must be in this same form.
		return new BigInteger(1, complete.digest()).toString(16);
	}

	public static void main(String[] args) {
		for (String file : args) {
			try {
				InputStream is = new FileInputStream(file);
				System.out.println(createChecksum(is));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
