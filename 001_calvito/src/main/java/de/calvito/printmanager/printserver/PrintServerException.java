/*
 * Checked exception for the print path, carrying a message, a cause, or both, when a system,
 * queue, story, stylesheet, FOP setup or parse fails.
 */
package de.calvito.printmanager.printserver;

public class PrintServerException extends Exception {
	private static final long serialVersionUID = -7509235851780562933L;

	public PrintServerException() {
		super();
	}

	/**
	 * @param message
	 */
	public PrintServerException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public PrintServerException(Throwable cause) {
		super(cause);
	}
	public PrintServerException(String message, Throwable cause) {
		super(message,cause);
	}
}
