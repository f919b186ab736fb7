package de.calvito.printmanager.printclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command line's own errors, through run() with the program's settings. Needs a display and
 * CUPS, as the window is built with the context.
 */
class PrintClientTest {

	@BeforeAll
	static void programFolder() {
		System.setProperty("printclient.home", new File("target/printclient").getAbsolutePath());
	}

	static String error(String... args) {
		PrintClient client = new PrintClient();
		try {
			return assertThrows(PrintClientException.class, () -> client.run(args)).getMessage();
		} finally {
			while (client.gui.getDisplay().readAndDispatch()) {
			}
			client.gui.getDisplay().dispose();
		}
	}

	@Test
	void optionWithoutValueAndUnknownType() {
		assertEquals("A value is missing after the option -t.", error("-q", "SHOW", "-t"));
		assertEquals("Unknown type BOGUS. Known types: PDF PDF_FO PDF_NSMLXML ", error("-type", "BOGUS"));
	}
}
