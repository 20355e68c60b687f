/*
 * Parses a list of movies with SAX into Episode objects, one per result element. Text collected in
 * tempValue since the last start tag is copied into the latest episode when movieid, title,
 * imageUrl or release_date closes. The release date is stored as the episode date. Callers read
 * the list through getEpisodes.
 */
package net.alvetix.android.parser;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyMoviesXmlHandler extends DefaultHandler {
	private final ArrayList<Episode> episodeList = new ArrayList<Episode>();
	/**
	 * These two fields are protected rather than private, so subclasses in the same package can
	 * reach the current episode and the text buffer.
	 */
	protected Episode currentEpisode;
	protected StringBuffer tempValue;
	private boolean currentElement;
	private String currentValue;

	public MyMoviesXmlHandler() {
		super();
		tempValue = new StringBuffer();
	}

	public ArrayList<Episode> getEpisodes() {
		return episodeList;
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
			currentEpisode = new Episode();
			// The episode joins the list as soon as its start tag is seen, and the closing field
			// tags then fill that same object.
			episodeList.add(currentEpisode);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		tempVal = tempValue.toString();
		if (localName.equalsIgnoreCase("movieid")) {
			// Integer.valueOf throws NumberFormatException for text that is not a plain integer,
			// e.g. "12" works but "12 " fails.
			currentEpisode.setShowId(Integer.valueOf(tempVal));
		} else if (localName.equalsIgnoreCase("title")) {
			currentEpisode.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("imageUrl")) {
			currentEpisode.setImageUrl(tempVal);
		} else if (localName.equalsIgnoreCase("release_date")) {
			currentEpisode.setEpisodeDate(tempVal);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		tempValue.append(ch, start, length);
	}
}
