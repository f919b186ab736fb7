/*
 * Servlet side of the print server RPC, answering with data from the PrintServer singleton,
 * License and Version.
 */
package de.calvito.printmanager.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import de.calvito.printmanager.client.PrintServerService;
import de.calvito.printmanager.printserver.PrintServer;
import de.calvito.printmanager.server.license.License;

import calvito.printmanager.server.configuration.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintServerServiceImpl extends RemoteServiceServlet implements PrintServerService {

	private static final long serialVersionUID = 1723946054016804902L;

	@Override
	public String[] getStatus() {
		List<String> result = new ArrayList<String>();
		// A null map yields an empty array, which the client shows as no systems configured.
		Map<String, PrintServer.SYSTEM_STATE> states = PrintServer.getInstance().getSystemStates();
		if (states != null) {
			for (Map.Entry<String, PrintServer.SYSTEM_STATE> e : states.entrySet()) {
				// Each entry becomes "name ONLINE" or "name OFFLINE"; any state other than ONLINE
				// is reported as OFFLINE, matching the client's suffix check.
				result.add(e.getKey() + " " + (e.getValue() == PrintServer.SYSTEM_STATE.ONLINE ? "ONLINE" : "OFFLINE"));
			}
		}
		return result.toArray(new String[result.size()]);

	}

	@Override
	public String getLicense() {
		return License.expirationString();
	}

	@Override
	public String getVersion() {
		return Version.versionString();
	}

}
