/*
 * Holds the sender and recipient addresses and an attach-XML flag as bound properties, and sends a
 * response's attachments by mail through the SMTP client it is given. send calls the client with
 * the current from and to values, so both are expected to be set first. isValidAddress lets
 * callers check an address before setting it.
 */
package de.calvito.printmanager.printclient.model;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.Response;
import de.calvito.printmanager.printclient.mail.SMPTClientException;
import de.calvito.printmanager.printclient.mail.SMTPClient;
import de.calvito.printmanager.printclient.messages.Messages;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class SMTPModel {
	public static enum BoundedProperties {
		from,
		to,
		attachXML;
	}
	
	private String from;
	private String to;
	private boolean attachXML=false;
	private SMTPClient client;
	private PropertyChangeSupport pcs;

	public SMTPModel(SMTPClient smtpClient){
		this.client = smtpClient;
		pcs = new PropertyChangeSupport(this);
	}

	public void send(Response response) throws PrintClientException {
		// The subject is the name of the first attachment and the body is left empty, so the
		// response needs at least one attachment.
		String subject = response.getAttachment()[0].getName();
		String body = "";
		try {
			client.sendMail(from, to, subject, body, response.getAttachment());
		} catch (SMPTClientException e) {
			// Mail failures reach callers as a PrintClientException with a bundle message, keeping
			// the original exception as the cause.
			throw new PrintClientException(Messages.getString("SMTPModel.1"), e); //$NON-NLS-1$
		}		
	}


	public void setFrom(String from) {
		String old;
		if(this.from == null || !this.from.equals(from)) {
			old = this.from;
			this.from = from;
			pcs.firePropertyChange(BoundedProperties.from.toString(), old, from);
		}
	}


	public String getFrom() {
		return from;
	}


	public void setTo(String to) {
		String old;
		if(this.to == null || !this.to.equals(to)) {
			old = this.to;
			this.to = to;
			pcs.firePropertyChange(BoundedProperties.to.toString(), old, to);
		}
	}


	public String getTo() {
		return to;
	}


	public void setClient(SMTPClient client) {
		this.client = client;
	}


	public SMTPClient getClient() {
		return client;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		this.pcs.addPropertyChangeListener(propertyChangeListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		this.pcs.removePropertyChangeListener(propertyChangeListener);
	}

	public boolean isAttachXML() {
		return attachXML;
	}

	public void setAttachXML(boolean attachXML) {
		if(this.attachXML != attachXML) {
			this.attachXML = attachXML;
			// The event fires only on a real change, so the old value is always the negation of
			// the new one.
			pcs.firePropertyChange(BoundedProperties.attachXML.toString(), !attachXML, attachXML);
		}
	}

	public boolean isValidAddress(String address) {
		try {
			// Non-strict parsing accepts a comma-separated list; any AddressException counts as an
			// invalid address.
			InternetAddress.parse(address, false);
		} catch (AddressException e) {
			return false;
		}
		return true;
	}
}
