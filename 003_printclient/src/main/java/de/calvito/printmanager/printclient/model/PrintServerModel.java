/*
 * Holds the shared state of a print client session: the system name, the print server serving it,
 * the request type, the print style and the last response. System name, request type, response and
 * print server are bound properties reported through one PropertyChangeSupport, which subclasses
 * also use. Subclasses decide how the current state becomes a Request and how it is sent. The
 * available styles and types are asked of the current server with such a request. setSystemName
 * comes first, since it is what picks the print server.
 */
package de.calvito.printmanager.printclient.model;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.PrintServer;
import de.calvito.printmanager.printclient.PrintServerException;
import de.calvito.printmanager.printclient.PrintServerFactory;
import de.calvito.printmanager.printclient.PrintStyle;
import de.calvito.printmanager.printclient.Request;
import de.calvito.printmanager.printclient.RequestType;
import de.calvito.printmanager.printclient.Response;
import de.calvito.printmanager.printclient.UnknownSystemException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

/**
 * Grundlage für die Programmlogik.
 * Erzeugt eine Anfrage an einen PrintServer mit gegebenem Systemnamen
 * und erhält eine Antwort.
 *
 */
public abstract class PrintServerModel {
	public static enum BoundedProperties {
		systemName,
		requestType,
		response,
		printServer
	}

	private PropertyChangeSupport pcs;
	private PrintServerFactory printServerFactory;
	private String systemName;
	private RequestType requestType;
	private Response response;
	private PrintServer printServer;

	private PrintStyle printStyle;

	public PrintServerModel(PrintServerFactory printServerFactory) {
		this.printServerFactory = printServerFactory;
		this.pcs = new PropertyChangeSupport(this);
	}
	
	
	/**
	 * Setzt den Systemnamen der Anwendung.
	 * Setzt auch den PrintServer der neuen Anwendung.
	 * 
	 * Wird der aktuelle PrintServer angefordert,
	 * wird er direkt benutzt.
	 * @param systemName
	 * @throws UnknownSystemException 
	 * @throws PrintClientException 
	 * @throws PrintServerException 
	 */
	public void setSystemName(String systemName) throws UnknownSystemException, PrintServerException, PrintClientException {
		// The server lookup happens before any field changes, so if the factory throws, the system
		// name and server keep their old values.
		if(this.systemName == null || !this.systemName.equals(systemName)) {
			PrintServer printServer = null;
			// A server that already lists the new system among its IDs is kept, which avoids a
			// second factory lookup; otherwise the factory supplies one for that name.
			if(this.printServer != null && this.printServer.getSystemIDs().contains(systemName)){
				printServer = this.printServer;
			} else {
				printServer = getPrintServerFactory().getPrintServer(systemName);
			}
			String oldSystemName = this.systemName;
			// The name is stored before the style check below, because getRequest builds the
			// request from the current system name.
			this.systemName = systemName;
			this.pcs.firePropertyChange(BoundedProperties.systemName.toString(), oldSystemName, this.systemName);
			setPrintServer(printServer);
			// Clears the chosen style when the new server does not offer it for the current
			// request, for example after switching to a system whose server lacks that style.
			if(!this.printServer.getPrintStyles(getRequest()).contains(printStyle))
				setPrintStyle(null);
		}
	}

	public String getSystemName() {
		return systemName;
	}

	public void setRequestType(RequestType requestType) {
		if(this.requestType == null || !this.requestType.equals(requestType)) {
			RequestType oldRequestType = this.requestType;
			this.requestType = requestType;
			this.pcs.firePropertyChange(BoundedProperties.requestType.toString(), oldRequestType, this.requestType);
		}
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public void setResponse(Response response) {
		if(this.response == null || !this.response.equals(response)) {
			Response oldResponse = this.response;
			this.response = response;
			this.pcs.firePropertyChange(BoundedProperties.response.toString(), oldResponse, this.response);
		}
	}

	public Response getResponse() {
		return this.response;
	}

	/**
	 * Anfrage an den PrintServer senden.
	 * @return Antwort vom PrintServer.
	 * @throws PrintServerException
	 */
	public abstract Response sendRequest() throws PrintServerException; 
	
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		this.pcs.addPropertyChangeListener(propertyChangeListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		this.pcs.removePropertyChangeListener(propertyChangeListener);
	}

	PrintServerFactory getPrintServerFactory() {
		return printServerFactory;
	}

	void setPrintServerFactory(PrintServerFactory printServerFactory) {
		this.printServerFactory = printServerFactory;
	}

	/**
	 * Gibt den PropertyChangeSupport der Klasse zurück.
	 * @return der PropertyChangeSupport
	 */
	protected PropertyChangeSupport getPropertyChangeSupport() {
		return this.pcs;
	}

	public PrintServer getPrintServer() {
		return printServer;
	}

	/**
	 * Protected, so only subclasses and setSystemName change the server; setting a server equal to
	 * the current one fires no event.
	 */
	protected void setPrintServer(PrintServer printServer) {
		if(this.printServer == null || !this.printServer.equals(printServer)) {
			PrintServer oldPrintServer = this.printServer;
			this.printServer = printServer;
			this.pcs.firePropertyChange(BoundedProperties.printServer.toString(), oldPrintServer, this.printServer);

		}
	}
	
	/**
	 * Both lookups return null, not an empty list, while no print server has been chosen.
	 */
	public List<PrintStyle> getAvailablePrintStyles() throws PrintServerException {
		if(this.printServer != null)
			return this.printServer.getPrintStyles(getRequest());
		return null;
	}
	
	public List<RequestType> getAvailableRequestTypes() throws PrintServerException {
		if(this.printServer != null)
			return this.printServer.getTypes(getRequest());
		return null;
	}
	
	

	/**
	 * Unlike the other setters this one fires no change event, so listeners are not told when the
	 * style changes or is cleared.
	 */
	public void setPrintStyle(PrintStyle printStyle) {
		this.printStyle = printStyle;
	}

	public PrintStyle getPrintStyle() {
		return printStyle;
	}
	protected abstract Request getRequest();

}
