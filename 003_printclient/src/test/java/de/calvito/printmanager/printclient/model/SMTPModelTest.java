/*
 * Checks SMTPModel end to end. A response with a PDF and an NSML attachment is sent through
 * SMTPClient to an in-process GreenMail server, and the received message's subject, recipient,
 * parts and PDF bytes are compared. A send to a port where nothing listens must be wrapped in a
 * PrintClientException with a fixed message.
 */
package de.calvito.printmanager.printclient.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.calvito.printmanager.printclient.FileType;
import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.Response;
import de.calvito.printmanager.printclient.ResponseAttachment;
import de.calvito.printmanager.printclient.mail.SMPTClientException;
import de.calvito.printmanager.printclient.mail.SMTPClient;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

class SMTPModelTest {

	/**
	 * Builds a model whose client sends to the given loopback port, with fixed sender and
	 * recipient addresses.
	 */
	static SMTPModel model(int port) {
		SMTPClient client = new SMTPClient();
		client.setHost("127.0.0.1");
		client.setPort(port);
		SMTPModel model = new SMTPModel(client);
		model.setFrom("desk@example.org");
		model.setTo("editor@example.org");
		return model;
	}

	@Test
	void sendsMailWithAttachments() throws Exception {
		// Port 0 lets GreenMail take a free port, which is read back with getSmtp().getPort().
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mail.start();
		try {
			byte[] pdf = "%PDF-1.4 x".getBytes("US-ASCII");
			model(mail.getSmtp().getPort()).send(new Response(new ResponseAttachment[] {
					new ResponseAttachment("job.pdf", FileType.PDF, pdf),
					new ResponseAttachment("job.nsml", FileType.NSML, "<NSMLRoot/>".getBytes("US-ASCII")) }));
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("job.pdf", received[0].getSubject());
			assertEquals("editor@example.org", received[0].getAllRecipients()[0].toString());
			MimeMultipart parts = (MimeMultipart) received[0].getContent();
			// Three parts: the attachments are parts 1 and 2 in the order given, after one other
			// part at index 0.
			assertEquals(3, parts.getCount());
			BodyPart part = parts.getBodyPart(1);
			assertEquals("job.pdf", part.getFileName());
			// Only the MIME type before ";" is compared, so parameters such as a name don't
			// matter.
			assertEquals("application/pdf", part.getContentType().split(";")[0]);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			part.getDataHandler().writeTo(content);
			assertArrayEquals(pdf, content.toByteArray());
			assertEquals("job.nsml", parts.getBodyPart(2).getFileName());
		} finally {
			mail.stop();
		}
	}

	@Test
	void failedSendBecomesPrintClientException() throws Exception {
		int closed;
		// Binds a free port and closes the socket at once, so the send is made to a port with
		// nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		PrintClientException e = assertThrows(PrintClientException.class, () -> model(closed).send(new Response(
				new ResponseAttachment[] { new ResponseAttachment("job.pdf", FileType.PDF, new byte[1]) })));
		assertEquals("Could not send the mail.", e.getMessage());
		// getClass equality requires exactly SMPTClientException as the cause, not a subclass.
		assertEquals(SMPTClientException.class, e.getCause().getClass());
	}
}
