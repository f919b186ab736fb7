/*
 * Talks over REST to a remote print service at a base URL. System and server states come from an
 * XML state document, print styles from a text resource, and prints from a GET whose XML reply
 * carries Base64-encoded attachments. Each call opens a new JAX-RS client and closes it in a
 * finally block, and HTTP error bodies are added to the PrintServerException message. The state
 * document and style text are kept in fields, but alwaysReload makes every access fetch them
 * again. The static getPrintStyles parser, also used by INewsLocalPrintServer, cuts one system's
 * block out of the style text, then keeps the entries whose queue pattern fully matches the queue.
 */
package de.calvito.printmanager.printclient.inews;

import de.calvito.printmanager.printclient.FileType;
import de.calvito.printmanager.printclient.PrintServer;
import de.calvito.printmanager.printclient.PrintServerException;
import de.calvito.printmanager.printclient.PrintServerState;
import de.calvito.printmanager.printclient.PrintStyle;
import de.calvito.printmanager.printclient.Request;
import de.calvito.printmanager.printclient.RequestType;
import de.calvito.printmanager.printclient.Response;
import de.calvito.printmanager.printclient.ResponseAttachment;
import de.calvito.printmanager.printclient.SystemState;
import de.calvito.printmanager.printclient.UnknownSystemException;
import de.calvito.printmanager.printclient.messages.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * iNews specific print server implementation. It wraps all print related
 * function from a known iNews PrintServer.
 * 
 * 
 */
public class INewsPrintServer implements PrintServer {

	/**
	 * Base URL to which the /psrv suffixes are appended; toString also returns it.
	 */
	private String url;

	/**
	 * Last parsed state document; it keeps its earlier value when a reloaded document fails to
	 * parse.
	 */
	private Document state;

	/**
	 * Raw style text as returned by the server, handed unchanged to the static parser.
	 */
	private String printStyles;

	/**
	 * Paths relative to the base URL for the state, style list and print resources.
	 */
	static String STATE_SUFFIX = "/psrv/state";
	static String PRINTSTYLE_SUFFIX = "/psrv/printstyles";

	static String PRINT_SUFFIX = "/psrv/print";

	/**
	 * There might be the sensefull option to not reload the system state or
	 * print styles lazily
	 */
	boolean alwaysReload = true;

	Logger logger = Logger.getLogger(INewsPrintServer.class.getCanonicalName());

	public INewsPrintServer(String url) {
		this.url = url;
	}

	@Override
	public PrintServerState getPrintServerState() throws PrintServerException {
		Document state = getState();
		if (state == null) {
			return PrintServerState.DOWN;
		}
		// The state attribute is upper-cased and compared with the enum names, so "online" gives
		// ONLINE, while any value other than ONLINE or OFFLINE gives DOWN.
		Node n = state.selectSingleNode("//printserver/status");
		String s = n.valueOf("@state");
		if (s.toUpperCase().equals(PrintServerState.ONLINE.toString()))
			return PrintServerState.ONLINE;
		if (s.toUpperCase().equals(PrintServerState.OFFLINE.toString()))
			return PrintServerState.OFFLINE;
		return PrintServerState.DOWN;
	}

	@Override
	public List<PrintStyle> getPrintStyles(Request request)
			throws PrintServerException {

		// The system ID selects the block of the style text. For requests that are not
		// INewsRequests the queue stays null, and the parser turns a null queue into an empty
		// string.
		String system = request.getSystemID();
		String queue = null;

		if (request instanceof INewsRequest) {
			queue = ((INewsRequest) request).getQueue();
		}

		String printstylesString = getPrintstyles();

		return getPrintStyles(system, queue, printstylesString);
	}

	@Override
	public List<RequestType> getTypes(Request request)
			throws PrintServerException {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public Response sendRequest(Request request) throws PrintServerException {

		if (!(request instanceof INewsRequest)) {
			throw new PrintServerException(Messages
					.getString("INewsPrintServer.6")); //$NON-NLS-1$
		}

		INewsRequest inewsrequest = (INewsRequest) request;

		/**
		 * Create the print request. Include stories only if they are defined
		 * (it does not matter if an iNews type supports stories - it will be
		 * ignored).
		 */
		String requestString = "/" + inewsrequest.getSystemID() + "/"
				+ inewsrequest.getQueue() + "?style="
				+ inewsrequest.getPrintStyle().getID() + "&type="
				+ inewsrequest.getType().getID();

		// Stories are joined with commas, so {"a","b"} adds &stories=a,b; a null or empty array
		// adds nothing.
		String[] stories = inewsrequest.getStories();
		if (stories != null && stories.length > 0) {
			requestString += "&stories=";
			for (int i = 0; i < stories.length; i++) {
				if (i > 0) {
					requestString += ",";
				}
				requestString += stories[i];
			}
		}

		// For system SYS, queue Q, style S and type T the target becomes
		// url/psrv/print/SYS/Q?style=S&type=T.
		requestString = url + PRINT_SUFFIX + requestString;

		Client c = ClientBuilder.newClient();
		WebTarget wt = c.target(requestString);

		String printout;
		try {
			// The reply is read as a string, to be parsed below with the reader from createReader.
			printout = wt.request().accept(MediaType.APPLICATION_XML)
					.get(String.class);
		} catch (WebApplicationException e) {
			// For HTTP error responses the server's body text, if present, is added to the
			// message; without a body the original exception becomes the cause.
			javax.ws.rs.core.Response r = e.getResponse();
			String s = r.hasEntity() ? r.readEntity(String.class) : null;

			if (s != null) {
				throw new PrintServerException(Messages.getString("INewsPrintServer.15") + //$NON-NLS-1$
						"\n" + s); //$NON-NLS-1$
			}

			throw new PrintServerException(Messages
					.getString("INewsPrintServer.15"), e); //$NON-NLS-1$

		} catch (Exception e) {
			// Any other failure, such as a connection error, is wrapped with its own message. A
			// PrintServerException thrown in the catch above passes through, because sibling catch
			// clauses do not cover each other.
			throw new PrintServerException(e.getMessage(), e);
		} finally {
			// Runs on both the success path and the failure path, so the client is released either
			// way.
			c.close();
		}

		Document printoutxml = null;
		SAXReader reader = createReader();
		try {
			// A reply that is not well-formed XML is logged and then thrown as
			// PrintServerException.
			printoutxml = reader.read(new StringReader(printout));
		} catch (DocumentException e) {
			logger.error(Messages.getString("INewsPrintServer.16"), e); //$NON-NLS-1$
			throw new PrintServerException(Messages.getString("INewsPrintServer.16"), e); //$NON-NLS-1$
		}

		// Each attachment element gives the name from @name, the type from @type, and the content
		// as Base64 text. The @type value must equal a FileType constant name exactly, or
		// Enum.valueOf throws IllegalArgumentException.
		List<Node> atts = printoutxml.selectNodes("//response/attachment");

		List<ResponseAttachment> attachments = new ArrayList<ResponseAttachment>();

		for (Node att : atts) {
			ResponseAttachment ra = new ResponseAttachment(
					att.valueOf("@name"), FileType.valueOf(FileType.class, att
							.valueOf("@type")), Base64.decodeBase64(att
							.getText().getBytes()));
			attachments.add(ra);
		}

		return new Response(attachments
				.toArray(new ResponseAttachment[atts.size()]));
	}

	@Override
	public SystemState getSystemState(String systemID)
			throws PrintServerException, UnknownSystemException {
		// Returns null rather than a state when no state document could be obtained.
		Document state = getState();
		if (state == null) {
			return null;
		}
		// The loop returns the state of the first system element whose name equals the ID exactly,
		// case included.
		List<Node> list = getState().selectNodes("//printserver/systems/system");
		for (Node system : list) {
			String id = system.valueOf("@name");
			if (id != null && id.equals(systemID)) {
				// A known system whose state is neither ONLINE nor OFFLINE is reported as OFFLINE.
				String sysstate = system.valueOf("@state");
				if (sysstate.toUpperCase().equals(SystemState.ONLINE.toString()))
					return SystemState.ONLINE;
				if (sysstate.toUpperCase().equals(SystemState.OFFLINE.toString()))
					return SystemState.OFFLINE;
				return SystemState.OFFLINE;
			}
		}
		// When no system element carries that name, the exception names both the ID and the server
		// URL.
		throw new UnknownSystemException(Messages
				.getString("INewsPrintServer.21") + systemID + ", " + url);
	}

	@Override
	public List<String> getSystemIDs() throws PrintServerException {
		List<String> ids = new ArrayList<String>();
		Document state = getState();
		// Null, not an empty list, signals that no state document is available.
		if (state == null) {
			return null;
		}
		List<Node> list = state.selectNodes("//printserver/systems/system");
		for (Node system : list) {
			String id = system.valueOf("@name");
			if (id != null)
				ids.add(id);
		}
		return ids;
	}

	private Document getState() throws PrintServerException {

		// With alwaysReload true, every call fetches the document again; the cached one is reused
		// only when the flag is false.
		if (state == null || alwaysReload) {

			Client c = ClientBuilder.newClient();
			WebTarget wt = c.target(url + STATE_SUFFIX);

			String xml = null;

			try {
				xml = wt.request().accept(MediaType.APPLICATION_XML)
						.get(String.class);
			} catch (WebApplicationException e) {
				javax.ws.rs.core.Response r = e.getResponse();
				String s = r.hasEntity() ? r.readEntity(String.class) : null;

				if (s != null) {
					throw new PrintServerException(Messages.getString("INewsPrintServer.27") + //$NON-NLS-1$
							"\n" + s); //$NON-NLS-1$
				}

				throw new PrintServerException(Messages
						.getString("INewsPrintServer.27"), e); //$NON-NLS-1$

			} catch (Exception e) {
				throw new PrintServerException(e.getMessage(), e);
			} finally {
				c.close();
			}

			SAXReader reader = createReader();
			try {
				// A parse failure is only logged. The field keeps its previous document, or null
				// on the first load, and getPrintServerState reports null as DOWN.
				state = reader.read(new StringReader(xml));
			} catch (DocumentException e) {
				logger.error(Messages.getString("INewsPrintServer.16"), e); //$NON-NLS-1$
			}
		}
		return state;
	}

	private SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			// External general entities, external parameter entities and external DTD loading are
			// switched off. If the parser does not support one of these features, a warning is
			// logged and the reader is still returned.
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			reader.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
		} catch (SAXException e) {
			logger.warn(e.getMessage(), e);
		}
		// Any external entity that still gets resolved is replaced by empty input.
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	private String getPrintstyles() throws PrintServerException {

		// Follows the same reload rule as getState, but here every failure is thrown rather than
		// logged.
		if (printStyles == null || alwaysReload) {

			Client c = ClientBuilder.newClient();
			WebTarget wt = c.target(url + PRINTSTYLE_SUFFIX);

			try {
				printStyles = wt.request().accept(MediaType.APPLICATION_XML)
						.get(String.class);
			} catch (WebApplicationException e) {
				javax.ws.rs.core.Response r = e.getResponse();
				String s = r.hasEntity() ? r.readEntity(String.class) : null;
				// The error body is appended directly after the message, with no line break, and
				// the original exception is kept as the cause.
				throw new PrintServerException(Messages.getString("INewsPrintServer.30") + //$NON-NLS-1$
						(s != null ? s : ""), e); //$NON-NLS-1$
			} catch (Exception e) {
				throw new PrintServerException(Messages
						.getString("INewsPrintServer.30"), e); //$NON-NLS-1$
			} finally {
				c.close();
			}
		}
		return printStyles;
	}

	/**
	 * Parses the 'printstyles' command from an iNews print servers text file,
	 * traversing to the given system, and if the queue is not null matching the
	 * 'queues' regex.
	 * 
	 * @param system
	 *            The system to match, if null being the 'default' entry.
	 * @param queue
	 *            The queue to match, if system is not null.
	 * @param printstylesString
	 *            The text file containing this information.
	 * @return
	 */
	protected static List<PrintStyle> getPrintStyles(String system,
			String queue, String printstylesString) {

		// A null queue becomes the empty string so that the regex matching below has input;
		// pattern .* then fully matches it.
		if (queue == null) {
			queue = "";
		}

		/**
		 * Get the appropriate system block.
		 */
		StringReader sr = new StringReader(printstylesString);
		BufferedReader bl = new BufferedReader(sr);
		String line;

		String systemPrintStyles = "";
		// Set at the first [..] header line; lines that come before any header are collected for
		// every system.
		boolean anySystemFound = false;
		boolean found = false;
		try {
			while ((line = bl.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[")) {
					anySystemFound = true;
				}
				// With a null system every header counts as a match, so all non-header lines are
				// collected. Otherwise collecting starts after the line beginning with [system]
				// and stops at the next header. For example, for system B in "[A] / @.* / x.sty X
				// / [B] / @q1 / y.sty Y", only "@q1" and "y.sty Y" are kept.
				if ((system == null && line.startsWith("["))
						|| (line.startsWith("[" + system + "]"))) {
					found = true;
				} else if (anySystemFound && !found) {
					continue;
				} else if (line.startsWith("[")) {
					if (system != null) {
						break;
					}
				} else {
					systemPrintStyles += line.concat("\n");
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				bl.close();
			} catch (IOException e) {
			}
			sr.close();
		}

		// Entries from blocks that matched the queue, and, separately, entries from nomatch
		// blocks.
		List<PrintStyle> printstyles = new ArrayList<PrintStyle>();
		List<PrintStyle> noMatchPrintstyles = new ArrayList<PrintStyle>();

		/**
		 * And now get all printstyle entries that befit this queue.
		 */
		boolean currentMatch = true;
		// currentMatch starts true, so entries before the first @ line are taken for any queue.
		// noMatch stays true until some block fully matches the queue.
		boolean noMatch = true;
		boolean currentNoMatch = false;

		sr = new StringReader(systemPrintStyles);
		bl = new BufferedReader(sr);

		try {

			nextLine: while ((line = bl.readLine()) != null) {

				/**
				 * Break on / create a new blank printstyle entity.
				 */
				if (line.startsWith("@")) {
					/* A new block started for a queues matching again. */
					currentMatch = false;
					currentNoMatch = false;
					// The text after @ is either a regex for queue names or nomatch, in any letter
					// case, which marks fallback entries.
					String pattern = line.substring(1, line.length());
					if (pattern.toLowerCase().equals("nomatch")) {
						currentNoMatch = true;
					} else if (system == null) {
						// Without a system, every block that is not a nomatch block is accepted
						// regardless of the queue.
						currentMatch = true;
					} else {
						Pattern queuePattern = Pattern.compile(pattern);
						Matcher matcher = queuePattern.matcher(queue);
						boolean positivMatch = false;
						// find can return partial hits, so each hit is compared with the whole
						// queue. For example, pattern q1 against queue q10 finds q1, which differs
						// from q10, so the block is skipped.
						while (matcher.find()) {
							String group = matcher.group();
							/**
							 * We need a full, not only a partial, match.
							 */
							if (group.equals(queue)) {
								positivMatch = true;
								currentMatch = positivMatch;
								noMatch = false;
								// Moves straight on to the next line once a full match has been
								// found.
								continue nextLine;
							}
						}
						currentMatch = positivMatch;
					}

					/**
					 * If we have a positive match, we might have a new entry.
					 */
				} else if (currentMatch || currentNoMatch) {
					// An entry splits at its first tab, or otherwise at its first space, into file
					// and display name: "x.sty Style X" gives file x.sty and name Style X. Lines
					// containing neither are ignored.
					int sep = line.indexOf("\t");
					if (sep == -1) {
						sep = line.indexOf(" ");
					}
					if (sep != -1) {
						String file = line.substring(0, sep).trim();
						String name = line.substring(sep, line.length())
								.trim();
						if (currentMatch) {
							printstyles.add(new PrintStyle(file, name));
						} else if (currentNoMatch) {
							noMatchPrintstyles.add(new PrintStyle(file, name));
						}
					}
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				bl.close();
			} catch (IOException e) {
			}
			sr.close();
		}

		// Fallback entries are added only when no block matched the queue, and always when no
		// system was given.
		if (noMatch || system == null) {
			printstyles.addAll(noMatchPrintstyles);
		}

		return printstyles;
	}

	@Override
	public String toString() {
		return url;
	}
}
