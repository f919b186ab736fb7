/*
 * Exposes the print server over REST with three GET endpoints under the root path. A print call
 * only packs path and query parameters into a PrintRequest and returns it as the entity; the
 * printing itself runs when PrintoutWriter serializes that entity. The state and print-style
 * endpoints read the PrintServer instance directly, and the state view is built with dom4j and
 * rendered by prettyPrint.
 */
package de.calvito.printmanager.printserver.rest;

import de.calvito.printmanager.printserver.PrintRequest;
import de.calvito.printmanager.printserver.PrintServer;
import de.calvito.printmanager.printserver.PrintServerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

@Path("/")
public class PrintServerResource {
	
	Logger logger = Logger.getLogger(PrintServerResource.class.getCanonicalName());
	
	/**
	 * The path segment serves as both the request id and the queue name, and the query parameters
	 * style, user, password, type and stories fill the other fields; an absent parameter gives
	 * null.
	 */
	@GET
	@Produces("application/xml")
	@Path("print/{system}/{path}")
	public Response getPrint(@PathParam("system")String system,@PathParam("path")String path,@Context UriInfo ui){
		MultivaluedMap<String, String> queryParams = ui.getQueryParameters();
		
		PrintRequest printout = new PrintRequest();
		printout.id=path;
		printout.queue=path;
		printout.printstyle=queryParams.getFirst("style");
		
		printout.system=system;
		printout.user=queryParams.getFirst("user");
		printout.password=queryParams.getFirst("password");
		printout.requestType=queryParams.getFirst("type");
		String stories = queryParams.getFirst("stories");
		// Stories is a comma list; StringTokenizer drops empty pieces, so "a,,b" gives two entries
		// in an array sized by countTokens, and a missing or empty parameter leaves stories
		// unassigned.
		if(stories!=null && stories.length()!=0){
			StringTokenizer t = new StringTokenizer(stories, ",");
			printout.stories = new String[t.countTokens()];
			for (int i = 0; t.hasMoreElements();i++) {
				printout.stories[i]=t.nextToken();
			}
		}
		
		return Response.ok().entity(printout).build();
		
	}
	/**
	 * Passes the PrintServer's style list through as it is; a PrintServerException becomes a 500
	 * response whose plain-text body is the exception message.
	 */
	@GET
	@Produces("application/xml")
	@Path("printstyles")
	public String getPrintStyles(){
		try {
			return PrintServer.getInstance().getPrintStyles();
		} catch (PrintServerException e) {
			logger.error(e.getMessage(),e);
			throw new WebApplicationException(Response.status(500).entity(e.getMessage()).type("text/plain").build());
		}
	}
	/**
	 * Writes the states into line-based text first ("online", a version line "0", then one "name
	 * state" line per system) and reads it back into XML; for example a single entry A mapped to X
	 * yields a status state of online, one system element with name A and state X, then the three
	 * fixed request types.
	 */
	@GET
	@Produces("application/xml")
	@Path("state")
	public String getState(){
	Map<String, PrintServer.SYSTEM_STATE> systemStates = PrintServer.getInstance().getSystemStates();
	
	String statusString = "online";
	String iNewsStatusFileVersion = "0";
	statusString+=System.getProperty("line.separator")+iNewsStatusFileVersion;
	
	for (Iterator<Map.Entry<String,PrintServer.SYSTEM_STATE>> i = systemStates.entrySet().iterator(); i.hasNext();) {
		Map.Entry<String,PrintServer.SYSTEM_STATE> entry = i.next();
		statusString+=System.getProperty("line.separator")+entry.getKey()+" "+entry.getValue();
	}
	    BufferedReader lnr = new BufferedReader(
                                     new StringReader(statusString));
	    Document   document = DocumentHelper.createDocument();
		    try {
		    	Element root = document.addElement( "printserver" );
		       	root.addElement("status").addAttribute("state",lnr.readLine());
		    	// skip the status file version line
		    	lnr.readLine();
		    	 Element systems = root.addElement("systems");
		    	String line = null;
				
					while((line=lnr.readLine())!=null){
						line = line.trim();
					// Splits on whitespace, so the first token is the map key and the second is
					// the state's string form.
					StringTokenizer t = new StringTokenizer(line);
					systems.addElement("system")
						   .addAttribute("name",t.nextToken())
						   .addAttribute("state", t.nextToken());
					}
					Element types =root.addElement("types");
					types.addElement("type").addAttribute("id", PrintRequest.PDF_REQUEST);
					types.addElement("type").addAttribute("id", PrintRequest.PDF_AND_FO_REQUEST);
					types.addElement("type").addAttribute("id", PrintRequest.PDF_AND_XML_REQUEST);
					
					} catch (IOException e) {
				logger.error("Could not get PrintServer state.", e);
				throw new WebApplicationException(Response.status(500).entity(e.getMessage()).type("text/plain").build());
				}
		
		return prettyPrint(document);
	}
	
	 /**
	  * Renders the document indented, with a UTF-8 declaration, into a string; write or flush
	  * errors are only logged, and whatever reached the buffer is returned.
	  */
	 String prettyPrint(Document document) {
		
		OutputFormat outformat = OutputFormat.createPrettyPrint();  
		      outformat.setEncoding("UTF-8");          
		  StringWriter sw = new StringWriter();
		  XMLWriter writer = new XMLWriter(sw, outformat);
		  
		try {
		      writer.write( document );
		} catch (IOException e) {
			logger.error(e);
		} 
		  
		try {
			writer.flush();
		} catch (IOException e) {
			logger.error(e);
		}   
		      
		 return sw.toString();
		    }
}
