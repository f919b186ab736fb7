/*
 * Builds a multipart MIME message: first a text part with the body, then one part for each
 * attachment, with its bytes, its type's MIME type and its name as the file name. The message goes
 * out through Transport on a Session made from the host and port. setHost must be called before
 * sending, and the port is 25 unless setPort changes it.
 */
package de.calvito.printmanager.printclient.mail;

import de.calvito.printmanager.printclient.ResponseAttachment;

import java.util.Properties;

import javax.activation.DataHandler;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends a mail with attachments through the SMTP host (and port) of the settings.
 */
public class SMTPClient {
	private String host;
	private int port = 25;

	public void sendMail(String from, String to, String subject, String body, ResponseAttachment[] attachments) throws SMPTClientException {
		Properties p = new Properties();
		// Properties is a Hashtable, so a host that was never set makes put throw
		// NullPointerException instead of a SMPTClientException.
		p.put("mail.smtp.host", host);
		p.put("mail.smtp.port", String.valueOf(port));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(p));
			message.setFrom(new InternetAddress(from));
			// With strict set to false, the parse accepts a comma-separated list of recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			message.setSubject(subject);
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body);
			parts.addBodyPart(text);
			// attachments must not be null. An empty array sends only the text part.
			for (ResponseAttachment a : attachments) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getContent(), a.getType().getMimetype())));
				part.setFileName(a.getName());
				parts.addBodyPart(part);
			}
			message.setContent(parts);
			Transport.send(message);
		} catch (MessagingException e) {
			// Any MessagingException, from parsing an address to sending, is rethrown with
			// host:port in the message and the cause kept.
			throw new SMPTClientException("Could not send the mail through " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
