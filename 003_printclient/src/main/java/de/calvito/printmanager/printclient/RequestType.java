/*
 * The kinds of print request; -type matches the constant name, such as PDF_FO, not its ID string.
 */
package de.calvito.printmanager.printclient;

public enum RequestType {

	PDF("PDF_REQUEST"), PDF_FO("PDF_AND_FO_REQUEST"), PDF_NSMLXML("PDF_AND_XML_REQUEST"); //$NON-NLS-1$ //$NON-NLS-2$
	
	private String ID;
	
	RequestType (String ID) {
		this.ID = ID;
	}
	
	public String getID() {
		return ID;
	}
}
