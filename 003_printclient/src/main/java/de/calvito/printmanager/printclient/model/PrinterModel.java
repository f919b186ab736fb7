/*
 * Keeps the printer choice and copy count for printing response attachments, and reports changes
 * to both as bound properties. getAvailablePrinters lists printer names from the Java print
 * service lookup. print hands an attachment, the selected printer name and the count to the
 * printer program that the factory returns for the attachment's type. setPrinterFactory has to be
 * called before print, since the constructor sets no factory.
 */
package de.calvito.printmanager.printclient.model;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.ResponseAttachment;
import de.calvito.printmanager.printclient.viewerprinter.PrinterFactory;
import de.calvito.printmanager.printclient.viewerprinter.PrinterProgram;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrinterModel {
	public static enum BoundedProperties {
		selectedPrinter,
		count;
	}
	
	/**
	 * One copy unless setCount changes it.
	 */
	private int count = 1;
	private String selectedPrinter;
	private PropertyChangeSupport pcs;
	private PrinterFactory printerFactory;


	public PrinterModel() {
		pcs = new PropertyChangeSupport(this);
	}
	
	
	/**
	 * @return Liste mit allen verfügbaren Druckern.
	 */
	public List<String> getAvailablePrinters() {
		List<String> printers = new ArrayList<String>();
		PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
		// The default printer, if there is one, always comes first in the list.
		if (defaultPrintService != null)
			printers.add(defaultPrintService.getName());
		

		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		// The other services are added in reverse lookup order, skipping the default by name: with
		// services A, B, C and default B the list is B, C, A.
		for (int i=printServices.length-1;i>=0;i--) {
			// When no default service exists the name check is skipped and every service is added.
			if(defaultPrintService == null || !(printServices[i].getName()).equals(defaultPrintService.getName()))
				printers.add(printServices[i].getName());
		}
		return printers;
	}

	/**
	 * Sendet die Response an den Drucker.
	 * @param responseAttachment
	 * @throws PrintClientException
	 */
	public void print(ResponseAttachment responseAttachment) throws PrintClientException {
		// The program is chosen by attachment type, so different types may print through different
		// programs.
		PrinterProgram p = printerFactory.getPrinter(responseAttachment.getType());
		p.print(selectedPrinter, responseAttachment, count);
	}


	public int getCount() {
		return count;
	}


	public void setCount(int count) {
		if(this.count != count) {
			int oldCount = this.count;
			this.count = count;
			this.pcs.firePropertyChange(BoundedProperties.count.toString(), oldCount, count);
		}
	}


	public void setSelectedPrinter(String selectedPrinter) {
		String old;
		if(this.selectedPrinter == null || !this.selectedPrinter.equals(selectedPrinter)) {
			old = this.selectedPrinter;
			this.selectedPrinter = selectedPrinter;
			this.pcs.firePropertyChange(BoundedProperties.selectedPrinter.toString(), old, selectedPrinter);
		}
	}


	public String getSelectedPrinter() {
		return selectedPrinter;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		this.pcs.addPropertyChangeListener(propertyChangeListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		this.pcs.removePropertyChangeListener(propertyChangeListener);
	}


	public void setPrinterFactory(PrinterFactory printerFactory) {
		this.printerFactory = printerFactory;
	}


	public PrinterFactory getPrinterFactory() {
		return printerFactory;
	}
}
