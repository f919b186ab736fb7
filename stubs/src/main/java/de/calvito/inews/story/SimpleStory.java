/*
 * Stand-in for the iNEWS access library, which can't be had here. NSML is SGML-like (unquoted
 * attribute values, unclosed tags); jsoup's XML parser turns it into well-formed XML.
 */
package de.calvito.inews.story;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;

public class SimpleStory implements IStory {
	private String xml;

	@Override
	public void setNSML(String nsml) throws StoryFormatException {
		Document doc = parse(nsml);
		Element root = doc.selectFirst("nsml");
		if (root == null) {
			throw new StoryFormatException("No NSML story: " + (nsml.length() > 40 ? nsml.substring(0, 40) : nsml));
		}
		xml = root.outerHtml();
	}

	private static Document parse(String nsml) {
		Document doc = Parser.xmlParser().parseInput(nsml, "");
		doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
				.escapeMode(Entities.EscapeMode.xhtml).prettyPrint(false);
		return doc;
	}

	@Override
	public String getXML() {
		return xml;
	}
}
