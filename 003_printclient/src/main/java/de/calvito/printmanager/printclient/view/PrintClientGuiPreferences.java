/*
 * Stores the window settings in the user preferences node of PrintClientGUI's package.
 * loadPreInitializePreferences copies four booleans into the GUI's fields while the window is
 * built. loadPreferences moves the already built shell to the stored place. savePreferences writes
 * three booleans and the shell's current place.
 */
package de.calvito.printmanager.printclient.view;

import java.util.prefs.Preferences;

import org.eclipse.swt.graphics.Point;

/**
 * Keeps the View menu's settings and the window's place across starts (java.util.prefs).
 */
public class PrintClientGuiPreferences {
	static final String HIDE_WHILE_PRINTING = "hideWhilePrinting";
	static final String CLOSE_AFTER_PRINTING = "closeAfterPrinting";
	static final String ALWAYS_ON_TOP = "alwaysOnTop";
	static final String HIDE_EMAIL_FROM_FIELD = "hideEmailFromField";
	static final String X = "x";
	static final String Y = "y";

	/**
	 * userNodeForPackage gives one node per package, so these keys share a node with anything else
	 * stored for that package.
	 */
	static Preferences node() {
		return Preferences.userNodeForPackage(PrintClientGUI.class);
	}

	/**
	 * The settings that the window needs while it is built; the menu does not exist yet.
	 */
	public static void loadPreInitializePreferences(PrintClientGUI gui) {
		Preferences p = node();
		// Each field's current value is the default, so a key that has never been stored leaves
		// the field as it is.
		gui.hideWhilePrinting = p.getBoolean(HIDE_WHILE_PRINTING, gui.hideWhilePrinting);
		gui.closeAfterPrinting = p.getBoolean(CLOSE_AFTER_PRINTING, gui.closeAfterPrinting);
		gui.alwaysOnTop = p.getBoolean(ALWAYS_ON_TOP, gui.alwaysOnTop);
		gui.hideEmailFromField = p.getBoolean(HIDE_EMAIL_FROM_FIELD, gui.hideEmailFromField);
	}

	public static void loadPreferences(PrintClientGUI gui) {
		Preferences p = node();
		// -1 stands for "never stored". Only a place with both coordinates at zero or above is
		// restored: for example, x = -50 from a window left of the primary screen leaves the shell
		// where it opened.
		int x = p.getInt(X, -1);
		int y = p.getInt(Y, -1);
		if (x >= 0 && y >= 0) {
			gui.shell.setLocation(x, y);
		}
	}

	public static void savePreferences(PrintClientGUI gui) {
		Preferences p = node();
		p.putBoolean(HIDE_WHILE_PRINTING, gui.isHideWhilePrinting());
		p.putBoolean(CLOSE_AFTER_PRINTING, gui.isCloseAfterPrinting());
		p.putBoolean(ALWAYS_ON_TOP, gui.isAlwaysOnTop());
		Point location = gui.shell.getLocation();
		p.putInt(X, location.x);
		p.putInt(Y, location.y);
	}
}
