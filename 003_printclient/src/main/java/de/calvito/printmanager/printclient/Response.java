package de.calvito.printmanager.printclient;

public class Response {

	private ResponseAttachment[] attachments;

	/**
	 * creates a response.
	 * A response may carry files as attachment.
	 */
	public Response (ResponseAttachment[] attachments) {
		this.attachments = attachments;
	}

	/**
	 * return attachment with name <code>iD</code>
	 * If no attachment with specified name exists, returns null
	 */
	public ResponseAttachment getAttachmentByID (String iD) {
		// Matches the exact name, and the first match wins for duplicate names. A null attachments
		// array throws here.
		for (ResponseAttachment a: attachments) {
			if (a.getName().equals(iD))
				return a;
		}
		return null;
	}

	public ResponseAttachment[] getAttachment () {
		return attachments;
	}

}
