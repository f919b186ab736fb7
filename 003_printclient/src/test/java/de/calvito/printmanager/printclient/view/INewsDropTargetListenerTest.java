/*
 * Drives the SWT print client window. It feeds a DropTargetEvent built by reflection to the
 * window's iNEWS drop listener, presses buttons by firing Selection events, and then checks the
 * model and the widgets. Print and send requests go to a small HTTP print server and a GreenMail
 * SMTP server, both on loopback with free ports. View preferences are saved and then read by a
 * second window. Each test ends by disposing every Display it created.
 */
package de.calvito.printmanager.printclient.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calvito.printmanager.printclient.PrintServer;
import de.calvito.printmanager.printclient.inews.INewsPrintServer;
import de.calvito.printmanager.printclient.inews.INewsPrintServerFactory;
import de.calvito.printmanager.printclient.inews.INewsTransfer;
import de.calvito.printmanager.printclient.model.INewsPrintServerModel;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/**
 * Needs a display (Xvfb), CUPS and the program folder target/printclient that the build lays out.
 * The print server of the last tests is a stand-in that answers with fixed printouts.
 */
class INewsDropTargetListenerTest {

	@BeforeAll
	static void programFolder() {
		System.setProperty("printclient.home", new File("target/printclient").getAbsolutePath());
	}

	/**
	 * Runs 50 rounds, each dispatching until the event queue is empty, so work queued by earlier
	 * events gets several chances to run.
	 */
	static void settle(PrintClientGUI gui) {
		for (int i = 0; i < 50; i++) {
			while (gui.display.readAndDispatch()) {
			}
		}
	}

	/**
	 * DNDEvent and the DropTargetEvent constructor that takes it are not public, so reflection
	 * creates them. The widget is the shell and data is the dropped text, which lets a test call
	 * the listener's drop without a real drag.
	 */
	static DropTargetEvent drop(PrintClientGUI gui, String data) throws Exception {
		Constructor<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		c.setAccessible(true);
		Event e = (Event) c.newInstance();
		e.widget = gui.shell;
		Constructor<DropTargetEvent> d = DropTargetEvent.class.getDeclaredConstructor(e.getClass());
		d.setAccessible(true);
		DropTargetEvent event = d.newInstance(e);
		event.data = data;
		return event;
	}

	@Test
	void dropFillsModelAndWindow() throws Exception {
		BeanFactory context = new ClassPathXmlApplicationContext("printclient.xml");
		PrintClientGUI gui = (PrintClientGUI) context.getBean("gui");
		INewsPrintServerModel model = (INewsPrintServerModel) context.getBean("iNewsPrintServerModel");
		try {
			// The first line gives the system in brackets and then the queue; each further line
			// after CRLF is a story id.
			gui.iNewsDropTargetListener.drop(drop(gui, "[C:\\newsroom]NCS.SHOW\r\nSTORY1\r\nSTORY2"));
			settle(gui);
			assertEquals("C:\\newsroom", model.getSystemName());
			assertEquals("NCS.SHOW", model.getQueue());
			assertArrayEquals(new String[] { "STORY1", "STORY2" }, model.getStories());
			assertEquals("[C:\\newsroom]NCS.SHOW (2 Stories selected)", gui.queue.getText());
			assertArrayEquals(new String[] { "Plain rundown", "Plain" }, gui.printstyles.getItems());
			assertEquals("plain.xsl", model.getPrintStyle().getID());

			// Dropping only a story id keeps the system and queue and replaces the story list, so
			// the label now reads 1 story.
			gui.iNewsDropTargetListener.drop(drop(gui, "STORY3"));
			settle(gui);
			assertArrayEquals(new String[] { "STORY3" }, model.getStories());
			assertEquals("[C:\\newsroom]NCS.SHOW (1 Stories selected)", gui.queue.getText());
		} finally {
			settle(gui);
			gui.display.dispose();
		}
	}

	@Test
	void viewSettingsSurviveRestart() {
		PrintClientGUI gui = new PrintClientGUI();
		// Flipping the current value proves that a change is stored, whatever an earlier run
		// saved. Giving close the opposite value lets the two flags be told apart.
		boolean hide = !gui.isHideWhilePrinting();
		gui.setHideWhilePrinting(hide);
		gui.setCloseAfterPrinting(!hide);
		PrintClientGuiPreferences.savePreferences(gui);
		gui.display.dispose();

		PrintClientGUI again = new PrintClientGUI();
		try {
			assertEquals(hide, again.isHideWhilePrinting());
			assertEquals(!hide, again.isCloseAfterPrinting());
			assertFalse(again.menuItemHideWhilePrinting.getSelection() != hide);
		} finally {
			again.display.dispose();
		}
	}

	/** Presses a button and waits, without dispatching past its request, until the request is done. */
	static void press(PrintClientGUI gui, Button button) throws Exception {
		button.notifyListeners(SWT.Selection, new Event());
		// An error box would wait for a click, so events are only dispatched until the window blocks.
		for (int i = 0; i < 1000 && !gui.isDialogBlocked(); i++) {
			gui.display.readAndDispatch();
		}
		assertTrue(gui.isDialogBlocked(), "the request did not run beside the window");
		// Waits without dispatching for up to 200 × 50 ms = 10 s. It returns even if the request
		// is still running; callers check the outcome themselves.
		for (int i = 0; i < 200 && gui.isDialogBlocked(); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Disposing the shell first, then dispatching leftover events, lets pending work finish before
	 * the display is disposed. Exceptions thrown while dispatching are ignored so that the dispose
	 * still happens.
	 */
	static void close(PrintClientGUI gui) {
		gui.shell.dispose();
		for (int i = 0; i < 50; i++) {
			try {
				gui.display.readAndDispatch();
			} catch (RuntimeException boxWithoutWindow) {
			}
		}
		gui.display.dispose();
	}

	/** A print server that knows NRCS and answers every print with the given XML. */
	static HttpServer printServer(String printout) throws Exception {
		// Listens on a free loopback port; backlog 0 means the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[][] answers = { { "/psrv/state", "<printserver><status state=\"online\"/><systems><system name=\"NRCS\" state=\"ONLINE\"/></systems></printserver>" },
				{ "/psrv/printstyles", "[NRCS]\n@nomatch\nplain.xsl\tPlain\n" }, { "/psrv/print/", printout } };
		for (String[] answer : answers) {
			// HttpServer matches contexts by path prefix, so every request under /psrv/print/ gets
			// the same printout. The Content-Length is the exact body length, and close ends the
			// exchange.
			http.createContext(answer[0], exchange -> {
				byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		http.start();
		return http;
	}

	static PrintClientGUI guiOn(HttpServer http) throws Exception {
		// The window comes from the Spring context, but its print-server model is replaced by one
		// that points at the local server. Hiding is switched off so the window stays checkable.
		PrintClientGUI gui = (PrintClientGUI) new ClassPathXmlApplicationContext("printclient.xml").getBean("gui");
		INewsPrintServerModel model = new INewsPrintServerModel(new INewsPrintServerFactory(
				new PrintServer[] { new INewsPrintServer("http://127.0.0.1:" + http.getAddress().getPort()) }));
		gui.setiNewsPrintServerModel(model);
		gui.setHideWhilePrinting(false);
		model.setSystemName("NRCS");
		model.setQueue("SHOW.RUNDOWN");
		// Dispatching lets the print styles from the server load; plain.xsl must then be the
		// chosen style.
		settle(gui);
		assertEquals("plain.xsl", model.getPrintStyle().getID());
		return gui;
	}

	@Test
	void printLeavesTheWindowAsHideWhilePrintingIsSet() throws Exception {
		BeanFactory context = new ClassPathXmlApplicationContext("printclient.xml");
		PrintClientGUI gui = (PrintClientGUI) context.getBean("gui");
		INewsPrintServerModel model = (INewsPrintServerModel) context.getBean("iNewsPrintServerModel");
		try {
			gui.setHideWhilePrinting(false);
			model.setSystemName("C:\\newsroom");
			model.setQueue("NCS.SHOW");
			press(gui, gui.print);
			assertFalse(gui.shell.getMinimized());
		} finally {
			close(gui);
		}
	}

	@Test
	void printoutWithoutAttachmentIsAnErrorAndKeepsTheWindow() throws Exception {
		HttpServer http = printServer("<response/>");
		PrintClientGUI gui = guiOn(http);
		try {
			// Closing after printing is switched on, so a shell that is still open afterwards
			// shows that the error path keeps the window. An unblocked dialog shows that the
			// request has finished.
			gui.setCloseAfterPrinting(true);
			press(gui, gui.print);
			assertFalse(gui.isDialogBlocked());
			assertFalse(gui.shell.isDisposed());
		} finally {
			close(gui);
			http.stop(0);
		}
	}

	@Test
	void mailIsSentBesideTheWindow() throws Exception {
		// The single PDF attachment is named job.pdf, which the mail must carry as its subject.
		HttpServer http = printServer("<response><attachment type=\"PDF\" name=\"job.pdf\">JVBERg==</attachment></response>");
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mail.start();
		PrintClientGUI gui = guiOn(http);
		try {
			gui.setCloseAfterPrinting(false);
			gui.getSmtpModel().getClient().setHost("127.0.0.1");
			gui.getSmtpModel().getClient().setPort(mail.getSmtp().getPort());
			gui.getSmtpModel().setFrom("desk@example.org");
			gui.getSmtpModel().setTo("editor@example.org");
			press(gui, gui.send);
			// Indexing [0] also fails the test if no mail arrived.
			assertEquals("job.pdf", mail.getReceivedMessages()[0].getSubject());
		} finally {
			close(gui);
			mail.stop();
			http.stop(0);
		}
	}

	@Test
	void clipboardTextKeepsItsLastCharacter() {
		PrintClientGUI gui = new PrintClientGUI();
		Clipboard clipboard = new Clipboard(gui.display);
		try {
			INewsTransfer transfer = INewsTransfer.getInstance();
			// A round trip through INewsTransfer must return the text unchanged, up to its last
			// character.
			clipboard.setContents(new Object[] { "[NRCS]SHOW.RUNDOWN" }, new Transfer[] { transfer });
			assertEquals("[NRCS]SHOW.RUNDOWN", clipboard.getContents(transfer));
		} finally {
			clipboard.dispose();
			gui.display.dispose();
		}
	}
}
