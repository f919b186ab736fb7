package de.calvito.printmanager.printclient.viewerprinter;

import de.calvito.printmanager.printclient.FileType;
import de.calvito.printmanager.printclient.PrintClientException;

import javax.print.DocFlavor;

/**
 * Gives the program that prints a file type on the system's printers (javax.print).
 */
public class PrinterFactory {

	public PrinterProgram getPrinter(FileType type) throws PrintClientException {
		if (type != FileType.PDF) {
			throw new PrintClientException("No printer program for type " + type);
		}
		return new PrinterProgram(DocFlavor.INPUT_STREAM.PDF);
	}
}
