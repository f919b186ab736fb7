package de.calvito.printmanager.printclient;

/**
 * When talking to the printclient, the print system can either be
 * online or offline.
 */
public enum SystemState {
	/**
	 * RedundantPrintServer skips a server reporting the system OFFLINE.
	 */
	ONLINE, OFFLINE;
}
