package de.calvito.printmanager.printclient.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calvito.printmanager.printclient.model.INewsPrintServerModel;

import java.io.File;
import java.lang.reflect.Constructor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Needs a display (Xvfb), CUPS and the program folder target/printclient that the build lays out.
 */
class INewsDropTargetListenerTest {

	@BeforeAll
	static void programFolder() {
		System.setProperty("printclient.home", new File("target/printclient").getAbsolutePath());
	}

	static void settle(PrintClientGUI gui) {
		for (int i = 0; i < 50; i++) {
			while (gui.display.readAndDispatch()) {
			}
		}
	}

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
			gui.iNewsDropTargetListener.drop(drop(gui, "[C:\\newsroom]NCS.SHOW\r\nSTORY1\r\nSTORY2"));
			settle(gui);
			assertEquals("C:\\newsroom", model.getSystemName());
			assertEquals("NCS.SHOW", model.getQueue());
			assertArrayEquals(new String[] { "STORY1", "STORY2" }, model.getStories());
			assertEquals("[C:\\newsroom]NCS.SHOW (2 Stories selected)", gui.queue.getText());
			assertArrayEquals(new String[] { "Plain rundown", "Plain" }, gui.printstyles.getItems());
			assertEquals("plain.xsl", model.getPrintStyle().getID());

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

	@Test
	void printLeavesTheWindowAsHideWhilePrintingIsSet() throws Exception {
		BeanFactory context = new ClassPathXmlApplicationContext("printclient.xml");
		PrintClientGUI gui = (PrintClientGUI) context.getBean("gui");
		INewsPrintServerModel model = (INewsPrintServerModel) context.getBean("iNewsPrintServerModel");
		try {
			gui.setHideWhilePrinting(false);
			model.setSystemName("C:\\newsroom");
			model.setQueue("NCS.SHOW");
			gui.print.notifyListeners(SWT.Selection, new Event());
			// Not past print(): the failed request's error box would wait for a click.
			for (int i = 0; i < 1000 && !gui.isDialogBlocked(); i++) {
				gui.display.readAndDispatch();
			}
			assertTrue(gui.isDialogBlocked());
			while (gui.isDialogBlocked()) {
				Thread.sleep(50);
			}
			assertFalse(gui.shell.getMinimized());
		} finally {
			gui.shell.dispose();
			for (int i = 0; i < 50; i++) {
				try {
					gui.display.readAndDispatch();
				} catch (RuntimeException boxWithoutWindow) {
				}
			}
			gui.display.dispose();
		}
	}
}
