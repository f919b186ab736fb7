/*
 * Stand-in for the iNEWS access library, which can't be had here.
 */
package de.calvito.inews.queue;

import de.calvito.inews.story.IStory;

public interface IQueue {
	/** Every story of the queue, in name order. */
	IStory[] getStories() throws QueueIOException;

	/** A missing story throws with the server's " 550 " reply in the message. */
	IStory getStory(String id) throws QueueIOException;
}
