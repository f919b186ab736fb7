/*
 * Tests INewsPrintServer in three ways. It picks print styles out of a styles text. It turns a
 * fake server's XML answer into attachments. It works against the real REST resource on a copied
 * home, alone and behind the redundant server that INewsPrintServerFactory builds. The REST tests
 * share one home and one server. NRCS is switched online or offline by making or deleting the
 * home's newsroom folder and then polling the state until it changes.
 */
package de.calvito.printmanager.printclient.inews;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calvito.printmanager.printclient.FileType;
import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.PrintServer;
import de.calvito.printmanager.printclient.PrintServerException;
import de.calvito.printmanager.printclient.PrintServerState;
import de.calvito.printmanager.printclient.PrintStyle;
import de.calvito.printmanager.printclient.RedundantPrintServer;
import de.calvito.printmanager.printclient.RequestType;
import de.calvito.printmanager.printclient.Response;
import de.calvito.printmanager.printclient.SystemState;
import de.calvito.printmanager.printclient.UnknownSystemException;

import calvito.printmanager.server.configuration.HomeConfiguration;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class INewsPrintServerTest {
	/**
	 * Each system block starts with "[name]". It holds "@" lines with queue patterns and
	 * "id<TAB>name" lines with styles.
	 */
	static final String STYLES = "[OTHER]\n@.*\nother.xsl\tOther\n"
			+ "[NRCS]\n@SHOW\n@SHOW\\..*\nshow.xsl\tShow\n@nomatch\nplain.xsl\tPlain\n";

	/**
	 * Turns each style into "id=name" so that whole lists can be compared.
	 */
	static List<String> ids(List<PrintStyle> styles) {
		List<String> ids = new ArrayList<String>();
		for (PrintStyle s : styles) {
			ids.add(s.getID() + "=" + s.getName());
		}
		return ids;
	}

	static INewsRequest request(String system, String queue) {
		INewsRequest r = new INewsRequest();
		r.setSystemID(system);
		r.setQueue(queue);
		return r;
	}

	@Test
	void printStylesOfSystemBlockAndFullyMatchingPattern() {
		// For SHOW.RUNDOWN, which SHOW\..* covers in full, only show.xsl is given. For SHOWX,
		// which neither SHOW nor SHOW\..* covers in full, show.xsl is left out and plain.xsl is
		// given. A null system and queue give every style in file order.
		assertEquals(List.of("show.xsl=Show"), ids(INewsPrintServer.getPrintStyles("NRCS", "SHOW.RUNDOWN", STYLES)));
		assertEquals(List.of("plain.xsl=Plain"), ids(INewsPrintServer.getPrintStyles("NRCS", "SHOWX", STYLES)));
		assertEquals(List.of("other.xsl=Other"), ids(INewsPrintServer.getPrintStyles("OTHER", "A", STYLES)));
		assertEquals(List.of("other.xsl=Other", "show.xsl=Show", "plain.xsl=Plain"), ids(INewsPrintServer.getPrintStyles(null, null, STYLES)));
	}

	@Test
	void sendRequestTurnsResponseIntoAttachments() throws Exception {
		// The answer holds two attachments, each with type and name attributes and its content in
		// Base64.
		String xml = "<response><attachment type=\"PDF\" name=\"q.pdf\">" + Base64.getEncoder().encodeToString("%PDF".getBytes())
				+ "</attachment><attachment type=\"NSML\" name=\"q.nsml\">" + Base64.getEncoder().encodeToString("<NSMLRoot/>".getBytes())
				+ "</attachment></response>";
		List<URI> asked = new ArrayList<URI>();
		// A one-element array lets the handler lambda read an answer that the test swaps later.
		String[] answer = { xml };
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The fake server answers every path under /psrv/print/ and records each request URI.
		http.createContext("/psrv/print/", exchange -> {
			asked.add(exchange.getRequestURI());
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			INewsRequest r = request("NRCS", "SHOW.RUNDOWN");
			r.setPrintStyle(new PrintStyle("plain.xsl", "Plain"));
			r.setType(RequestType.PDF_NSMLXML);
			r.setStories(new String[] { "s1", "s2" });
			Response response = new INewsPrintServer("http://127.0.0.1:" + http.getAddress().getPort()).sendRequest(r);
			// System and queue become path segments. PDF_NSMLXML is sent as PDF_AND_XML_REQUEST,
			// and the stories are joined with commas.
			assertEquals("/psrv/print/NRCS/SHOW.RUNDOWN?style=plain.xsl&type=PDF_AND_XML_REQUEST&stories=s1,s2", asked.get(0).toString());
			assertEquals(2, response.getAttachment().length);
			assertEquals(FileType.PDF, response.getAttachment()[0].getType());
			// The content comes back decoded from Base64 and can be found by the attachment's
			// name.
			assertArrayEquals("%PDF".getBytes(), response.getAttachmentByID("q.pdf").getContent());
			assertEquals(FileType.NSML, response.getAttachmentByID("q.nsml").getType());

			// A cut-off answer makes sendRequest throw a PrintServerException with a fixed
			// message.
			answer[0] = "<response><attachment";
			assertEquals("The print server's answer is no valid XML.", assertThrows(PrintServerException.class,
					() -> new INewsPrintServer("http://127.0.0.1:" + http.getAddress().getPort()).sendRequest(r)).getMessage());
		} finally {
			http.stop(0);
		}
	}

	/**
	 * The real REST resource on a copy of the web app's home; NRCS is online while the newsroom
	 * folder exists. The print server keeps the first home it is given, so all tests share it.
	 */
	@TempDir
	static Path home;
	static HttpServer rest;

	@BeforeAll
	static void restResourceOnAHome() throws Exception {
		// The path is relative to the working directory, so it resolves only when the tests run
		// from this module's folder next to 002_printmanager. Only the two configuration files and
		// plain.xsl are copied.
		Path shipped = Paths.get("../002_printmanager/src/main/resources/printserver");
		Files.copy(shipped.resolve("inewsconf.xml"), home.resolve("inewsconf.xml"));
		Files.copy(shipped.resolve("iNewsSystems.txt"), home.resolve("iNewsSystems.txt"));
		Files.createDirectories(home.resolve("stylesheets"));
		Files.copy(shipped.resolve("stylesheets/plain.xsl"), home.resolve("stylesheets/plain.xsl"));
		// The home is set before the REST server is created. All tests then use that server and
		// this home.
		HomeConfiguration.getInstance().setPrintServerHome(home.toString());
		rest = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/psrv/"),
				new ResourceConfig().packages("de.calvito.printmanager.printserver.rest"));
	}

	@AfterAll
	static void stopRest() {
		rest.stop(0);
	}

	/** Makes or removes the newsroom folder and waits until the REST resource reports it. */
	static void newsroom(SystemState state) throws Exception {
		Path folder = home.resolve("newsroom");
		if (state == SystemState.ONLINE) {
			Files.createDirectories(folder);
		} else {
			// Deletes the folder only if it exists; this works because the folder is always made
			// empty.
			Files.deleteIfExists(folder);
		}
		INewsPrintServer server = new INewsPrintServer("http://127.0.0.1:" + rest.getAddress().getPort());
		// Polls up to 100 times, 100 ms apart (about 10 s), until the REST resource reports the
		// wanted state. The assert then shows a timeout.
		for (int i = 0; i < 100 && server.getSystemState("NRCS") != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, server.getSystemState("NRCS"));
	}

	@Test
	void redundantServerAnswersFromTheRestResourceWhenOneIsDown() throws Exception {
		newsroom(SystemState.ONLINE);
		int down;
		// Opening and then closing a socket gives a port that nothing listens on, which stands for
		// a print server that is down.
		try (ServerSocket s = new ServerSocket(0)) {
			down = s.getLocalPort();
		}
		PrintServer[] servers = { new INewsPrintServer("http://127.0.0.1:" + down),
				new INewsPrintServer("http://127.0.0.1:" + rest.getAddress().getPort()) };
		// With two servers, the factory returns a RedundantPrintServer. It answers as ONLINE
		// through the live one, although the first server is down.
		PrintServer redundant = new INewsPrintServerFactory(servers).getPrintServer("NRCS");
		assertEquals(RedundantPrintServer.class, redundant.getClass());
		assertEquals(PrintServerState.ONLINE, redundant.getPrintServerState());
		assertEquals(SystemState.ONLINE, redundant.getSystemState("NRCS"));
		assertEquals(List.of("plain.xsl=Plain rundown"), ids(redundant.getPrintStyles(request("NRCS", "SHOW.RUNDOWN"))));

		INewsRequest r = request("NRCS", "SHOW.RUNDOWN");
		r.setPrintStyle(new PrintStyle("plain.xsl", "Plain rundown"));
		r.setType(RequestType.PDF);
		// The request reaches the REST resource, and its licence refusal comes back inside the
		// PrintServerException's message.
		PrintServerException e = assertThrows(PrintServerException.class, () -> redundant.sendRequest(r));
		assertTrue(e.getMessage().contains("This PrintServer has no valid license installed."), e.getMessage());
	}

	@Test
	void redundantServerTellsAnOfflineSystemFromAnUnknownOne() throws Exception {
		// A system that a server knows but reports offline gives a PrintClientException naming it.
		// A system that no server knows gives an UnknownSystemException.
		newsroom(SystemState.OFFLINE);
		INewsPrintServerFactory factory = new INewsPrintServerFactory(
				new PrintServer[] { new INewsPrintServer("http://127.0.0.1:" + rest.getAddress().getPort()) });
		assertEquals("The system is offline: NRCS",
				assertThrows(PrintClientException.class, () -> factory.getPrintServer("NRCS")).getMessage());
		assertEquals("No print server knows the system OTHER",
				assertThrows(UnknownSystemException.class, () -> factory.getPrintServer("OTHER")).getMessage());
	}
}
