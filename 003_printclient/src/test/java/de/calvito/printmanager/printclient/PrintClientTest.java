/*
 * Checks the command line's own errors through PrintClient.run, and checks that a start without a
 * print style opens the window with the system and queue taken into the model. Each test disposes
 * the display it created. The window test uses a second thread that keeps closing visible shells,
 * so that run returns.
 */
package de.calvito.printmanager.printclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.calvito.printmanager.printclient.view.PrintClientGUI;

import java.io.File;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command line's own errors, through run() with the program's settings. Needs a display and
 * CUPS, as the window is built with the context.
 */
class PrintClientTest {

	@BeforeAll
	static void programFolder() {
		// printclient.home must be set before any PrintClient is created, so every client reads
		// its settings from target/printclient.
		System.setProperty("printclient.home", new File("target/printclient").getAbsolutePath());
	}

	/**
	 * Runs the arguments and expects a PrintClientException. The finally block dispatches the
	 * pending events and disposes the display, so the next client starts without a display left
	 * behind.
	 */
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
		// The message lists each known type followed by a space, so it ends with a trailing space.
		assertEquals("Unknown type BOGUS. Known types: PDF PDF_FO PDF_NSMLXML ", error("-type", "BOGUS"));
	}

	@Test
	void mailNeedsSenderAndStartWithoutStyleOpensTheWindow() throws Exception {
		// A mail recipient (-to) without a sender (-from) is refused.
		assertEquals("A mail needs a sender (-from).",
				error("-s", "C:\\newsroom", "-q", "NCS.SHOW", "-t", "plain.xsl", "-to", "ed@example.org"));
		// With -t naming an unknown style, the error is "Unknown print style: X".
		assertEquals("Unknown print style: X", error("-s", "C:\\newsroom", "-q", "NCS.SHOW", "-t", "X"));

		PrintClient client = new PrintClient();
		// Closes the window once run() has shown it.
		Thread closer = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(100);
					PrintClientGUI gui = client.gui;
					if (gui != null) {
						Display display = gui.getDisplay();
						display.asyncExec(() -> {
							for (Shell shell : display.getShells()) {
								if (shell.isVisible()) {
									shell.dispose();
								}
							}
						});
					}
				}
			} catch (InterruptedException | SWTException e) {
			}
		});
		closer.start();
		try {
			client.run(new String[] { "-s", "C:\\newsroom", "-q", "NCS.SHOW" });
			// Without a style, -s fills the model's system name and -q fills its queue.
			assertEquals("C:\\newsroom", client.iNewsPrintServerModel.getSystemName());
			assertEquals("NCS.SHOW", client.iNewsPrintServerModel.getQueue());
		} finally {
			// The closer is stopped and joined before the display is disposed.
			closer.interrupt();
			closer.join();
			while (client.gui.getDisplay().readAndDispatch()) {
			}
			client.gui.getDisplay().dispose();
		}
	}
}
