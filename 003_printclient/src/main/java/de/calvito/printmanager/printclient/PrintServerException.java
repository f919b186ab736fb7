/*
 * Checked failure raised by PrintServer implementations; PrintClient wraps it with a message, and
 * RedundantPrintServer uses it to mark a server dirty and try the next one.
 */
package de.calvito.printmanager.printclient;

/**
 * should be thrown from a {@link PrintServer} on failure
 * 
 * 
 */
public class PrintServerException extends Exception {
	
	private static final long serialVersionUID = -7466515110126584638L;

	public PrintServerException () { super (); }
	
	public PrintServerException (String message, Throwable cause) { super (message, cause); }
	
	public PrintServerException (String message) { super (message); }
	
	public PrintServerException (Throwable cause) { super(cause); }
}
