package net.alvetix.android.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the timespent answer, <results><shows>N</shows><episodes>N</episodes><minutes>N</minutes></results>.
 * Each value stays null until its element has been read.
 */
public class TimeSpentXmlHandler extends DefaultHandler {
	private StringBuffer tempValue;
	private String shows;
	private String episodes;
	private String minutes;

	public TimeSpentXmlHandler() {
		super();
		tempValue = new StringBuffer();
	}

	public String getShows() {
		return shows;
	}

	public String getEpisodes() {
		return episodes;
	}

	public String getMinutes() {
		return minutes;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		// Every start tag clears the buffer, so the end of a leaf element sees only its own text.
		tempValue.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal = tempValue.toString().trim();
		if (localName.equalsIgnoreCase("shows")) {
			shows = tempVal;
		} else if (localName.equalsIgnoreCase("episodes")) {
			episodes = tempVal;
		} else if (localName.equalsIgnoreCase("minutes")) {
			minutes = tempVal;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text node in several chunks, so the chunks are appended.
		tempValue.append(ch, start, length);
	}
}
