package de.calvito.printmanager.printclient.configuration;

/**
 * Holds parameters for the print client.
 * 
 * 
 */
public class PrintClientConfiguration {

	private static PrintClientConfiguration singleton;

	private String programPath;

	private PrintClientConfiguration() {
		// empty
	};

	/**
	 * Singleton.
	 * 
	 * @return The singleton instance.
	 */
	public static PrintClientConfiguration getInstance() {
		// Not synchronized, so two threads calling this for the first time at once may each create
		// an instance.
		if (singleton == null) {
			singleton = new PrintClientConfiguration();
		}
		return singleton;
	}

	/**
	 * Get the path defined in the background of the program directory. It is
	 * defined by the defined printclient.home java property.
	 * 
	 * @return
	 */
	public String getProgramPath() {
		// Read on first call and cached. If printclient.home is unset, the result stays null and
		// the property is read again on the next call.
		if (programPath == null) {
			programPath = getProgramPathFromJVMProps();
		}
		return programPath;
	}

	String getProgramPathFromJVMProps() {
		return System.getProperty("printclient.home");
	}
}
