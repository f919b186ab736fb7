/*
 * Checked exception for mail sending failures; SMTPModel.send catches it from SMTPClient.sendMail
 * and rethrows it wrapped in a PrintClientException.
 */
package de.calvito.printmanager.printclient.mail;

public class SMPTClientException extends Exception {
	private static final long serialVersionUID = -7201967460756435306L;

	public SMPTClientException() {
	}

	public SMPTClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public SMPTClientException(String message) {
		super(message);
	}

	public SMPTClientException(Throwable cause) {
		super(cause);
	}
}
