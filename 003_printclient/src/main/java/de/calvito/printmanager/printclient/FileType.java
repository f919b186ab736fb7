package de.calvito.printmanager.printclient;

/**
 * Attached files on {@link Response} objects are of a certain type.
 */
public enum FileType {
	
	/**
	 * XML and FO share one mimetype, so the mimetype alone cannot tell these two apart.
	 */
	PDF("application/pdf"), NSML("text/plain"), XML("application/xml"), FO("application/xml");

	String mimetype;

	FileType(String mimetype) {
		this.mimetype = mimetype;
	}
	
	/**
	 * Returns the mimetype for this enum type
	 */
	public String getMimetype () {
		return mimetype;
	}
}
