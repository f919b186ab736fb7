/*
 * Callback form of PrintServerService: each call hands its result to the given AsyncCallback
 * rather than returning it.
 */
package de.calvito.printmanager.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface PrintServerServiceAsync {
	public void getStatus(final AsyncCallback<String[]> async);
	public void getLicense(final AsyncCallback<String> async);
	public void getVersion(final AsyncCallback<String> async);
}
