/*
 * Finds a print service, either the default one or the one whose name equals the given name, and
 * sends it the attachment's bytes in the DocFlavor this program was made with. The job carries the
 * copy count and the attachment's name as the job name. A missing service or a PrintException
 * becomes a PrintClientException.
 */
package de.calvito.printmanager.printclient.viewerprinter;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.ResponseAttachment;

import java.io.ByteArrayInputStream;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;

/**
 * Prints an attachment on a named print service, or on the default one when no name is given.
 */
public class PrinterProgram {
	private DocFlavor flavor;

	PrinterProgram(DocFlavor flavor) {
		this.flavor = flavor;
	}

	public void print(String printer, ResponseAttachment attachment, int copies) throws PrintClientException {
		PrintService service = null;
		if (printer == null) {
			// This can be null when the system has no default printer. The check below then
			// reports "No such printer: null".
			service = PrintServiceLookup.lookupDefaultPrintService();
		} else {
			// Every service is checked without stopping early, so if several services share the
			// name, the last one found is used.
			for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
				if (s.getName().equals(printer)) {
					service = s;
				}
			}
		}
		if (service == null) {
			throw new PrintClientException("No such printer: " + printer);
		}
		PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		// Copies rejects values below 1 with an IllegalArgumentException, so copies must be at
		// least 1.
		attributes.add(new Copies(copies));
		attributes.add(new JobName(attachment.getName(), null));
		try {
			// The bytes are streamed in the flavor the factory chose, for example the PDF
			// input-stream flavor.
			service.createPrintJob().print(new SimpleDoc(new ByteArrayInputStream(attachment.getContent()), flavor, null), attributes);
		} catch (PrintException e) {
			throw new PrintClientException("Printing on " + service.getName() + " failed: " + e.getMessage(), e);
		}
	}
}
