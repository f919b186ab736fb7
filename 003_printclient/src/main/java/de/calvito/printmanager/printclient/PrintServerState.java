package de.calvito.printmanager.printclient;

/**
 * When talking to the printclient, the print server will be either ONLINE or OFFLINE.
 * When the connection fails (and not the print server itself) then the print server is DOWN
 */
public enum PrintServerState {
	/**
	 * RedundantPrintServer only picks a delegate from ONLINE servers.
	 */
	ONLINE, OFFLINE, DOWN;
}
