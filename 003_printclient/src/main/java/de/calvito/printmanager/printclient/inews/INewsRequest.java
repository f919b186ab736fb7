package de.calvito.printmanager.printclient.inews;

import de.calvito.printmanager.printclient.Request;

/**
 * Specialization of the {@link Request} for the iNews PrintServer. It has two
 * addition parameters:
 * <ul>
 * <li>Queue: The queue to get the stories from.</li>
 * <li>Stories: An array - if set - of either selected stories from this queue
 * or all stories.</li>
 * </ul>
 * 
 * 
 */
public class INewsRequest extends Request {

	private String queue;

	/**
	 * Null or empty means no story list is sent; both print servers then leave stories out of the
	 * request.
	 */
	private String[] stories;

	public INewsRequest() {
	}

	public String getQueue() {
		return queue;
	}

	public String[] getStories() {
		return stories;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public void setStories(String[] stories) {
		this.stories = stories;
	}
}
