/*
 * Opens a PDF attachment through ViewerModel and finds the MuPDF process the desktop starts for
 * it. The file that process was given must hold exactly the attachment's bytes, and an NSML
 * attachment must be refused because no program views that type.
 */
package de.calvito.printmanager.printclient.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calvito.printmanager.printclient.FileType;
import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.ResponseAttachment;
import de.calvito.printmanager.printclient.viewerprinter.ViewerFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * Needs a display and MuPDF as the desktop's PDF viewer, as .ci/run installs them.
 */
class ViewerModelTest {

	@Test
	void opensPdfInDesktopViewerAndRefusesTypeWithoutProgram() throws Exception {
		Display display = new Display();
		try {
			ViewerModel model = new ViewerModel();
			model.setViewerFactory(new ViewerFactory());
			String name = "preview" + System.nanoTime() + ".pdf";
			byte[] pdf = Files.readAllBytes(Paths.get("/usr/share/cups/data/default-testpage.pdf"));
			model.view(new ResponseAttachment(name, FileType.PDF, pdf));

			Optional<ProcessHandle> viewer = Optional.empty();
			// Searches all processes for up to 50 × 200 ms = 10 s. The nanoTime in the name keeps
			// a viewer left from an earlier run from matching.
			for (int i = 0; i < 50 && viewer.isEmpty(); i++) {
				Thread.sleep(200);
				viewer = ProcessHandle.allProcesses()
						.filter(p -> p.info().commandLine().map(c -> c.contains("mupdf") && c.contains(name)).orElse(false))
						.findFirst();
			}
			assertTrue(viewer.isPresent(), "no viewer for " + name);
			// The file path is the viewer's last argument. The viewer is destroyed before the
			// assertions, so a failing assertion doesn't leave it open.
			String file = viewer.get().info().arguments().get()[viewer.get().info().arguments().get().length - 1];
			viewer.get().destroy();
			assertTrue(file.endsWith("/" + name), file);
			assertArrayEquals(pdf, Files.readAllBytes(Paths.get(file)));

			// The message must match exactly, including the type name.
			PrintClientException e = assertThrows(PrintClientException.class,
					() -> model.view(new ResponseAttachment("job.nsml", FileType.NSML, new byte[1])));
			assertEquals("No program to view type NSML", e.getMessage());
		} finally {
			display.dispose();
		}
	}
}
