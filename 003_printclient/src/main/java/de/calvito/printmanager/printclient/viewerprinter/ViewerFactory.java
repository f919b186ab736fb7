package de.calvito.printmanager.printclient.viewerprinter;

import de.calvito.printmanager.printclient.FileType;
import de.calvito.printmanager.printclient.PrintClientException;

import org.eclipse.swt.program.Program;

/**
 * Gives the viewer for a file type: the desktop's program for its extension.
 */
public class ViewerFactory {

	public ViewerProgram getViewer(FileType type) throws PrintClientException {
		Program program = Program.findProgram("." + type.name().toLowerCase());
		if (program == null) {
			throw new PrintClientException("No program to view type " + type);
		}
		return new ViewerProgram(program);
	}
}
