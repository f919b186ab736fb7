/*
 * An unchanging pair of an ID and a display name; PrintClient matches the -t value against the ID.
 */
package de.calvito.printmanager.printclient;

public class PrintStyle {
	private String name;
	private String ID;

	public PrintStyle (String ID, String name) {
		this.ID = ID;
		this.name = name;
	}
	
	public String getName () { return name; }
	
	public String getID () { return ID; }
}
