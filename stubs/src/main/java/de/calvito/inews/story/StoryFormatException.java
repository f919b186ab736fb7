/*
 * Stand-in for the iNEWS access library, which can't be had here.
 */
package de.calvito.inews.story;

public class StoryFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public StoryFormatException(String message) {
		super(message);
	}
}
