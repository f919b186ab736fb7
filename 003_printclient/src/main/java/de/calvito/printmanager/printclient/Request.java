/*
 * Mutable holder of the request type, target system ID and print style sent to a PrintServer; each
 * field stays null until its setter is called.
 */
package de.calvito.printmanager.printclient;

public class Request {

	private RequestType type;
	private String systemID;
	private PrintStyle printStyle;

	public String getSystemID() { return systemID; }
	
	public PrintStyle getPrintStyle () { return printStyle; }
	
	public RequestType getType () { return type; }
	
	public void setType (RequestType type) { this.type = type; }
	
	public void setSystemID (String systemID) { this.systemID = systemID; }
	
	public void setPrintStyle (PrintStyle printStyle) { this.printStyle = printStyle; }
}
