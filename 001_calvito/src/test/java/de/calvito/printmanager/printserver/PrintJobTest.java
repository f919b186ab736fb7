/*
 * Runs PrintJob end to end on the /home test resource. The HomeConfiguration singleton and
 * INewsBuilder are configured once before all tests. The print helper fills a PrintRequest and
 * runs it through a TransletManager on the home's stylesheets folder, sharing one
 * TransformerFactory. The tests check the PDF through PDFBox text extraction, the FO and NSML
 * attachments, the results of the stylesheet's extension calls, and the refusals. The FOP test
 * switches the home and must restore it, because every test reads the same singleton.
 */
package de.calvito.printmanager.printserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calvito.inews.INewsBuilder;

import calvito.printmanager.server.FOPVersionFactory;
import calvito.printmanager.server.TransletManager;
import calvito.printmanager.server.configuration.HomeConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.transform.TransformerFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintJobTest {
	static String home;

	@BeforeAll
	static void configure() throws Exception {
		home = new File(PrintJobTest.class.getResource("/home").toURI()).getPath();
		// The home is set before INewsBuilder is configured from that home's inewsconf.xml.
		HomeConfiguration.getInstance().setPrintServerHome(home);
		INewsBuilder.getInstance().configure(new File(home, "inewsconf.xml"));
	}

	/**
	 * The request id "job" gives the attachment names job.pdf and job.nsml. Calling without story
	 * ids passes an empty array, which prints the whole queue.
	 */
	static List<ResponseAttachment> print(String system, String queue, String type, String... stories) throws Exception {
		PrintRequest r = new PrintRequest();
		r.id = "job";
		r.system = system;
		r.queue = queue;
		r.printstyle = "extensions.xsl";
		r.requestType = type;
		r.stories = stories;
		TransformerFactory tf = TransformerFactory.newInstance();
		// The same TransformerFactory is given to both the TransletManager and the PrintJob.
		return new PrintJob(new TransletManager(home + File.separator + "stylesheets", null, tf, 0), tf).print(r);
	}

	static String pdfText(ResponseAttachment pdf) throws Exception {
		// The type is asserted before the bytes are parsed as a PDF.
		assertEquals(FileType.PDF, pdf.getType());
		try (PDDocument d = PDDocument.load(pdf.getContent())) {
			// the stylesheet's relative image resolves against the home's stylesheets folder
			assertTrue(d.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "image missing");
			return new PDFTextStripper().getText(d);
		}
	}

	@Test
	void printsWholeQueueAsPdf() throws Exception {
		List<ResponseAttachment> result = print("NRCS", "SHOW.RUNDOWN", PrintRequest.PDF_REQUEST);
		assertEquals(1, result.size());
		assertEquals("job.pdf", result.get(0).getName());
		String text = pdfText(result.get(0));
		assertTrue(text.contains("Harbour fire"), text);
		assertTrue(text.contains("Firefighters fought a blaze at the harbour."), text);
		assertTrue(text.contains("Weather stays mild."), text);
	}

	@Test
	void printsChosenStoriesAndSkipsMissingOne() throws Exception {
		// The unknown id "gone" is skipped rather than failing the print, so only the story with
		// the other id remains.
		String text = pdfText(print("NRCS", "SHOW.RUNDOWN", PrintRequest.PDF_REQUEST, "gone", "0a1b2c3d-0002").get(0));
		assertTrue(text.contains("Weather stays mild."), text);
		assertFalse(text.contains("Harbour fire"), text);
	}

	@Test
	void addsFoOrNsmlForTheirRequestTypes() throws Exception {
		// PDF_AND_FO_REQUEST adds the FO as a second attachment after the PDF. The FO carries the
		// location as "[system]queue".
		List<ResponseAttachment> fo = print("NRCS", "SHOW.RUNDOWN", PrintRequest.PDF_AND_FO_REQUEST);
		assertEquals(2, fo.size());
		assertEquals(FileType.FO, fo.get(1).getType());
		assertTrue(new String(fo.get(1).getContent(), StandardCharsets.UTF_8).contains("<fo:block>[NRCS]SHOW.RUNDOWN</fo:block>"));

		// PDF_AND_XML_REQUEST adds the NSML as a second attachment named after the request id.
		List<ResponseAttachment> nsml = print("NRCS", "SHOW.RUNDOWN", PrintRequest.PDF_AND_XML_REQUEST);
		assertEquals(2, nsml.size());
		assertEquals("job.nsml", nsml.get(1).getName());
		String xml = new String(nsml.get(1).getContent(), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<NSMLRoot><nsml"), xml);
		assertTrue(xml.contains("<storyid>0a1b2c3d:0004a5b6:5f5e1002</storyid>"), xml);
	}

	@Test
	void stylesheetGetsExtensionResults() throws Exception {
		// These strings are written into the FO by the test home's stylesheet from the results of
		// its extension calls.
		String fo = new String(print("NRCS", "SHOW.RUNDOWN", PrintRequest.PDF_AND_FO_REQUEST).get(1).getContent(), StandardCharsets.UTF_8);
		assertTrue(fo.contains("counter 7"), fo);
		assertTrue(fo.contains("date 1970-01-02"), fo);
		assertTrue(fo.contains("words 3"), fo);
		assertTrue(fo.contains("(lr-tb)"), fo);
		assertTrue(fo.contains("(rl-tb)"), fo);
	}

	@Test
	void brokenFopConfigurationFailsThePrint(@TempDir Path broken) throws Exception {
		// A fopconfig.xml cut off after its first tag, placed in a home that holds nothing else.
		Files.write(broken.resolve("fopconfig.xml"), "<fop".getBytes(StandardCharsets.UTF_8));
		// The factory is closed before the home is switched and again after it is restored, so
		// each home's print starts from a freshly closed factory.
		new FOPVersionFactory().close();
		HomeConfiguration.getInstance().setPrintServerHome(broken.toString());
		try {
			assertThrows(PrintServerException.class, () -> print("NRCS", "SHOW.RUNDOWN", PrintRequest.PDF_REQUEST));
		} finally {
			// Restoring the home in finally keeps later tests on the /home resource even when the
			// assertion fails.
			HomeConfiguration.getInstance().setPrintServerHome(home);
			new FOPVersionFactory().close();
		}
	}

	@Test
	void refusesUnknownSystemOfflineSystemAndMissingQueue() {
		// Three kinds of refusal: an unconfigured system ("not configured"), the system LAB
		// ("offline"), and a missing queue, whose message names the queue.
		assertTrue(assertThrows(PrintServerException.class, () -> print("NOPE", "SHOW.RUNDOWN", PrintRequest.PDF_REQUEST))
				.getMessage().contains("not configured"));
		assertTrue(assertThrows(PrintServerException.class, () -> print("LAB", "SHOW.RUNDOWN", PrintRequest.PDF_REQUEST))
				.getMessage().contains("offline"));
		assertTrue(assertThrows(PrintServerException.class, () -> print("NRCS", "SHOW.NONE", PrintRequest.PDF_REQUEST))
				.getMessage().contains("SHOW.NONE"));
	}
}
