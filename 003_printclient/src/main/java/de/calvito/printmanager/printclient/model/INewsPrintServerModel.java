/*
 * Extends the print server model with an iNews queue and a list of story names, both bound
 * properties. Their change events go through the PropertyChangeSupport inherited from the base
 * class, so listeners added there hear them too. getRequest copies the current style, system name,
 * request type, queue and stories into a fresh INewsRequest. sendRequest passes that request to
 * the current print server and stores the reply as the bound response.
 */
package de.calvito.printmanager.printclient.model;

import de.calvito.printmanager.printclient.PrintServerException;
import de.calvito.printmanager.printclient.PrintServerFactory;
import de.calvito.printmanager.printclient.Request;
import de.calvito.printmanager.printclient.Response;
import de.calvito.printmanager.printclient.inews.INewsRequest;
import de.calvito.printmanager.printclient.messages.Messages;

import java.beans.PropertyChangeSupport;

public class INewsPrintServerModel extends PrintServerModel {
	public static enum BoundedProperties {
		queue,
		stories;
	}
	
	private PropertyChangeSupport pcs;
	private String queue;
	private String[] stories;

	public INewsPrintServerModel(PrintServerFactory printServerFactory) {
		super(printServerFactory);
		pcs = super.getPropertyChangeSupport();
	}
	
	public void setQueue(String queue) {
		if(this.queue == null || !this.queue.equals(queue)) {
			String oldQueue = this.queue;
			this.queue = queue;
			pcs.firePropertyChange(BoundedProperties.queue.toString(), oldQueue, this.queue);
			
			/*
			 * Anfrage für die Druckstile dieser Queue;
			 * sie wird nicht gesendet.
			 */
			INewsRequest iNewsRequest = new INewsRequest();
			iNewsRequest.setSystemID(getSystemName());
			iNewsRequest.setPrintStyle(getPrintStyle());
			//FIXME Liste mit PrintStyles wird nicht aktualisiert.
		}
	}

	public String getQueue() {
		return queue;
	}

	public void setStories(String[] stories) {
		// Arrays compare by identity here, so a new array holding the same names still replaces
		// the old one and fires an event.
		if(this.stories == null || !this.stories.equals(stories)) {
			String[] oldStories = this.stories;
			this.stories = stories;
			pcs.firePropertyChange(BoundedProperties.stories.toString(), oldStories, this.stories);
		}
	}

	public String[] getStories() {
		return stories;
	}
	

	/**
	 * Sendet eine Anfrage an den PrintServer.
	 * @return Die Antwort des PrintServers.
	 * @throws PrintServerException 
	 */
	@Override
	public Response sendRequest() throws PrintServerException {
		// Without a print server, which setSystemName normally chooses, this throws a
		// NullPointerException carrying the bundle text instead of sending.
		if(getPrintServer() == null)
			throw new NullPointerException(Messages.getString("INewsPrintServerModel.0"));		 //$NON-NLS-1$
		Request request = getRequest();
		Response response = getPrintServer().sendRequest(request);
		setResponse(response);
		return response;
	}

	@Override
	protected Request getRequest() {
		INewsRequest request = new INewsRequest();
		request.setPrintStyle(getPrintStyle());
		request.setSystemID(getSystemName());
		request.setType(getRequestType());
		request.setQueue(queue);
		request.setStories(stories);
		return request;
	}
}
