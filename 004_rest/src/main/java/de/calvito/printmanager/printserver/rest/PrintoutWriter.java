/*
 * Serializes a PrintRequest entity into an XML response, and in doing so runs the print job:
 * writeTo hands the request to the PrintServer instance and turns each returned attachment into a
 * Base64-encoded attachment element carrying its type and name. A print failure or an error
 * attachment ends the response as a 500 with a plain-text message.
 */
package de.calvito.printmanager.printserver.rest;

import de.calvito.printmanager.printserver.PrintRequest;
import de.calvito.printmanager.printserver.PrintServer;
import de.calvito.printmanager.printserver.ResponseAttachment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@Provider
@Produces("application/xml")
public class PrintoutWriter implements MessageBodyWriter<PrintRequest> {
	
	Logger logger = Logger.getLogger(PrintoutWriter.class.getCanonicalName());

	/**
	 * Returning -1 tells JAX-RS that the length is not known in advance.
	 */
	public long getSize(PrintRequest request, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
	 return -1L;
	}

	/**
	 * asSubclass throws ClassCastException unless type is PrintRequest or a subclass of it, and
	 * that exception is turned into false.
	 */
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		try {
		 type.asSubclass(PrintRequest.class);
		 return true;
		} catch (ClassCastException e) {
		 return false;
		 }
	}

	public void writeTo(PrintRequest request, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		List<ResponseAttachment> ra;
			try {
				ra = PrintServer.getInstance().print(request);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				throw new WebApplicationException(Response.status(500).entity(e.getMessage()).type("text/plain").build());
			}
	    	    Document   document = DocumentHelper.createDocument();
   
	    	Element root = document.addElement("response");
	        for (ResponseAttachment r : ra) {
	        	byte[] b = r.getContent();
	        	// attachments starting with "ERROR" carry an error message instead of content
	        	String firstbytes = new String(b, 0, 5);
	        	// The message is the text after the sixth character, e.g. "ERROR timeout" gives
	        	// "timeout"; the check runs per attachment in list order, so one error discards
	        	// any attachments already added.
	        	if(firstbytes.equals("ERROR"))
	        		throw new WebApplicationException(Response.status(500).entity(new String(b).substring(Math.min(6, b.length))).type("text/plain").build());
	        	Element attachment = root.addElement("attachment");
	        	
	        	attachment.setText(Base64.encodeBase64String(b));
	        	attachment.addAttribute("type",r.getType().toString())
	        	.addAttribute("name", r.getName());
			}
	        
	        // The whole document is built in memory and written once as UTF-8 bytes, so nothing
	        // reaches the stream before every attachment has passed the check.
	        entityStream.write(document.asXML().getBytes("UTF-8"));
	}
}
