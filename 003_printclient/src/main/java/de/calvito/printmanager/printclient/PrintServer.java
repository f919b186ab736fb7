package de.calvito.printmanager.printclient;

import java.util.List;

/**
 * A PrintServer serves one or more printing systems.
 * Key feature is, that printstyles for requests belong to a PrintServer, and not
 * to the single printing systems.
 * 
 */
public interface PrintServer {
	
	/**
	 * get systemIDs this PrintServer serves
	 */
	public List<String> getSystemIDs() throws PrintServerException;
	
	/** 
	 * get all available print styles for a request
	 * @return list of available {@link PrintStyle}s
	 * @throws PrintServerException if PrintServer is not configured correctly
	 */
	public List<PrintStyle> getPrintStyles (Request request) throws PrintServerException;

	/**
	 * get {@link SystemState} for a system
	 * @param systemID print system ID for which to ask for system state
	 * @return the systemState of the print system
	 * @throws PrintServerException if PrintServer is not configured
	 * @throws UnknownSystemException if the print system ID is not known
	 */
	public SystemState getSystemState (String systemID) throws PrintServerException, UnknownSystemException;
	
	/**
	 * get {@link PrintServerState} for this PrintServer
	 * @throws PrintServerException if PrintServer is not configured
	 */
	public PrintServerState getPrintServerState () throws PrintServerException;
	
	/**
	 * get all available types for a request
	 * @param request the request to get the types for
	 * @return list of {@link RequestType}s, which are available
	 * @throws PrintServerException if PrintServer is not configured or print style is not available
	 */
	public List<RequestType> getTypes (Request request) throws PrintServerException;
			
	/**
	 * sends a print request to this PrintServer.
	 * @return the {@link Response} of the PrintServer
	 * @throws PrintServerException thrown, if sending the request fails
	 */
	public Response sendRequest (Request request) throws PrintServerException;
	
}
