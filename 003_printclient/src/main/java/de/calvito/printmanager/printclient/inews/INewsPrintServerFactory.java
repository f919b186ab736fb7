package de.calvito.printmanager.printclient.inews;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.PrintServer;
import de.calvito.printmanager.printclient.PrintServerException;
import de.calvito.printmanager.printclient.PrintServerFactory;
import de.calvito.printmanager.printclient.RedundantPrintServer;
import de.calvito.printmanager.printclient.UnknownSystemException;
import de.calvito.printmanager.printclient.configuration.PrintClientConfiguration;

import calvito.printmanager.server.configuration.HomeConfiguration;

import org.apache.log4j.Logger;

/**
 * Factory responsible for providing iNews PrintServers.
 * 
 * 
 */
public class INewsPrintServerFactory implements PrintServerFactory {

	private PrintServer[] printserver;

	Logger logger = Logger.getLogger(INewsPrintServerFactory.class
			.getCanonicalName());

	boolean localPrintServerHomeConfigured;

	/**
	 * This defines the encoding for the iNews Local Print Server, if used.
	 */
	String encoding = "UTF-16LE";

	/**
	 * Creates a factory for the given redundant iNews print servers.
	 * 
	 * @param printserver
	 *            The iNews print servers.
	 */
	public INewsPrintServerFactory(PrintServer[] printserver) {
		this.printserver = printserver;
	}

	/**
	 * Returnes either a {@link INewsLocalPrintServer} instance or a
	 * {@link RedundantPrintServer}.
	 */
	@Override
	public PrintServer getPrintServer(String systemID)
			throws UnknownSystemException, PrintServerException,
			PrintClientException {

		/**
		 * If it looks like a local drive letter, opt for local print
		 */
		if (systemID.contains(":\\")) {

			if (!localPrintServerHomeConfigured) {
				configureLocalPrintServerHome();
			}

			INewsLocalPrintServer iNewsLocalPrintServer = new INewsLocalPrintServer(
					systemID);
			// The factory's encoding replaces the local server's own default.
			iNewsLocalPrintServer.setEncoding(encoding);
			return iNewsLocalPrintServer;
		}

		return new RedundantPrintServer(printserver, systemID);
	}

	/**
	 * Sets the print client home folder as the 'home' for the iNews Local
	 * Print Server.
	 */
	void configureLocalPrintServerHome() {

		// The home is set from printclient.home once per factory instance; later calls do nothing.
		if (!localPrintServerHomeConfigured) {
			String programPath = PrintClientConfiguration.getInstance()
					.getProgramPath();
			HomeConfiguration.getInstance().setPrintServerHome(programPath);
			localPrintServerHomeConfigured = true;
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
