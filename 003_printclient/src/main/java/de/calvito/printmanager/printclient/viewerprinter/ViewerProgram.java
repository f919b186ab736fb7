/*
 * Writes an attachment under its own name into a new temporary folder and opens that file with the
 * desktop program this viewer holds. Both the file and the folder are marked for deletion at JVM
 * exit. A failed write or launch becomes a PrintClientException.
 */
package de.calvito.printmanager.printclient.viewerprinter;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.ResponseAttachment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.swt.program.Program;

/**
 * Writes an attachment to a temporary file of its name and opens it with a desktop program.
 */
public class ViewerProgram {
	private Program program;

	ViewerProgram(Program program) {
		this.program = program;
	}

	public void view(ResponseAttachment attachment) throws PrintClientException {
		try {
			// A new folder for each view keeps the attachment's own file name, so two views of
			// "job.pdf" do not overwrite each other.
			File file = new File(Files.createTempDirectory("printclient").toFile(), attachment.getName());
			Files.write(file.toPath(), attachment.getContent());
			// Files marked with deleteOnExit are deleted in reverse order of marking, so the file
			// goes before its folder, and the folder is then empty and can be deleted.
			file.deleteOnExit();
			file.getParentFile().deleteOnExit();
			// execute returns false when the program could not be started; this is reported with
			// the program's name and the file's path.
			if (!program.execute(file.getPath())) {
				throw new PrintClientException("Could not start " + program.getName() + " for " + file);
			}
		} catch (IOException e) {
			throw new PrintClientException("Could not write " + attachment.getName(), e);
		}
	}
}
