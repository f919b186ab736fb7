/*
 * Stand-in for the iNEWS access library, which can't be had here: thrown while a system is
 * offline.
 */
package de.calvito.inews;

public class INewsStateException extends Exception {
	private static final long serialVersionUID = 1L;

	public INewsStateException(String message) {
		super(message);
	}
}
