/*
 * Turns a print request into output attachments. It fetches the requested stories, or the whole
 * queue, from the named IINewsSystem, wraps their XML in one NSMLRoot document and runs that
 * document through an XSLT stylesheet. printPDF sends the transform into FOPVersionFactory to
 * render a PDF, and printFo writes the transformed text unchanged. Both delegate to the private
 * print, which parses the document with SAX into a TransformerHandler. The in-memory NSML stream
 * is rewound between passes, so the PDF, the optional FO and the optional raw NSML all come from
 * the same bytes.
 */
package de.calvito.printmanager.printserver;

import de.calvito.inews.IINewsSystem;
import de.calvito.inews.INewsBuilder;
import de.calvito.inews.INewsStateException;
import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.QueueIOException;
import de.calvito.inews.story.IStory;

import calvito.printmanager.server.FOPVersionFactory;
import calvito.printmanager.server.TransletManager;
import calvito.printmanager.server.configuration.HomeConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PrintJob {
	/**
	 * Parameter names under which the request's system and queue are handed to the stylesheet.
	 */
	public static final String SYSTEM_NAME = "SYSTEM";
	public static final String QUEUE_NAME = "QUEUE";
	
	Logger logger = Logger.getLogger(PrintJob.class.getCanonicalName());
	TransletManager transletManager;
	TransformerFactory transformerFactory;
	
	public PrintJob(TransletManager transletManager, TransformerFactory transformerFactory) {
	    this.transformerFactory = transformerFactory;
	    this.transletManager = transletManager; 
	}
	
	/**
	 * 
	 * @param request
	 * @return list of attachments, the pdf is always the first  
	 * @throws PrintServerException
	 */
	
	public List<ResponseAttachment> print(PrintRequest request) throws PrintServerException {
		// The system is looked up by the name in the request, and a null result means no system of
		// that name is configured.
		IINewsSystem inews = INewsBuilder.getInstance().getINewsSystem(request.system);
		if(inews==null) {
			throw new PrintServerException("This iNEWS system is not configured: " + request.system);
		}
		
		logger.debug("Establish connection to " + request.system + ", " + request.user);
		IQueue queue = null;
		IStory[] stories;
		// Both kinds of queue lookup failure are rethrown as PrintServerException with the same
		// message and the original exception as cause.
		try {
			queue = inews.getQueue(request.queue);
		} catch (INewsStateException e) {
			throw new PrintServerException(e.getMessage(), e);
		} catch (QueueIOException e) {
			throw new PrintServerException(e.getMessage(), e);
		}
		try {
			// With a non-empty id list, only those stories are fetched, in request order; a null
			// or empty list prints every story the queue returns.
			if(request.stories!=null && request.stories.length>0) {
				ArrayList<IStory> sArray = new ArrayList<IStory>();
				for(int i=0; i<request.stories.length; i++) {
					try {
						sArray.add(queue.getStory(request.stories[i]));
					}
					catch(QueueIOException e) {
						// the queue does not contain the specified story
						// this could be a producer story or the story has been moved/deleted
						// simply ignore it and move on
						
						// YES, THIS IS A HACK AND THE NEXT LINE ISA HACK WITHIN THAT HACK!!!
						if(e.getMessage().contains(" 550 ")) continue;
						// Any other QueueIOException leaves the loop and is turned into a
						// PrintServerException by the outer catch.
						throw e;
					}
				}
				// Skipped ids shrink the array, so three ids with one skipped give two stories.
				stories = sArray.toArray(new IStory[sArray.size()]);
			}
			else {
				stories = queue.getStories();
			}
		} catch (QueueIOException e) {
			throw new PrintServerException(e.getMessage(), e);
		}
				
		// generate pdf file
	    InputStream nsmlStream = createInputStreamFromStories(stories);
	    // printPDF closes this buffer, but closing a ByteArrayOutputStream has no effect, so
	    // toByteArray still returns the rendered bytes afterwards.
	    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
	    printPDF(nsmlStream, request.printstyle, pdf, request);
	     
		ByteArrayOutputStream fo = null;

		// requestType must be non-null here, because equals is called on it.
		if(request.requestType.equals(PrintRequest.PDF_AND_FO_REQUEST)) {
			fo = new ByteArrayOutputStream();
			try {
				// printPDF has read the stream to its end; reset moves a ByteArrayInputStream back
				// to its start so the same document can be transformed again, and if reset fails
				// the document is built anew from the stories.
				nsmlStream.reset();
			}catch(IOException e) {
				nsmlStream = createInputStreamFromStories(stories);
			}
			printFo(nsmlStream, request.printstyle, fo,request);
		}

		ByteArrayOutputStream nsml = null;
		if(request.requestType.equals(PrintRequest.PDF_AND_XML_REQUEST)) {
			try {
				nsmlStream.reset();
			}catch(IOException e) {
				nsmlStream = createInputStreamFromStories(stories);
			}
			nsml = new ByteArrayOutputStream();
			// Copies the raw NSML document in 1024-byte chunks until read returns -1.
			byte[] buf = new byte[1024];
			try {
				for(int count; (count = nsmlStream.read(buf)) != -1;) {
					nsml.write(buf, 0, count);
				}
			} catch (IOException e) {
				throw new PrintServerException("Could not read nsml stream.", e);
			}
		}
		
		// The PDF always comes first, followed by the FO or the NSML when the request type asked
		// for one; all names start with the request id, e.g. "42.pdf" and "42.fo".
		ArrayList<ResponseAttachment> result = new ArrayList<ResponseAttachment>(2);
		result.add(new ResponseAttachment(request.id + ".pdf", FileType.PDF, pdf.toByteArray()));
		if(fo!=null) {
			result.add(new ResponseAttachment(request.id + ".fo", FileType.FO, fo.toByteArray()));
		}
		if(nsml!=null) {
			result.add(new ResponseAttachment(request.id + ".nsml", FileType.NSML, nsml.toByteArray()));
		}
		
		return result;
	}
	
	/**
	 * Concatenates each non-null story's XML inside one NSMLRoot element, so an empty array yields
	 * a declaration plus "<NSMLRoot></NSMLRoot>". The string is encoded as UTF-8 to match the
	 * declared encoding.
	 */
	InputStream createInputStreamFromStories(IStory[] stories) {
		 // build one xml document from the stories
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<NSMLRoot>";
		for(IStory story : stories) {
			if(story!=null) {
				result += story.getXML();
			}
		}
		result += "</NSMLRoot>";    
		
		try {
			return new ByteArrayInputStream(result.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
		}
	    
	    return null;
	}
		
	/**
	 * 
	 * @param sourceStream
	 * @param style
	 * @param outputStream
	 * @param request
	 * @throws PrintServerException
	 */
	public void printFo(InputStream sourceStream, String style, OutputStream outputStream, PrintRequest request) throws PrintServerException {
		// The stylesheet output is written straight to the stream, so the caller receives the
		// XSL-FO text rather than a rendered document.
		Result res = new StreamResult(outputStream);
		print(sourceStream, style, res,request);
		// The stream is closed after the transform, and a failure to close is only logged.
		if(outputStream!=null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				logger.warn("Can not close the output stream",e);
			}
		}
	}
	
	/**
	 * 
	 * @param sourceStream
	 * @param style
	 * @param outputStream
	 * @param request
	 * @throws PrintServerException
	 */
	public void printPDF(InputStream sourceStream, String style, OutputStream outputStream, PrintRequest request) throws PrintServerException{
		
		FOPVersionFactory fop = null;
		Result res = null;
		
		// Any failure while setting up FOP is logged and thrown, leaving outputStream empty and
		// open.
		try {
			// getPrintServerHome() is joined without a separator, so it must already end with one;
			// a home of "/opt/ps/" gives "/opt/ps/stylesheets" and "/opt/ps/fopconfig.xml".
			String baseDir = HomeConfiguration.getInstance().getPrintServerHome()+"stylesheets";
			String configFile = HomeConfiguration.getInstance().getPrintServerHome()+"fopconfig.xml";
			fop = new FOPVersionFactory(configFile, baseDir);
			// FOP must be given the output stream before getResult is called, because the Result
			// it returns renders into that stream.
			fop.setOutputStream(FOPVersionFactory.MIME_PDF, outputStream);
		}catch(Exception e) {
			logger.error("FOP could not be initialized.", e);
			throw new PrintServerException("FOP could not be initialized.", e);
		}

		try {
			res = fop.getResult();
		} catch (Exception e) {
			logger.error("Couldn't get a Result from FOP.", e);
			throw new PrintServerException("Couldn't get a Result from FOP.", e);
		}
		
		// The transform sends its SAX events into FOP's Result, which writes the PDF into
		// outputStream; the stream is then closed, and a failure to close is only logged.
		print(sourceStream, style, res, request);
		if(outputStream!=null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				logger.warn("Can not close the output stream",e);
			}
		}
	}
	
	/**
	 * Shared by printFo and printPDF: the XML in sourceStream is transformed with the stylesheet
	 * for style, and the output goes to result. Every failure on the way is raised as
	 * PrintServerException.
	 */
	private void print(InputStream sourceStream, String style, Result result, PrintRequest request) throws PrintServerException {
		// get the Translet via TransletManager
		Templates translet = null;
		try {
			translet = transletManager.getTranslet(style);
		} catch (TransformerConfigurationException e) {
			throw new PrintServerException("Problems creating stylesheet.",e);
		}
		
		// A null Templates from the manager is treated as a missing stylesheet.
		if(translet==null){
			throw new PrintServerException("Could not retrieve stylesheet.");
		}
				
		TransformerHandler tHandler;
		try {
			// The factory must be a SAXTransformerFactory; any other factory fails with
			// ClassCastException on this cast.
			tHandler = ((SAXTransformerFactory) transformerFactory).newTransformerHandler(translet);
		} catch (TransformerConfigurationException e) {
			throw new PrintServerException("The transformer for rendering can not be created.",e);
		}
		Transformer t = tHandler.getTransformer();
		// The parameters are set before parsing begins, so the stylesheet can read them from the
		// first template on.
		t.setParameter(SYSTEM_NAME, request.system);
		t.setParameter(QUEUE_NAME, request.queue);
		 tHandler.setResult(result);
		
		XMLReader xreader = null;
		try {
			xreader = XMLReaderFactory.createXMLReader();
			// story content comes from the iNEWS server, do not resolve external entities
			xreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xreader.setContentHandler(tHandler);
			
			// Parsing drives the transform: each SAX event goes to tHandler, which applies the
			// stylesheet and writes to the Result set above.
			xreader.parse(new InputSource(sourceStream));
		} catch (SAXException e1) {
			throw new PrintServerException("Error while xml parsing.", e1);
		} catch (IOException e) {
			throw new PrintServerException("Error while xml parsing.", e);
		}
	}
}
