/*
 * Tests LocalDBAccessor, which reads a local queue below a root folder (the /localdb resource)
 * into one UTF-8 NSML document, and checks that LocalPrintServer stops at the licence check. The
 * xml helper writes each result to a temporary out.xml and reads it back as a string. The last
 * test sets the shared HomeConfiguration singleton, so it changes the home for whatever runs after
 * it in the same JVM.
 */
package calvito.printmanager.server.localprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calvito.printmanager.server.configuration.HomeConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPrintServerTest {
	@TempDir
	Path tmp;

	/**
	 * Turns a classpath resource into a File, so the resource must lie in a folder on disk and not
	 * inside a jar.
	 */
	static File resource(String name) throws Exception {
		return new File(LocalPrintServerTest.class.getResource(name).toURI());
	}

	/**
	 * The story ids are passed on as given; as the first test shows, a null array gives every
	 * story of the queue NCS.SHOW.
	 */
	String xml(String... storyids) throws Exception {
		File out = tmp.resolve("out.xml").toFile();
		new LocalDBAccessor().getXMLFile(resource("/localdb"), "NCS.SHOW", out, storyids);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void turnsLocalQueueIntoXmlDocument() throws Exception {
		// The cast passes null as the varargs array itself, instead of a one-element array that
		// holds null.
		String all = xml((String[]) null);
		assertTrue(all.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<NSMLRoot><nsml"), all);
		assertTrue(all.endsWith("</nsml></NSMLRoot>"), all);
		// Stories appear in the queue's order: the first story comes before the second.
		assertTrue(all.indexOf("First local story.") < all.indexOf("Second local story."), all);
		assertFalse(all.contains("<story>"), all);

		// Giving a single story id keeps only that story in the document.
		String chosen = xml("0a1b2c3d:0004a5b6:5f5e2002");
		assertTrue(chosen.contains("Second local story."), chosen);
		assertFalse(chosen.contains("First local story."), chosen);
	}

	@Test
	void storyThatIsNoNsmlIsLeftOut() throws Exception {
		// Copies the queue's folder (NCS.SHOW lies in NCS.FLD/SHOW.QUE below the root) into the
		// temporary folder, so one story can be overwritten without touching the test resources.
		Path queue = tmp.resolve("db/NCS.FLD/SHOW.QUE");
		Files.createDirectories(queue);
		for (File f : resource("/localdb/NCS.FLD/SHOW.QUE").listFiles()) {
			Files.copy(f.toPath(), queue.resolve(f.getName()));
		}
		// a story file cut off after its first tag
		Files.write(queue.resolve("00000001"), "<nsml".getBytes(StandardCharsets.UTF_16LE));
		File out = tmp.resolve("out.xml").toFile();
		// No ids are passed here, so the varargs array is empty and every story of the queue is
		// read.
		new LocalDBAccessor().getXMLFile(tmp.resolve("db").toFile(), "NCS.SHOW", out);
		String all = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// The cut-off story is dropped, but the remaining story is still written and the document
		// is still closed.
		assertTrue(all.contains("Second local story.") && all.endsWith("</NSMLRoot>"), all);
	}

	@Test
	void emptyOrMissingOrderFileGivesNoStories() throws Exception {
		// A queue without an order file gives an empty array, not an exception; NCS.SHOW's order
		// file lists two stories.
		assertEquals(0, new LocalDBAccessor().parseOrderFile(resource("/localdb"), "NCS.NONE").length);
		assertEquals(2, new LocalDBAccessor().parseOrderFile(resource("/localdb"), "NCS.SHOW").length);
	}

	@Test
	void stopsAtTheLicence() throws Exception {
		HomeConfiguration.getInstance().setPrintServerHome(resource("/home").getPath());
		String style = resource("/home/stylesheets/extensions.xsl").getPath();
		// The command line uses -p for the local database root, -q for the queue, -s for the
		// stylesheet and -o for the output file.
		LocalPrintServerException e = assertThrows(LocalPrintServerException.class, () -> new LocalPrintServer().print(
				new String[] { "-p", resource("/localdb").getPath(), "-q", "NCS.SHOW", "-s", style, "-o", tmp.resolve("o.pdf").toString() }));
		assertEquals("Your PrintServer license is not valid.", e.getMessage());
		// The licence failure stops the print before any output file is created.
		assertFalse(tmp.resolve("o.pdf").toFile().exists());
	}
}
