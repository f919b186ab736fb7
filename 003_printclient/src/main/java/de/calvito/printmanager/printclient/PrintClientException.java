package de.calvito.printmanager.printclient;

/**
 * main exception, thrown if exception in printclient occurs that can't be handled.
 * 
 * 
 */
public class PrintClientException extends Exception {

	private static final long serialVersionUID = 727628567966952992L;

	public PrintClientException () {
		super();
	}
	
	public PrintClientException (String message) {
		super(message);
	}
	
	public PrintClientException (Throwable cause) {
		super(cause);
	}
	
	/**
	 * Keeps the underlying PrintServerException as cause, as run and setPrintStyle do.
	 */
	public PrintClientException (String message, Throwable cause) {
		super(message, cause);
	}

}
