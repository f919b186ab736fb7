/*
 * Plain data holder for one print call: system, queue, optional story ids, stylesheet, request
 * type constant, and the id that names the output attachments.
 */
package de.calvito.printmanager.printserver;

public class PrintRequest {
	public static String PDF_REQUEST = "PDF_REQUEST";
	public static String PDF_AND_FO_REQUEST = "PDF_AND_FO_REQUEST";
	public static String PDF_AND_XML_REQUEST = "PDF_AND_XML_REQUEST";
	public String id;
	public String queue;
	public String system;
	public String user;
	public String password;
	public String requestType;
	public String[] stories;
	public String printstyle;
}
