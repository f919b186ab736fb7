/*
 * Builds and runs an SWT dialog for printing, previewing or e-mailing the queue selection held by
 * an INewsPrintServerModel, with a drop target that passes INewsTransfer drops to
 * INewsDropTargetListener. The widgets write the user's choices into the print server, printer and
 * SMTP models, and the model setters fill the widgets back from those models. Each action blocks
 * the dialog, may minimize it, and asks the print server model for a response on a worker thread.
 * The first attachment then goes to the viewer, printer or mail model. Widget changes made from
 * worker threads go through Display.asyncExec or syncExec, and show() runs the event loop until
 * the shell is disposed.
 */
package de.calvito.printmanager.printclient.view;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.PrintServerException;
import de.calvito.printmanager.printclient.PrintStyle;
import de.calvito.printmanager.printclient.RequestType;
import de.calvito.printmanager.printclient.Response;
import de.calvito.printmanager.printclient.configuration.PrintClientConfiguration;
import de.calvito.printmanager.printclient.inews.INewsTransfer;
import de.calvito.printmanager.printclient.messages.Messages;
import de.calvito.printmanager.printclient.model.INewsPrintServerModel;
import de.calvito.printmanager.printclient.model.PrinterModel;
import de.calvito.printmanager.printclient.model.SMTPModel;
import de.calvito.printmanager.printclient.model.ViewerModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class PrintClientGUI {
	/**
	 * File name of the window icon, looked up under the program path's icons folder; if it cannot
	 * be read, initialize fails with a RuntimeException.
	 */
	static final String PRINT_CLIENT_ICON = "printclient.ico";
	INewsPrintServerModel iNewsPrintServerModel;
	ViewerModel viewerModel;
	PrinterModel printerModel;
	SMTPModel smtpModel;
	Display display;
	Shell shell;
	Text queue;
	Button cancel;
	Button print;
	Button preview;
	Combo printstyles;
	Combo printers;
	Spinner copies;
	Text emailTo;
	Text emailFrom;
	Button emailXMLCheck;
	Button send;
	ExpandItem emailOptionsExpandItem;
	CLabel companyLabel;
	Image companyLogo;
	Image companyLogoLight;
	String onlineHelpURL;

	MenuItem menuItemHideWhilePrinting;
	MenuItem menuItemCloseAfterPrinting;
	MenuItem menuItemAlwaysOnTop;

	GridData gridDataEMailBar;

	/**
	 * Starting values for the three View menu check items. The setters below keep each field and
	 * its menu item in step.
	 */
	boolean hideWhilePrinting = true;
	boolean closeAfterPrinting = true;
	boolean alwaysOnTop=true;

	/**
	 * Set at once on the calling thread by setDialogBlocked, while the widget changes it implies
	 * run later on the UI thread. While it is true, enableButtons(true) changes nothing.
	 */
	boolean dialogBlocked = false;
	INewsDropTargetListener iNewsDropTargetListener;
	/**
	 * Index-aligned with the entries of the printstyles combo. Both selectPrintStyle and
	 * setAvailablePrintStyles map a combo index to a PrintStyle through this list.
	 */
	List<PrintStyle> availablePrintstyles;
	/**
	 * Guards show() so that the close listener and the event loop are set up only once.
	 */
	boolean isOpen = false;

	Logger logger = Logger.getLogger(PrintClientGUI.class.getCanonicalName());

	boolean disposeAfterPrintSuccess=true;

	/**
	 * Read only while initialize builds the e-mail section, so changing it after construction
	 * neither adds nor removes the sender field. When it is true, emailFrom stays null and the
	 * code checks for that before using it.
	 */
	boolean hideEmailFromField=false;

	public PrintClientGUI() {
		// Preferences are loaded before initialize because the shell style (always on top) and the
		// menu check states are taken from the fields when the widgets are built.
		PrintClientGuiPreferences.loadPreInitializePreferences(this);
		initialize();
	}

	void initialize() {
		// The Display is created here, so getDisplay returns null and setAlwaysOnTop shows no
		// message box until this has run.
		display = new Display();
		int settings = SWT.CLOSE | SWT.MIN | SWT.TITLE;
		// ON_TOP is a creation style, so the alwaysOnTop value at this moment is fixed for the
		// life of this shell.
		if (isAlwaysOnTop()) settings |= SWT.ON_TOP;
		shell = new Shell(display, settings);
		shell.setLayout(new RowLayout());
		DropTarget target = new DropTarget(shell, DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { INewsTransfer.getInstance() });
		iNewsDropTargetListener = new INewsDropTargetListener(this);
		target.addDropListener(iNewsDropTargetListener);
		shell.setText("PrintClient");
		// The 416 pixel minimum width matches the width of the company logo label built at the end
		// of this method.
		shell.setMinimumSize(416,0);

		String iconPath = PrintClientConfiguration.getInstance().getProgramPath() + File.separator + "icons" + File.separator + PRINT_CLIENT_ICON;
		try (FileInputStream iconStream = new FileInputStream(iconPath)) {
			Image image = new Image(display, iconStream);
			shell.setImage(image);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(Messages.getString("PrintClientGUI.2") + PRINT_CLIENT_ICON);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("PrintClientGUI.2") + PRINT_CLIENT_ICON);
		}

		// Two columns: each label sits on the left and its control fills the right. The copies
		// row, the button rows, the e-mail bar and the logo span both columns.
		GridLayout grid = new GridLayout(2, false);
		shell.setLayout(grid);

		GridData gd = new GridData();
		gd.verticalAlignment = SWT.FILL;
		gd.horizontalAlignment = SWT.FILL;
		// This GridData is the queue's; the two combos and the e-mail fields each get their own
		// with the same settings, since a GridData must not be shared.
		gd.grabExcessHorizontalSpace = true;

		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		MenuItem viewItem = new MenuItem(bar, SWT.CASCADE);
		viewItem.setText(Messages.getString("PrintClientGUI.3"));

		Menu viewSubmenu = new Menu(shell, SWT.DROP_DOWN);
		viewItem.setMenu(viewSubmenu);

		menuItemHideWhilePrinting = new MenuItem(viewSubmenu, SWT.CHECK);
		menuItemHideWhilePrinting.setText(Messages.getString("PrintClientGUI.4"));
		menuItemHideWhilePrinting.setSelection(isHideWhilePrinting());
		menuItemHideWhilePrinting.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event e) {
				setHideWhilePrinting(menuItemHideWhilePrinting.getSelection());
			}
		});

		menuItemCloseAfterPrinting = new MenuItem(viewSubmenu, SWT.CHECK);
		menuItemCloseAfterPrinting.setText(Messages.getString("PrintClientGUI.5"));
		menuItemCloseAfterPrinting.setSelection(isCloseAfterPrinting());
		menuItemCloseAfterPrinting.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event e) {
				setCloseAfterPrinting(menuItemCloseAfterPrinting.getSelection());
			}
		});

		menuItemAlwaysOnTop = new MenuItem(viewSubmenu, SWT.CHECK);
		menuItemAlwaysOnTop.setText(Messages.getString("PrintClientGUI.6"));
		menuItemAlwaysOnTop.setSelection(isAlwaysOnTop());
		menuItemAlwaysOnTop.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event e) {
				setAlwaysOnTop(menuItemAlwaysOnTop.getSelection());
			}
		});

		MenuItem helpItem = new MenuItem(bar, SWT.CASCADE);
		helpItem.setText(Messages.getString("PrintClientGUI.7"));

		Menu helpSubmenu = new Menu(shell, SWT.DROP_DOWN);
		helpItem.setMenu(helpSubmenu);

		MenuItem menuItemOnlineHelp = new MenuItem(helpSubmenu, SWT.PUSH);
		menuItemOnlineHelp.setText(Messages.getString("PrintClientGUI.8"));
		menuItemOnlineHelp.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event e) {
				Program.launch(getOnlineHelpURL());
			}
		});

		Label label = new Label(shell, SWT.LEFT);
		label.setText(Messages.getString("PrintClientGUI.9"));
		queue = new Text(shell, SWT.BORDER | SWT.READ_ONLY | SWT.LEFT);
		queue.setLayoutData(gd);
		// Text set through setQueue fires this listener, so dropping a new queue re-evaluates
		// whether print, preview and send may be enabled.
		queue.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent e) {
				enableButtons(true);
			}
		});

		label = new Label(shell, SWT.LEFT);
		label.setText(Messages.getString("PrintClientGUI.10"));
		printstyles = new Combo(shell, SWT.BORDER | SWT.READ_ONLY | SWT.LEFT);
		printstyles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		printstyles.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				selectPrintStyle();
				enableButtons(true);
			}
		});

		label = new Label(shell, SWT.LEFT);
		label.setText(Messages.getString("PrintClientGUI.11"));
		printers = new Combo(shell, SWT.BORDER | SWT.READ_ONLY | SWT.LEFT);
		printers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		printers.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				selectPrinter();
				enableButtons(true);
			}
		});

		Composite copiesComposite = new Composite(shell, SWT.RIGHT);
		GridData copiesCompGS = new GridData(GridData.END, SWT.BEGINNING, false, false, 2, 1);
		RowLayout copiesCompositeRow = new RowLayout();
		copiesCompositeRow.type = SWT.HORIZONTAL;
		copiesCompositeRow.center = true;
		copiesCompositeRow.marginRight = 0;
		copiesComposite.setLayout(copiesCompositeRow);
		copiesComposite.setLayoutData(copiesCompGS);

		label = new Label(copiesComposite, SWT.NONE);
		label.setText(Messages.getString("PrintClientGUI.12"));
		copies = new Spinner(copiesComposite, SWT.BORDER);
		// Copies range from 1 to 100, start at 1 and step by 10 with page up or down. The model
		// only learns the count when the user changes the spinner, so printerModel must be set by
		// then.
		copies.setMinimum(1);
		copies.setMaximum(100);
		copies.setSelection(1);
		copies.setIncrement(1);
		copies.setPageIncrement(10);
		copies.pack();
		copies.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				printerModel.setCount(copies.getSelection());
			}
		});

		Composite buttons = new Composite(shell, SWT.RIGHT);
		RowLayout buttonsRow = new RowLayout();
		buttonsRow.marginRight = 0;
		buttonsRow.wrap = false;
		buttons.setLayout(buttonsRow);
		GridData rightGd = new GridData(GridData.END, GridData.CENTER, false, false,2, 1);
		buttons.setLayoutData(rightGd);
		// One RowData gives all four action buttons the same fixed 85 by 23 pixel size.
		RowData buttonLayoutData = new RowData(85, 23);

		preview = new Button(buttons, SWT.PUSH);
		preview.setText(Messages.getString("PrintClientGUI.13"));
		preview.setLayoutData(buttonLayoutData);
		preview.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				preview();
			}
		});

		print = new Button(buttons, SWT.PUSH);
		print.setText(Messages.getString("PrintClientGUI.14"));
		print.setLayoutData(buttonLayoutData);
		print.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// print() is queued to run later on the UI thread rather than inside this
				// selection handler. It blocks the dialog there and starts its own worker thread.
				display.asyncExec(new Thread() {
					@Override
					public void run() { print();}
				});
			}
		});

		cancel = new Button(buttons, SWT.PUSH);
		cancel.setText(Messages.getString("PrintClientGUI.15"));
		cancel.setLayoutData(buttonLayoutData);
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				// Closing first fires the shell listener added in show(), which saves the
				// preferences, before the JVM exits.
				shell.close();
				System.exit(0);
			}
		});

		ExpandBar emailBar = new ExpandBar(shell, SWT.NONE);

		gridDataEMailBar = new GridData();
		gridDataEMailBar.verticalAlignment = SWT.FILL;
		gridDataEMailBar.horizontalAlignment = SWT.FILL;
		gridDataEMailBar.grabExcessHorizontalSpace = true;
		gridDataEMailBar.horizontalSpan = 2;

		emailBar.setLayoutData(gridDataEMailBar);

		// re-layouts the shell after the e-mail options were expanded or collapsed
		class AsyncPack implements Runnable {
			@Override
			public void run() { shell.pack();}
		};
		emailBar.addExpandListener(new ExpandListener() {
			@Override public void itemExpanded(ExpandEvent e) {
				// The pack is queued so that it runs after the ExpandBar has finished changing the
				// item's state.
				display.asyncExec(new AsyncPack());
			}
			@Override public void itemCollapsed(ExpandEvent event) {
				display.asyncExec(new AsyncPack());
			}
		});

		Composite composite = new Composite(emailBar, SWT.NONE);
		composite.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);

		label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString("PrintClientGUI.16"));
		emailTo = new Text(composite,SWT.BORDER | SWT.LEFT);
		emailTo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		emailTo.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent e) {
				// The listener does nothing until a mail model is set, because setting text in
				// initialize would otherwise reach a null smtpModel.
				if (smtpModel!=null) {
				    smtpModel.setTo(emailTo.getText());
				    enableButtons(true);
				}
 			}
		});

		if (!hideEmailFromField){
  		    label = new Label(composite, SWT.LEFT);
		    label.setText(Messages.getString("PrintClientGUI.17"));
		    emailFrom = new Text(composite,SWT.BORDER | SWT.LEFT);
		    emailFrom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		    emailFrom.addModifyListener(new ModifyListener() {
			    @Override public void modifyText(ModifyEvent e) {
				    if (smtpModel!=null) {
				       smtpModel.setFrom(emailFrom.getText());
				       enableButtons(true);
				    }
			    }
		     });
        }

		emailXMLCheck = new Button(composite, SWT.CHECK);
		emailXMLCheck.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		emailXMLCheck.setText(Messages.getString("PrintClientGUI.18"));
		emailXMLCheck.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
 				if (smtpModel!=null) {
 					smtpModel.setAttachXML(emailXMLCheck.getSelection());
				}
			}
		});

		Composite mailbuttons = new Composite(composite, SWT.NONE);
		RowLayout mailbuttonsRowLayout = new RowLayout();
		mailbuttonsRowLayout.marginRight = 0;
		mailbuttonsRowLayout.marginTop = 0;
		mailbuttonsRowLayout.wrap = false;
		mailbuttons.setLayout(mailbuttonsRowLayout);
		GridData mailRightGd = new GridData(GridData.END, GridData.CENTER, false, false,2, 1);
		mailbuttons.setLayoutData(mailRightGd);

		send = new Button(mailbuttons, SWT.PUSH);
		send.setText(Messages.getString("PrintClientGUI.19"));
		send.setLayoutData(buttonLayoutData);
		send.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				display.asyncExec(new Thread() {
					@Override
					public void run() { sendMail();}
				});
			}
		});

		emailOptionsExpandItem = new ExpandItem(emailBar, SWT.NONE, 0);
		emailOptionsExpandItem.setText(Messages.getString("PrintClientGUI.20"));
		// The item's height is taken from the composite's preferred size at this point, so it
		// reflects whether the sender field was created.
		emailOptionsExpandItem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		emailOptionsExpandItem.setControl(composite);
		emailOptionsExpandItem.setExpanded(true);

		companyLabel = new CLabel(shell, SWT.CENTER);
		GridData imageLabelGridData = new GridData(416,48);
		imageLabelGridData.horizontalSpan = 2;
		companyLabel.setLayoutData(imageLabelGridData);
		companyLogo = new Image(display,PrintClientConfiguration.getInstance().getProgramPath()+File.separator+"icons"+File.separator+"firmenlogo.png");
		companyLogoLight = new Image(display,PrintClientConfiguration.getInstance().getProgramPath()+File.separator+"icons"+File.separator+"firmenlogo2.png");
		companyLabel.setBackground(companyLogo);

		// The bold font keeps the face and height of the label's default font, taken from its
		// first FontData.
		FontData fontData = companyLabel.getFont().getFontData()[0];
		Font font = new Font(display, new FontData(fontData.getName(),
				fontData.getHeight(), SWT.BOLD));
		companyLabel.setFont(font);
		companyLabel.setForeground(display.getSystemColor(SWT.COLOR_DARK_GREEN));
		// At this point iNewsPrintServerModel is still null, so print, preview and send start
		// disabled and smtpModel is not read.
		enableButtons(true);
	}

	/**
	 * Blocks the calling thread in the SWT event loop until the shell is disposed, for example by
	 * Cancel or by closing after a successful print or mail. A later call while the loop is
	 * running only restores a minimized window.
	 */
	public void show() {
		if (!isOpen) {
			isOpen=true;
			final PrintClientGUI gui=this;
			shell.addShellListener(new ShellAdapter() {
				@Override public void shellClosed(ShellEvent e) {PrintClientGuiPreferences.savePreferences(gui);}
			});
			shell.pack();
			shell.open();
			while(!shell.isDisposed()) {
				if(!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		else {
			if (shell.getMinimized()) shell.setMinimized(false);
		}
	}

	/**
	 * Runs on the UI thread whatever thread calls it. A null or empty message shows the plain logo
	 * with no text. Any other text is drawn over the lighter logo so it stays readable.
	 */
	public void setMessage(final String message) {
		display.asyncExec(new Thread() {
			@Override
			public void run() {
				if (message==null || message.length()==0) {
					companyLabel.setBackground(companyLogo);
					companyLabel.setText("");
				}
				else {
					companyLabel.setBackground(companyLogoLight);
					companyLabel.setText(message);
				}
			}
		});
	}

	/**
	 * Logs first, then shows an error box asynchronously. With allMessages, e must not be null,
	 * and the text gathers e's message and each cause's message in turn. It stops at the first
	 * cause that is null or has a null message. Example: "Failed", e "A" caused by "B" gives
	 * "Failed\nA\nB\n".
	 */
	public void setExceptionMessage(String message, Throwable e,boolean allMessages) {
		logger.error(message,e);
		Throwable throwable= e;
		if (allMessages) {
		    if (message==null) message="";
		    else message+="\n";
		    do {
		    	message+=throwable.getMessage()+"\n";
		    } while ((throwable = throwable.getCause())!=null && throwable.getMessage()!= null);
		}
		// The Runnable can only capture effectively final locals, and message was reassigned
		// above, so its final value is copied here.
		String _message=message;
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				messageBox.setText(Messages.getString("PrintClientGUI.27"));
				if (allMessages) {
				   messageBox.setMessage(_message);
				}
				else {
				   // Without allMessages, only the top-level message is shown. Example: "Failed"
				   // and e "A" give "Failed\nA". A null message and a null e give an empty box
				   // text.
				   messageBox.setMessage((_message!=null?_message+"\n":"")+(e!=null && e.getMessage()!=null?e.getMessage():""));
				}
				messageBox.open();
			}
		});
	}

	public void setExceptionMessage(String message,Throwable e) {
		setExceptionMessage(message, e,false);
	}

	public void setExceptionMessage(Throwable e) {
		setExceptionMessage(null, e);
	}

	/**
	 * Formats the queue line, for example system "SYS", queue "Q1" and three stories as "[SYS]Q1
	 * (3 Stories selected)". When both system and queue are null, the field is emptied.
	 */
	void setQueue(final Object system, final Object q, final String[] stories) {
		display.asyncExec(new Thread() {
			@Override
			public void run() {
				String text;
				if (system == null && q == null) {
					text = "";
				} else {
					text = "[" + (system != null ? system.toString() : "") + "]" + (q != null ? q.toString() : "");
					if (stories != null) {
						text += " (" + stories.length + " Stories selected)";
					}
				}
				queue.setText(text);
			}
		});
	}

	void setAvailablePrintStyles(List<PrintStyle> newAvailablePrintstyles) {
		display.asyncExec(new Thread() {
			@Override
			public void run() {
				PrintStyle selected = null;
				// The old selection must be read from the old list before the field is replaced,
				// because the combo index refers to that list.
				if (availablePrintstyles != null && printstyles.getSelectionIndex() >= 0) {
					selected = availablePrintstyles.get(printstyles.getSelectionIndex());
				}
				availablePrintstyles = newAvailablePrintstyles;
				printstyles.removeAll();
				int newIndex=-1,i=0;
				if (newAvailablePrintstyles!=null) {
    				if (selected==null) {
    					 // When nothing was selected in the combo, the style already held by the
    					 // print server model is kept if the new list contains it.
    					 selected = iNewsPrintServerModel.getPrintStyle();
    				}
    				for (PrintStyle p : newAvailablePrintstyles) {
    					 printstyles.add(p.getName());
    					 // Styles are matched by ID, not by object. Example: old list [A, B] with
    					 // B selected and new list [C, B'] with B' having B's ID gives newIndex 1.
    					 if (selected!=null && p.getID().equals(selected.getID())) {
    						 newIndex=i;
    					 }
    					 i++;
    				}
				}
				if (newIndex!=-1) {
					  printstyles.select(newIndex);
					  selectPrintStyle();
				}
				else if (printstyles.getItemCount() > 0) {
					printstyles.select(0);
					selectPrintStyle();
				}
			}
		});
	}

	/**
	 * availablePrinters must not be null. Printers are matched by name to keep the earlier choice,
	 * and otherwise the first is taken. selectPrinter always runs, so an empty list sets the
	 * model's printer to null.
	 */
	void setAvailablePrinters(List<String> availablePrinters) {
		display.asyncExec(new Thread() {
			@Override
			public void run() {
				String selectedPrinter = null;
				if (printers.getSelectionIndex() != -1) {
					selectedPrinter = printers.getItem(printers.getSelectionIndex());
				}
				printers.removeAll();
				int i = 0,newIndex=-1;
				for (String p : availablePrinters) {
					 printers.add(p);
					 if (selectedPrinter != null && selectedPrinter.equals(p)) {
						newIndex = i;
					 }
					 i++;
				}
				if (newIndex!=-1) printers.select(newIndex);
				else if (printers.getItemCount() > 0) {
					printers.select(0);
				}
				selectPrinter();
			}
		});
	}

	/**
	 * Called only on the UI thread because it touches the buttons directly. Print and preview need
	 * a non-empty system name and queue. Send also needs valid, non-empty from and to addresses,
	 * so smtpModel must be set whenever the server model has both.
	 */
	private void enableButtons(boolean enable) {
		if (enable) {
	        if (!dialogBlocked) {
		        boolean enablePrintPreview = iNewsPrintServerModel != null && iNewsPrintServerModel.getSystemName() != null && !iNewsPrintServerModel.getSystemName().equals("") && iNewsPrintServerModel.getQueue() != null && !iNewsPrintServerModel.getQueue().equals("");
		        print.setEnabled(enablePrintPreview);
		        preview.setEnabled(enablePrintPreview);
		        emailXMLCheck.setEnabled(true);
		        boolean enableSendMail = enablePrintPreview && smtpModel.getFrom()!= null && !smtpModel.getFrom().equals("") && smtpModel.getTo()!= null && !smtpModel.getTo().equals("") && smtpModel.isValidAddress(smtpModel.getTo()) && smtpModel.isValidAddress(smtpModel.getFrom());
		        send.setEnabled(enableSendMail);
	        }
		} else {
			print.setEnabled(false);
			preview.setEnabled(false);
			send.setEnabled(false);
			emailXMLCheck.setEnabled(false);
		}
	}

	 boolean isDialogBlocked() {
		return dialogBlocked;
	}

	protected void setDialogBlocked(final boolean dialogBlocked) {
		// Skipping unchanged values avoids queuing redundant widget updates, because the flag is
		// set at once but the widgets follow later on the UI thread.
		if(this.dialogBlocked != dialogBlocked) {
			this.dialogBlocked= dialogBlocked;
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if(dialogBlocked) {
						enableButtons(false);
						printstyles.setEnabled(false);
						printers.setEnabled(false);
						emailTo.setEnabled(false);
						if (emailFrom!=null) emailFrom.setEnabled(false);
						copies.setEnabled(false);
					} else {
  					    enableButtons(true);
					    printstyles.setEnabled(true);
						printers.setEnabled(true);
						emailTo.setEnabled(true);
						if (emailFrom!=null) emailFrom.setEnabled(true);
						copies.setEnabled(true);
					}
				}
			});
		}
	}

	/**
	 * Does nothing unless hideWhilePrinting is set. syncExec makes a worker thread wait until the
	 * window has actually been minimized or restored, and on the UI thread it runs the change
	 * directly.
	 */
	private void minimizeDialog(boolean minimize) {
		if (isHideWhilePrinting()) {
		   if (minimize) {
			  display.syncExec(new Thread() {
				@Override
				public void run() { shell.setMinimized(true);}
			  });
		   }
		   else {
			  display.syncExec(new Thread() {
				@Override
				public void run() { shell.setMinimized(false);}
			  });
		   }
		}
	}

	/**
	 * Runs on the UI thread, blocks the dialog and does the server request on a separate thread.
	 * Only the first attachment of the response is opened. An empty response shows an error box
	 * without a throwable.
	 */
	private void preview() {
		setDialogBlocked(true);
		minimizeDialog(true);
		setMessage(Messages.getString("PrintClientGUI.42"));
		final Thread preview = new Thread() {
			@Override
			public void run() {
				try {
					PrintClientGUI.this.iNewsPrintServerModel.setRequestType(RequestType.PDF);
					Response r = PrintClientGUI.this.iNewsPrintServerModel.sendRequest();
					if (r.getAttachment().length > 0) {
						setMessage(Messages.getString("PrintClientGUI.43"));
						PrintClientGUI.this.viewerModel.view(r.getAttachment()[0]);
					} else {
						setExceptionMessage(Messages.getString("PrintClientGUI.44"), null);
					}
				} catch (PrintServerException e) {
					// The window is restored before the error box so the box is not hidden behind
					// a minimized dialog.
					minimizeDialog(false);
					setExceptionMessage(Messages.getString("PrintClientGUI.46"), e);
				} catch (PrintClientException e) {
					minimizeDialog(false);
					setExceptionMessage(Messages.getString("PrintClientGUI.46"), e);
				} finally {
					// Preview never closes the dialog: it always unblocks the controls, clears the
					// message and restores the window, whether or not the request worked.
					setDialogBlocked(false);
					setMessage(null);
					minimizeDialog(false);
				}
			}
		};
		preview.start();
	}

	private void print() {
		setDialogBlocked(true);
		minimizeDialog(true);
		setMessage(Messages.getString("PrintClientGUI.42"));
		new Thread() {
			@Override
			public void run() {
				// Set for an empty response as well as for the two exception types, so any of
				// these keeps the dialog open instead of closing it.
				boolean exceptionOccured=false;
				try {

					PrintClientGUI.this.iNewsPrintServerModel.setRequestType(RequestType.PDF);
					Response r = PrintClientGUI.this.iNewsPrintServerModel.sendRequest();
					if (r.getAttachment().length > 0) {
						setMessage(Messages.getString("PrintClientGUI.48"));
						PrintClientGUI.this.printerModel.print(r.getAttachment()[0]);
					} else {
						exceptionOccured=true;
						setExceptionMessage(Messages.getString("PrintClientGUI.44"), null);
					}
				} catch (PrintServerException e) {
					exceptionOccured=true;
					minimizeDialog(false);
					setExceptionMessage(Messages.getString("PrintClientGUI.46"), e);
				} catch (PrintClientException e) {
					exceptionOccured=true;
					minimizeDialog(false);
					setExceptionMessage(Messages.getString("PrintClientGUI.46"), e);
				} finally {
					setMessage(null);
					// The choice between closing and unblocking depends on closeAfterPrinting.
					// Closing saves the settings and disposes the shell, which ends the event loop in show().
					if (!exceptionOccured && closeAfterPrinting){
						display.asyncExec(new Thread() {
							@Override public void run() {shell.close();}
						});
				    }
					else {
						setDialogBlocked(false);
						minimizeDialog(false);
					}
				}
			}
		}.start();
	}

	/**
	 * Works like print(), but requests a PDF with the NSML/XML data when XML attachment is
	 * checked, and hands the whole response to the mail model.
	 */
	private void sendMail() {
		setDialogBlocked(true);
		minimizeDialog(true);
		setMessage(Messages.getString("PrintClientGUI.52"));
		new Thread() {
			@Override
			public void run() {
				boolean exceptionOccured=false;
				try {
					if (smtpModel.isAttachXML()) iNewsPrintServerModel.setRequestType(RequestType.PDF_NSMLXML);
					else                         iNewsPrintServerModel.setRequestType(RequestType.PDF);
					Response r = iNewsPrintServerModel.sendRequest();
					if (r.getAttachment().length > 0) {
						setMessage(Messages.getString("PrintClientGUI.52"));
						smtpModel.send(r);
					} else {
						exceptionOccured=true;
						setExceptionMessage(Messages.getString("PrintClientGUI.44"), null);
					}
				} catch (PrintServerException e) {
					exceptionOccured=true;
					// Unlike in print(), the window is not restored before the error box here;
					// that happens only in the finally block.
					setExceptionMessage(Messages.getString("PrintClientGUI.46"), e);
				} catch (PrintClientException e) {
					exceptionOccured=true;
					setExceptionMessage(Messages.getString("PrintClientGUI.46"), e);
				} finally {
					setMessage(null);
					if (!exceptionOccured && closeAfterPrinting) {
						display.asyncExec(new Thread() {
							@Override public void run() {shell.close();}
						});
					}
					else {
						setDialogBlocked(false);
						minimizeDialog(false);
					}
				}
			}
		}.start();
	}

	/**
	 * Relies on the combo entries being in the same order as availablePrintstyles, which
	 * setAvailablePrintStyles guarantees by filling both from one list.
	 */
	void selectPrintStyle() {
		int index = printstyles.getSelectionIndex();
		if (index==-1) iNewsPrintServerModel.setPrintStyle(null);
		else           iNewsPrintServerModel.setPrintStyle(availablePrintstyles.get(index));
	}

	void selectPrinter() {
		int index = printers.getSelectionIndex();
		if (index==-1) printerModel.setSelectedPrinter(null);
		else           printerModel.setSelectedPrinter(printers.getItem(index));
	}

	INewsPrintServerModel getiNewsPrintServerModel() {
		return iNewsPrintServerModel;
	}

	/**
	 * The drop listener gets the same model, so later drops update what this dialog prints. The
	 * queue line is then refreshed from the model's current system, queue and stories.
	 */
	public void setiNewsPrintServerModel(INewsPrintServerModel iNewsPrintServerModel) {
		this.iNewsPrintServerModel = iNewsPrintServerModel;
		iNewsDropTargetListener.setiNewsPrintServerModel(this.iNewsPrintServerModel);
	    setQueue(iNewsPrintServerModel.getSystemName(), iNewsPrintServerModel.getQueue(),iNewsPrintServerModel.getStories());
	}

	public ViewerModel getViewerModel() {
		return viewerModel;
	}

	public void setViewerModel(ViewerModel viewerModel) {
		this.viewerModel = viewerModel;
	}

	public PrinterModel getPrinterModel() {
		return printerModel;
	}

	public void setPrinterModel(PrinterModel printerModel) {
		this.printerModel = printerModel;
		// Fills the printer combo from the model. The queued update then pushes the chosen printer
		// back into the model.
		setAvailablePrinters(this.printerModel.getAvailablePrinters());
	}

 	public SMTPModel getSmtpModel() {
		return smtpModel;
	}

	public void setSmtpModel(SMTPModel smtpModel) {
		// A missing SMTP host gives the e-mail bar a zero height hint. This takes effect at the
		// next layout, such as the pack in show().
		if (smtpModel.getClient().getHost()==null || "".equals(smtpModel.getClient().getHost())) {
			gridDataEMailBar.heightHint=0;
		}
		// The model is assigned before the text fields are set, because setting their text fires
		// the modify listeners, which write the values back into this model and re-check the
		// buttons.
		this.smtpModel= smtpModel;
		String value= this.smtpModel.getFrom();
		if (emailFrom!=null) {
		    emailFrom.setText(value!=null?value:"");
		}
		value=this.smtpModel.getTo();
		if (emailTo!=null) {
		    emailTo.setText(value!=null?value:"");
		}
		boolean attach= this.smtpModel.isAttachXML();
		if (emailXMLCheck!=null) emailXMLCheck.setSelection(attach);
	}

	public boolean isDisposeAfterPrintSuccess() {
		return disposeAfterPrintSuccess;
	}

	public void setDisposeAfterPrintSuccess(boolean disposeAfterPrintSuccess) {
		this.disposeAfterPrintSuccess=disposeAfterPrintSuccess;
	}

	public void setHideEmailFromField(boolean hideEmailFromField) {
		this.hideEmailFromField= hideEmailFromField;
    }

	public boolean isHideWhilePrinting() {
		return hideWhilePrinting;
	}

	public void setHideWhilePrinting(boolean hideWhilePrinting) {
		this.hideWhilePrinting= hideWhilePrinting;
		// The menu item must already exist, so this is only usable after initialize.
		menuItemHideWhilePrinting.setSelection(this.hideWhilePrinting);
	}

	public boolean isCloseAfterPrinting() {
		return closeAfterPrinting;
	}

	public void setCloseAfterPrinting(boolean closeAfterPrinting) {
		this.closeAfterPrinting=closeAfterPrinting;
		menuItemCloseAfterPrinting.setSelection(this.closeAfterPrinting);
	}

	public boolean isAlwaysOnTop(){
		return alwaysOnTop;
	}

	/**
	 * ON_TOP is fixed when initialize creates the shell, so this only records the new value and
	 * shows an information box; the running window keeps its style. Before the Display exists,
	 * only the field changes.
	 */
	public void setAlwaysOnTop(boolean alwaysOnTop) {
		if (this.alwaysOnTop!=alwaysOnTop) {
			this.alwaysOnTop = alwaysOnTop;
			if (display != null) {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
						messageBox.setText(Messages.getString("PrintClientGUI.52"));
						messageBox.setMessage(Messages.getString("PrintClientGUI.58"));
						messageBox.open();
					}
				});
			}
		}
	}

	public Display getDisplay() {
		return display;
	}

	public void setDisplay(Display display) {
		this.display=display;
	}

	/**
	 * Without a configured address, the help link comes from the localized messages.
	 */
	public String getOnlineHelpURL() {
		if (onlineHelpURL==null) {
			return Messages.getString("PrintClientGUI.59");
		}
		else {
			return onlineHelpURL;
		}
	}

	public void setOnlineHelpURL(String onlineHelpURL) {
		this.onlineHelpURL= onlineHelpURL;
	}

}
