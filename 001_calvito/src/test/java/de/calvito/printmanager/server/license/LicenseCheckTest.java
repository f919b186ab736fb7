/*
 * With the /home test resource, where no licence is installed, PrintServer refuses every print
 * with a fixed message. NoLicenseRequestChecker returns false for a style inside the stylesheets
 * folder, but throws for a style path that climbs out of it. The home and INewsBuilder are set up
 * once before both tests.
 */
package de.calvito.printmanager.server.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calvito.inews.INewsBuilder;
import de.calvito.printmanager.printserver.PrintRequest;
import de.calvito.printmanager.printserver.PrintServer;
import de.calvito.printmanager.printserver.PrintServerException;

import calvito.printmanager.server.configuration.HomeConfiguration;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseCheckTest {

	@BeforeAll
	static void configure() throws Exception {
		String home = new File(LicenseCheckTest.class.getResource("/home").toURI()).getPath();
		HomeConfiguration.getInstance().setPrintServerHome(home);
		INewsBuilder.getInstance().configure(new File(home, "inewsconf.xml"));
	}

	/**
	 * Builds a request for the whole NRCS SHOW.RUNDOWN queue as a PDF, without id or stories.
	 */
	static PrintRequest request(String style) {
		PrintRequest r = new PrintRequest();
		r.system = "NRCS";
		r.queue = "SHOW.RUNDOWN";
		r.printstyle = style;
		r.requestType = PrintRequest.PDF_REQUEST;
		return r;
	}

	@Test
	void printServerRefusesRequestWithoutLicense() {
		// Precondition for the rest of the test: the test home has no valid licence.
		assertFalse(License.isValid());
		assertEquals("No valid license installed.", License.expirationString());
		PrintServerException e = assertThrows(PrintServerException.class,
				() -> PrintServer.getInstance().print(request("extensions.xsl")));
		assertEquals("This PrintServer has no valid license installed.", e.getMessage());
	}

	@Test
	void checkerRefusesStyleOutsideStylesheetsFolder() throws Exception {
		// A style inside the stylesheets folder passes without an exception, and the method
		// returns false.
		assertFalse(NoLicenseRequestChecker.checkRequest(request("extensions.xsl")));
		PrintServerException e = assertThrows(PrintServerException.class,
				() -> NoLicenseRequestChecker.checkRequest(request("../inewsconf.xml")));
		assertTrue(e.getMessage().contains("Invalid print style: ../inewsconf.xml"), e.getMessage());
	}
}
