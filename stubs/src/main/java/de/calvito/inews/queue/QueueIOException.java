/*
 * Stand-in for the iNEWS access library, which can't be had here.
 */
package de.calvito.inews.queue;

public class QueueIOException extends Exception {
	private static final long serialVersionUID = 1L;

	public QueueIOException(String message) {
		super(message);
	}

	public QueueIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
