/*
 * Drives one print job from the command line. It loads the models and the window from a Spring
 * context, fills them from the arguments and, optionally, the clipboard. It then either opens the
 * window or sends a request and mails, previews or prints the first returned file. The window
 * opens when the system, queue or style is still missing, or when -show is given. A
 * PrintClientException or URISyntaxException escaping main is shown in the window rather than on
 * the console.
 */
package de.calvito.printmanager.printclient;

import de.calvito.printmanager.printclient.messages.Messages;
import de.calvito.printmanager.printclient.model.INewsPrintServerModel;
import de.calvito.printmanager.printclient.model.PrinterModel;
import de.calvito.printmanager.printclient.model.SMTPModel;
import de.calvito.printmanager.printclient.model.ViewerModel;
import de.calvito.printmanager.printclient.view.PrintClientGUI;
import de.calvito.printmanager.printclient.view.PrintClientGuiPreferences;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * this class allows to run printclient from command line
 * 
 *
 */
public class PrintClient {

	/**
	 * The models and the window come from loadContext; the flags and values below are filled by
	 * parseArguments and read by run.
	 */
	INewsPrintServerModel iNewsPrintServerModel;
	PrinterModel printerModel;
	ViewerModel viewerModel;
	SMTPModel smtpModel;
	PrintClientGUI gui;
	boolean readClipboard = false;
	boolean previewOnly = false;
	boolean showClient = false;

	String printstyle;

	RequestType rt;

	public static void main(String[] args) {
		final PrintClient pc = new PrintClient();
		try {
			CodeSource codeSource = PrintClient.class.getProtectionDomain().getCodeSource();
			// The code source location is the jar or class directory, so a/b/printclient.jar gives
			// a/b as printclient.home.
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			String printclientDir = jarFile.getParentFile().getPath();
			System.setProperty("printclient.home", printclientDir);
			pc.run(args);
		} catch (final PrintClientException e) {
			// syncExec runs this on the display thread and waits for it; the asyncExec inside only
			// queues the error message, so it runs after showGUI has been called, once events are
			// processed.
			Thread t = new Thread() {
				public void run() {
					pc.gui.getDisplay().asyncExec(new Thread () {
						public void run() {
							pc.gui.setExceptionMessage(null, e, true);
						}
					});
					pc.showGUI();
				}
			};
			pc.gui.getDisplay().syncExec(t);
		} catch (final URISyntaxException e) {
			Thread t = new Thread() {
				public void run() {
					pc.gui.getDisplay().asyncExec(new Thread () {
						public void run() {
							pc.gui.setExceptionMessage(null, e, true);
						}
					});
					pc.showGUI();
				}
			};
			pc.gui.getDisplay().syncExec(t);
		}
	}

	/**
	 * Step order matters: the models must exist before the arguments set them, and the clipboard
	 * is read after the arguments, so its system and queue replace -s and -q.
	 */
	public void run(String[] args) throws PrintClientException {

		// load spring context
		loadContext();

		// set print options from args
		parseArguments(args);

		if (readClipboard) {
			readFromClipboard();
		}

		// The print style is resolved only once a print server is set and -t was given.
		if (iNewsPrintServerModel.getPrintServer() != null && printstyle != null)
			setPrintStyle();

		// A recipient without a sender is rejected before anything is sent. The window's fields
		// write "" for an empty value, so null and empty are alike.
		if (smtpModel.getTo() != null && !smtpModel.getTo().isEmpty()) {
			if (smtpModel.getFrom() == null || smtpModel.getFrom().isEmpty()) {
				throw new PrintClientException(Messages.getString("PrintClient.0")); //$NON-NLS-1$
			}
		}
		// Any missing selection, or -show, hands control to the window instead of sending.
		if (iNewsPrintServerModel.getSystemName() == null
				|| iNewsPrintServerModel.getQueue() == null
				|| iNewsPrintServerModel.getPrintStyle() == null
				|| showClient) {
			// show gui
			showGUI();
		}
		else {
			// no validation in method since we don't want to show gui then
			Response response = null;
			// Without -type the request asks for a PDF.
			if (rt == null) {
				rt = RequestType.PDF;
			}
			iNewsPrintServerModel.setRequestType(rt);
			try {
				response = iNewsPrintServerModel.sendRequest();
			}
			catch (PrintServerException e) {
				throw new PrintClientException(Messages.getString("PrintClient.1"), e); //$NON-NLS-1$
			}
			// An empty attachment array leaves nothing to deliver; the later steps use only
			// element 0.
			if (response.getAttachment().length == 0) {
				throw new PrintClientException(Messages.getString("PrintClientGUI.44")); //$NON-NLS-1$
			}

			// we send mail only if from-address exists
			if (smtpModel.getFrom() != null && !smtpModel.getFrom().isEmpty()) {
				smtpModel.send(response);
			}
			else {
				// With no sender, -o previews the first attachment; otherwise it goes to the
				// selected printer.
				if (previewOnly) {
					viewerModel.view(response.getAttachment()[0]);
				}
				else {
					printerModel.print(response.getAttachment()[0]);
				}
			}
		}

	}

	/**
	 * Expects text like "[ABC] Q1": the part between the leading [ and the first ] is the system,
	 * and the rest, trimmed, is the queue, here "ABC" and "Q1". Text that is null or does not
	 * start with [ is ignored, and a missing ] throws.
	 */
	void readFromClipboard() throws PrintClientException {
		Clipboard cb = new Clipboard(gui.getDisplay());
		TextTransfer transfer = TextTransfer.getInstance();
		String data = (String) cb.getContents(transfer);
		// The clipboard is disposed right after reading, so its native resources are released.
		cb.dispose();
		if (data != null && data.startsWith("["))
		{
			int pos = data.indexOf("]");
			if (pos == -1)
				throw new PrintClientException(Messages.getString("PrintClient.4")); //$NON-NLS-1$
			String system = data.substring(1, pos);
			try {
				iNewsPrintServerModel.setSystemName(system);
				iNewsPrintServerModel.setQueue(data.substring(pos + 1, data.length()).trim());
			} catch (PrintServerException e) {
				throw new PrintClientException(Messages.getString("PrintClient.5") + system, e); //$NON-NLS-1$
			} catch (UnknownSystemException e) {
				throw new PrintClientException(Messages.getString("PrintClient.5") + system, e); //$NON-NLS-1$
			}
		}
	}

	void showGUI () {
		PrintClientGuiPreferences.loadPreferences(gui);
		gui.show();
	}

	/**
	 * Every bean name must exist in printclient.xml on the classpath, and each cast fixes the type
	 * that bean has to have.
	 */
	void loadContext () {

		// load context files
		BeanFactory factory = new ClassPathXmlApplicationContext (
				new String[] {"printclient.xml"});
		// get handling objects

		iNewsPrintServerModel = (INewsPrintServerModel)factory.getBean("iNewsPrintServerModel");
		printerModel = (PrinterModel)factory.getBean("printerModel");
		viewerModel = (ViewerModel)factory.getBean("viewerModel");
		smtpModel = (SMTPModel)factory.getBean("smtpModel");
		gui = (PrintClientGUI)factory.getBean("gui");
	}

	/**
	 * Selects the style whose ID equals the -t value; an unknown one throws.
	 */
	void setPrintStyle () throws PrintClientException {
		List<PrintStyle> printstyles = null;
		try {
			printstyles = iNewsPrintServerModel.getAvailablePrintStyles();
		}
		catch (PrintServerException e) {
			throw new PrintClientException (Messages.getString("PrintClient.13"), e); //$NON-NLS-1$
		}
		boolean found = false;
		// The first style whose ID equals the -t value wins; an empty list ends in the not-found
		// error.
		for (PrintStyle p: printstyles) {
			if (p.getID().equals(printstyle)) {
				iNewsPrintServerModel.setPrintStyle(p);
				found = true;
				break;
			}
		}
		if (!found) {
			throw new PrintClientException (Messages.getString("PrintClient.14") + printstyle); //$NON-NLS-1$
		}
	}

	/**
	 * Options are matched exactly and case-sensitively; unknown ones are skipped, and a repeated
	 * option keeps its last value. Each option taking a value checks i + 1 >= n first, so {"-q"}
	 * with n = 1 throws instead of reading past the array.
	 */
	void parseArguments (String[] args) throws PrintClientException {

		int n = args.length;
		for (int i = 0; i < n; i++) {
			if (args[i].equals("-s")) { //$NON-NLS-1$
				if (i + 1 >= n)
					throw new PrintClientException (Messages.getString("PrintClient.16") + " -s."); //$NON-NLS-1$ //$NON-NLS-2$
				// ++i consumes the value, so the loop does not treat it as an option.
				String system = args[++i];
				try {
					// setSystemName can reject the name, so an unknown system already fails during
					// parsing.
					iNewsPrintServerModel.setSystemName(system);
				}
				catch (PrintServerException e) {
					throw new PrintClientException(Messages.getString("PrintClient.5") + system, e); //$NON-NLS-1$
				}
				catch (UnknownSystemException e) {
					throw new PrintClientException(Messages.getString("PrintClient.5") + system, e); //$NON-NLS-1$
				}
			}
			else if (args[i].equals("-q")) { //$NON-NLS-1$
				if (i + 1 >= n)
					throw new PrintClientException (Messages.getString("PrintClient.16") + " -q."); //$NON-NLS-1$ //$NON-NLS-2$
				iNewsPrintServerModel.setQueue(args[++i]);
			}
			else if (args[i].equals("-t")) { //$NON-NLS-1$
				if (i + 1 >= n)
					throw new PrintClientException (Messages.getString("PrintClient.16") + " -t."); //$NON-NLS-1$ //$NON-NLS-2$
				printstyle = args[++i];
			}
			else if (args[i].equals("-c")) { //$NON-NLS-1$
				// read system and queue from clipboard
				readClipboard = true;
			}
			else if (args[i].equals("-p")) { //$NON-NLS-1$
				if (i + 1 >= n)
					throw new PrintClientException (Messages.getString("PrintClient.16") + " -p."); //$NON-NLS-1$ //$NON-NLS-2$
				printerModel.setSelectedPrinter(args[++i]);
			}
			else if (args[i].equals("-o")) { //$NON-NLS-1$
				//no printing, but show preview
				previewOnly = true;
			}
			else if (args[i].equals("-to")) { //$NON-NLS-1$
				if (i + 1 >= n)
					throw new PrintClientException (Messages.getString("PrintClient.16") + " -to."); //$NON-NLS-1$ //$NON-NLS-2$
				smtpModel.setTo(args[++i]);
			}
			else if (args[i].equals("-from")) { //$NON-NLS-1$
				if (i + 1 >= n)
					throw new PrintClientException (Messages.getString("PrintClient.16") + " -from."); //$NON-NLS-1$ //$NON-NLS-2$
				smtpModel.setFrom(args[++i]);
			}
			else if (args[i].equals("-type")) { //$NON-NLS-1$
				if (i + 1 >= n)
					throw new PrintClientException (Messages.getString("PrintClient.16") + " -type."); //$NON-NLS-1$ //$NON-NLS-2$
				// The value must be a constant name, e.g. PDF_FO; "pdf" or "PDF_AND_FO_REQUEST"
				// make valueOf throw.
				String type = args[++i];
				try {
					rt = RequestType.valueOf(type);
				}
				catch (IllegalArgumentException e) {
					// Null marks the failure, so the message below lists every valid name: PDF
					// PDF_FO PDF_NSMLXML.
					rt = null;
				}
				if (rt == null) {
					String message = Messages.getString("PrintClient.40") + type + Messages.getString("PrintClient.41");
					for (RequestType f: RequestType.values()) {
						message += f.toString() + " ";
					}
					throw new PrintClientException(message);
				}
				// run sets the same rt on the model again before sending.
				iNewsPrintServerModel.setRequestType(rt);
			}
			else if (args[i].equals("-show")) { //$NON-NLS-1$
				showClient = true;
			}
		}
	}

}
