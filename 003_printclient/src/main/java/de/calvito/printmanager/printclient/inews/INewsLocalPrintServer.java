/*
 * Handles print requests for a single system on the local machine by calling LocalPrintServer
 * directly instead of a remote service. Print styles come from a text file in the style sheet
 * directory and are parsed with INewsPrintServer's static parser. A print turns the request into
 * option/value arguments, lets LocalPrintServer write its output into java.io.tmpdir, then reads
 * back and deletes the files whose names start with the generated output name. Server and system
 * state are fixed at ONLINE. When no directory was set, the style sheet directory falls back to a
 * stylesheets folder under the program path from PrintClientConfiguration.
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
import de.calvito.printmanager.printclient.configuration.PrintClientConfiguration;
import de.calvito.printmanager.printclient.messages.Messages;

import calvito.printmanager.server.localprint.LocalPrintServer;
import calvito.printmanager.server.localprint.LocalPrintServerException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of an iNews Local Print Server. This can be used when the
 * Print Send-To Module works with local print.
 * 
 * 
 */
public class INewsLocalPrintServer implements PrintServer {

	/**
	 * Subdirectory below the program path, used only when no style sheet directory has been set.
	 */
	static String STYLESHEETS_DIR = "stylesheets";

	/**
	 * Name of the style list file, looked up inside the style sheet directory by getPrintStyles.
	 */
	public String localStyleSheetFile = "iNewsSystems.txt";

	/**
	 * Passed to LocalPrintServer as the value of the -e option; INewsPrintServerFactory overwrites
	 * it through setEncoding.
	 */
	public String encoding = "UTF-16LE";

	// the one system to 'serve' for
	private List<String> systemIDs = new ArrayList<String>(1);

	/**
	 * Stays null until it is set or first read; getPrintStylesDirectory then stores the default
	 * here and reuses it.
	 */
	private String printStylesDirectory;

	/**
	 * This ID is the only entry getSystemIDs returns until setSystemID replaces it.
	 */
	public INewsLocalPrintServer(String systemID) {
		systemIDs.add(systemID);
	}

	/**
	 * No remote status is queried, so the local server always reports ONLINE.
	 */
	@Override
	public PrintServerState getPrintServerState() {
		return PrintServerState.ONLINE;
	}

	@Override
	public List<PrintStyle> getPrintStyles(Request request)
			throws PrintServerException {

		// Requests that are not INewsRequests leave the queue null.
		String queue = null;

		if (request instanceof INewsRequest) {
			queue = ((INewsRequest) request).getQueue();
		}

		String printstylesFile = getPrintStylesDirectory() + File.separator
				+ getLocalStyleSheetFile();
		String printstylesString = null;
		try {
			// new String(byte[]) decodes the file with the platform default charset.
			printstylesString = new String(readFile(new File(printstylesFile)));
		} catch (IOException e) {
			throw new PrintServerException(Messages
					.getString("INewsLocalPrintServer.3") + printstylesFile, e); //$NON-NLS-1$
		}

		// A null system makes the parser take every block of the file and accept every queue
		// pattern, so the queue read above does not narrow the result, and nomatch entries are
		// always appended.
		return INewsPrintServer.getPrintStyles(null, queue, printstylesString);
	}

	@Override
	public List<String> getSystemIDs() {
		return systemIDs;
	}

	@Override
	public SystemState getSystemState(String systemID) {
		return SystemState.ONLINE;
	}

	@Override
	public List<RequestType> getTypes(Request request) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public Response sendRequest(Request request) throws PrintServerException {

		if (!(request instanceof INewsRequest)) {
			throw new PrintServerException(Messages
					.getString("INewsLocalPrintServer.5")); //$NON-NLS-1$
		}

		INewsRequest inewsrequest = (INewsRequest) request;

		// The style ID is used directly as a file name inside the style sheet directory.
		String styleFile = getPrintStylesDirectory() + File.separator
				+ request.getPrintStyle().getID();

		// A millisecond timestamp names the output, for example 123.pdf; the same string is the
		// prefix used below to find the result files.
		final String printout = System.currentTimeMillis() + ".pdf";

		String tempDir = System.getProperty("java.io.tmpdir");

		// Each option is followed by its value as a separate element, in the form of a command
		// line.
		List<String> arguments = new ArrayList<String>();
		arguments.add("-t");
		arguments.add(tempDir);
		arguments.add("-s");
		arguments.add(styleFile);
		arguments.add("-o");
		arguments.add(tempDir + File.separator + printout);
		arguments.add("-p");
		arguments.add(request.getSystemID());
		arguments.add("-q");
		arguments.add(inewsrequest.getQueue());
		arguments.add("-type");
		arguments.add(inewsrequest.getType().getID());
		arguments.add("-e");
		arguments.add(encoding);

		// Stories are joined with single spaces into one argument, so {"a","b"} gives "a b"; null
		// or empty stories omit the -stories option entirely.
		if (inewsrequest.getStories() != null
				&& inewsrequest.getStories().length > 0) {
			arguments.add("-stories");
			String stories = new String();
			for (int i = 0; i < inewsrequest.getStories().length; i++) {
				if (i > 0) {
					stories += " ";
				}
				stories += inewsrequest.getStories()[i];
			}
			arguments.add(stories);
		}

		LocalPrintServer lps = new LocalPrintServer();

		try {
			// Failures of the local print are rewrapped so that callers only see
			// PrintServerException.
			lps.print(arguments.toArray(new String[arguments.size()]));
		} catch (LocalPrintServerException e) {
			throw new PrintServerException(e);
		}

		/**
		 * Collect the results.
		 */
		File temp = new File(tempDir);
		// Picks up the output file and any other file in the temp directory whose name begins with
		// the generated name.
		File[] result = temp.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {

				return name.startsWith(printout);

			}
		});

		/**
		 * Load the result files. Delete them afterwards.
		 */
		List<ResponseAttachment> ras = new ArrayList<ResponseAttachment>();
		try {
			for (File f : result) {
				// The attachment type comes from the file's ending; an unrecognized ending gives a
				// null type.
				FileType ft = fileTypeFromName(f);
				byte[] content = readFile(f);
				ras.add(new ResponseAttachment(f.getName(), ft, content));
			}
		} catch (IOException e) {
			throw new PrintServerException(Messages
					.getString("INewsLocalPrintServer.16"), e); //$NON-NLS-1$
		} finally {
			// Runs after reading succeeds or fails, so deletion is attempted for each result file
			// either way.
			for (File f : result) {
				f.delete();
			}
		}

		return new Response(ras.toArray(new ResponseAttachment[ras.size()]));
	}

	/**
	 * Sets the system ID for this instance, overwriting the constructing ID.
	 * 
	 * @param systemID
	 *            The system ID in question.
	 */
	void setSystemID(String systemID) {
		// A fresh list is created, so a list obtained earlier from getSystemIDs still holds the
		// old ID.
		this.systemIDs = new ArrayList<String>(1);
		systemIDs.add(systemID);
	}

	/**
	 * Sets the directory where the style sheets lie on the local directory.
	 * 
	 * @param printStylesDirectory
	 */
	public void setPrintStylesDirectory(String printStylesDirectory) {
		this.printStylesDirectory = printStylesDirectory;
	}

	public String getPrintStylesDirectory() throws PrintServerException {
		if (printStylesDirectory == null) {
			// PrintClientConfiguration reads the program path from the printclient.home system
			// property; the default built from it is cached in the field.
			printStylesDirectory = PrintClientConfiguration.getInstance()
					.getProgramPath()
					+ File.separatorChar
					+ STYLESHEETS_DIR;
		}
		return printStylesDirectory;
	}

	public String getLocalStyleSheetFile() {
		return localStyleSheetFile;
	}

	public void setLocalStyleSheetFile(String localStyleSheetFile) {
		this.localStyleSheetFile = localStyleSheetFile;
	}

	byte[] readFile(File file) throws IOException {
		FileInputStream fs = null;
		// The buffer is sized from the file length at call time; readFully fills it exactly, or
		// throws EOFException if the file holds fewer bytes.
		byte[] result = new byte[(int) file.length()];
		try {
			fs = new FileInputStream(file);
			new DataInputStream(fs).readFully(result);
		} catch (IOException e) {
			throw e;
		} finally {
			if (fs != null) {
				try {
					// Errors on close are swallowed so they cannot replace the read result or an
					// exception already thrown.
					fs.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	FileType fileTypeFromName(File file) {
		FileType ft = null;
		// Matching is on the lowercased name's ending and needs no dot, so "a.PDF" maps to PDF.
		String filename = file.getName().toLowerCase();
		if (filename.endsWith("pdf")) {
			ft = FileType.PDF;
		} else if (filename.endsWith("xml")) {
			ft = FileType.XML;
		} else if (filename.endsWith("fo")) {
			ft = FileType.FO;
		} else if (filename.endsWith("nsml")) {
			ft = FileType.NSML;
		}
		return ft;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
