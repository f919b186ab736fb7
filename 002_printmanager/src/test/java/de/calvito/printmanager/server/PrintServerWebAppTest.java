/*
 * Starts the REST resources on a JDK HTTP server at a free local port, under /psrv/. The home is
 * the one HomeConfiguration resolves by itself. The tests call the state, printstyles and print
 * endpoints over HTTP, and call PrintServerServiceImpl directly. The reported state of NRCS
 * follows whether a newsroom folder exists in the home, so the state test always deletes the
 * folder again before the status test expects OFFLINE.
 */
package de.calvito.printmanager.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calvito.printmanager.server.configuration.HomeConfiguration;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The REST resource and provider as web.xml registers them (package scan), on the shipped home,
 * and the status page's RPC servlet.
 */
class PrintServerWebAppTest {
	static HttpServer server;
	static String base;
	static File newsroom;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 makes the server pick a free port, and base is built from the port it actually
		// got.
		server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/psrv/"),
				new ResourceConfig().packages("de.calvito.printmanager.printserver.rest"));
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/psrv/";
		newsroom = new File(HomeConfiguration.getInstance().getPrintServerHome(), "newsroom");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Polls /state up to 50 times, 200 ms apart (about 10 s), because the state follows the folder
	 * with a delay. The final assert shows the last body if the state never came.
	 */
	static void waitForState(String state) throws Exception {
		String body = "";
		for (int i = 0; i < 50 && !body.contains("<system name=\"NRCS\" state=\"" + state + "\"/>"); i++) {
			Thread.sleep(200);
			body = get("state").body();
		}
		assertTrue(body.contains("<system name=\"NRCS\" state=\"" + state + "\"/>"), body);
	}

	@Test
	void stateFollowsTheSystemFolder() throws Exception {
		HttpResponse<String> r = get("state");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("<status state=\"online\"/>"), r.body());
		assertTrue(r.body().contains("<type id=\"PDF_AND_XML_REQUEST\"/>"), r.body());
		// The sequence is: no newsroom folder gives OFFLINE, the new folder gives ONLINE, and
		// deleting it in finally gives OFFLINE again.
		waitForState("OFFLINE");
		assertTrue(newsroom.mkdir());
		try {
			waitForState("ONLINE");
		} finally {
			Files.delete(newsroom.toPath());
		}
		waitForState("OFFLINE");
	}

	@Test
	void printStylesGiveTheFileOrItsMessage(@TempDir Path empty) throws Exception {
		HttpResponse<String> r = get("printstyles");
		assertEquals(200, r.statusCode());
		// The body starts with the system block "[NRCS]", then the queue pattern line "@SHOW\..*",
		// then a style line of the form "file<TAB>name".
		assertTrue(r.body().startsWith("[NRCS]\n@SHOW\\..*\nplain.xsl\tPlain rundown"), r.body());

		String home = HomeConfiguration.getInstance().getPrintServerHome();
		// An empty temporary folder as home makes /printstyles fail with 500 and the missing
		// file's message. The home is restored before the assertions, so a failure cannot leave
		// the wrong home in place.
		HomeConfiguration.getInstance().setPrintServerHome(empty.toString());
		try {
			r = get("printstyles");
		} finally {
			HomeConfiguration.getInstance().setPrintServerHome(home);
		}
		assertEquals(500, r.statusCode());
		assertTrue(r.body().startsWith("Could not find PrintStyles configuration file: " + empty), r.body());
	}

	@Test
	void printIsRefusedWithTheLicenceMessage() throws Exception {
		// Stories are given as one comma-separated parameter. The licence refusal comes back as
		// status 500, with the exception's message as the body.
		HttpResponse<String> r = get("print/NRCS/SHOW.RUNDOWN?style=plain.xsl&type=PDF_REQUEST&stories=a,b");
		assertEquals(500, r.statusCode());
		assertEquals("This PrintServer has no valid license installed.", r.body());
	}

	@Test
	void statusPageCallsAnswer() {
		PrintServerServiceImpl rpc = new PrintServerServiceImpl();
		// Status gives one "name STATE" line for each system. The version must match "TRUNK rev."
		// followed by a word.
		assertArrayEquals(new String[] { "NRCS OFFLINE" }, rpc.getStatus());
		assertEquals("No valid license installed.", rpc.getLicense());
		assertTrue(rpc.getVersion().matches("TRUNK rev\\. \\w+"), rpc.getVersion());
	}
}
