/*
 * Synchronous RPC contract served at relative path PrintServerView, returning system status lines,
 * license text and version text.
 */
package de.calvito.printmanager.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("PrintServerView")
public interface PrintServerService extends RemoteService {
	public String[] getStatus();
	public String getLicense();
	public String getVersion();
}
