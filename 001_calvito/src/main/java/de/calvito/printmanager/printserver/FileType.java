/*
 * Kinds of print output, each mapped to the MIME type getMimetype returns; XML and FO share one
 * type.
 */
package de.calvito.printmanager.printserver;

public enum FileType {
	PDF("application/pdf"), NSML("text/plain"), XML("application/xml"), FO("application/xml");
	String mimetype;

	FileType(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getMimetype() {
		return mimetype;
	}
}
