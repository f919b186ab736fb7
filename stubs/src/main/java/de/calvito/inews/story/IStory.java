/*
 * Stand-in for the iNEWS access library, which can't be had here.
 */
package de.calvito.inews.story;

public interface IStory {
	void setNSML(String nsml) throws StoryFormatException;

	/** The story as one well-formed XML element. */
	String getXML();
}
