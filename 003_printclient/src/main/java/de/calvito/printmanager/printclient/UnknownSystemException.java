package de.calvito.printmanager.printclient;

/**
 * The UnknownSystemException is thrown, if a PrintServer does not know a printing system ID
 * 
 */
public class UnknownSystemException extends Exception {
	
	private static final long serialVersionUID = -2812333372087160785L;

	/**
	 * RedundantPrintServer ignores this from a single server and raises its own only when no
	 * server knows the system.
	 */
	public UnknownSystemException () { super(); }
	
	public UnknownSystemException (String msg, Throwable cause) { super (msg, cause); }
	
	public UnknownSystemException (String msg) { super (msg); }
	
	public UnknownSystemException (Throwable cause) { super (cause); }

}
