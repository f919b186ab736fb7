/*
 * Copies the bytes of one file to another through buffered streams in 256-byte chunks.
 */
package de.calvito.printmanager.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	public static void copy(File source, File target) throws IOException {
		BufferedInputStream i = new BufferedInputStream(new FileInputStream(
				source));
		BufferedOutputStream o;
		// If the target cannot be opened, the already opened source is closed before rethrowing.
		try {
			o = new BufferedOutputStream(new FileOutputStream(target));
		} catch (IOException e) {
			i.close();
			throw e;
		}

		byte[] buffer = new byte[256];
		int read;

		try {
			while ((read = i.read(buffer)) != -1) {
				o.write(buffer, 0, read);
			}
		} finally {
			try {
				o.close();
			} finally {
				i.close();
			}
		}
	}
}
