/*
 * Shows a response attachment in the viewer program that the factory returns for the attachment's
 * type. setViewerFactory must be called before view, since nothing else sets the factory.
 */
package de.calvito.printmanager.printclient.model;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.ResponseAttachment;
import de.calvito.printmanager.printclient.viewerprinter.ViewerFactory;
import de.calvito.printmanager.printclient.viewerprinter.ViewerProgram;

public class ViewerModel {
	private ViewerFactory viewerFactory;

	/**
	 * Zeigt das ResponseAttachment in einer dem Typ
	 * entsprechenden Anwendung an.
	 * @param responseAttachment
	 * @throws PrintClientException
	 */
	public void view(ResponseAttachment responseAttachment) throws PrintClientException {
		// Each view call asks the factory again for the attachment's type.
		ViewerProgram v = viewerFactory.getViewer(responseAttachment.getType());
		v.view(responseAttachment);
	}

	public void setViewerFactory(ViewerFactory viewerFactory) {
		this.viewerFactory = viewerFactory;
	}

	public ViewerFactory getViewerFactory() {
		return viewerFactory;
	}
}
