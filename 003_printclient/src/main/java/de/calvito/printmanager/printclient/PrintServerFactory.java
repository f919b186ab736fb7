package de.calvito.printmanager.printclient;

/**
 * A PrintServerFactory generates {@link PrintServer}s for a printsystem.
 *
 */
public interface PrintServerFactory {

	/**
	 * return the PrintServer which can serve printing a file into a given printsystem.
	 * @throws PrintClientException if the printsystem ID is either misspelled, or system is offline.
	 */
	public PrintServer getPrintServer(String systemID) throws UnknownSystemException, PrintServerException, PrintClientException;
	
}
