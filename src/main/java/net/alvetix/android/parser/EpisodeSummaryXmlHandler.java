/*
 * Reads an episode summary response with SAX into one EpisodeSummary. A result element creates the
 * object, and closing name or summary elements copy the text buffered since the last start tag
 * into it. If several result elements appear, getEpisodeSummary returns the last one. If none
 * appears, it returns null.
 */
package net.alvetix.android.parser;

import net.alvetix.android.dto.EpisodeSummary;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpisodeSummaryXmlHandler extends DefaultHandler {
	private EpisodeSummary episodeSummary;
	private StringBuffer tempValue;
	private boolean currentElement;
	private String currentValue;

	public EpisodeSummaryXmlHandler() {
		super();
		tempValue = new StringBuffer();
	}

	public EpisodeSummary getEpisodeSummary() {
		return episodeSummary;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		tempValue.setLength(0);
		if (localName.equals("result")) {

			// The name and summary elements must sit after a result start tag, since they write
			// into this object.
			episodeSummary = new EpisodeSummary();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		tempVal = tempValue.toString();

		if (localName.equalsIgnoreCase("name")) {
			episodeSummary.setEpisodeName(tempVal);
		} else if (localName.equalsIgnoreCase("summary")) {
			episodeSummary.setSummary(tempVal);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		tempValue.append(ch, start, length);

	}
}
