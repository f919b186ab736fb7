/*
 * Runs the print path by hand. It prints one fixed queue with a fixed stylesheet, asking for both
 * PDF and FO, prints a status text for every system, and writes each returned attachment into a
 * fixed directory.
 */
package de.calvito.printmanager.printserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

public class PrintServerTest {

	public static void main(String[] args) {
		PrintServer printServer = PrintServer.getInstance();
		// stories stays null, so PrintJob prints every story in the queue, and the result is
		// printservertest.pdf followed by printservertest.fo.
		PrintRequest request = new PrintRequest();
		request.system = "NRCS26";
		request.queue = "training.rundown";
		request.printstyle = "zdf-neu2.xsl";
		request.requestType = PrintRequest.PDF_AND_FO_REQUEST;
		request.id = "printservertest";

		Map<String, PrintServer.SYSTEM_STATE> systemStates = PrintServer.getInstance().getSystemStates();
		// The status text is "online", then "0", then one "name STATE" line for each system, such
		// as "NRCS26 ONLINE".
		String statusString = "online";
		String iNewsStatusFileVersion = "0";
		statusString += System.getProperty("line.separator") + iNewsStatusFileVersion;
		for (Map.Entry<String, PrintServer.SYSTEM_STATE> e : systemStates.entrySet()) {
			statusString += System.getProperty("line.separator") + e.getKey() + " " + e.getValue();
		}
		System.out.println("status is:\n" + statusString);
		
		try {
			List<ResponseAttachment> attachments = printServer.print(request);
			String dir = "C:\\temp\\";
			for (ResponseAttachment attachment : attachments) {
			    System.out.println("Save response attachment " + dir + attachment.getName());
			    
				File f = new File(dir+attachment.getName());
				
				FileOutputStream fw = new FileOutputStream(f);
				try {
					fw.write(attachment.getContent());
				} finally {
					// Closing in finally releases the file even when the write fails.
					fw.close();
				}
			}
			
		} catch (PrintServerException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
