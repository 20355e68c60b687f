/*
 * Parses a season listing with SAX into a list of Episode objects, one per result element. Each
 * start tag clears tempValue, and the characters callbacks fill it. When a recognised field
 * element closes, its text goes into the episode from the latest result. Callers read the list
 * through getEpisodes after parsing.
 */
package net.alvetix.android.parser;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SeasonXmlHandler extends DefaultHandler {
	private final ArrayList<Episode> episodeList = new ArrayList<Episode>();
	private Episode currentEpisode;
	private StringBuffer tempValue;
	private boolean currentElement;
	private String currentValue;

	public SeasonXmlHandler() {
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

		// This reset keeps each closing field's text limited to what arrived after the most recent
		// start tag.
		tempValue.setLength(0);

		if (localName.equals("result")) {
			currentEpisode = new Episode();
			// Adding the episode at its start tag means the list keeps document order, and the
			// later field setters modify an object already in the list.
			episodeList.add(currentEpisode);
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		tempVal = tempValue.toString();

		// Every field branch writes to currentEpisode, so these elements must appear inside a
		// result element. The names are matched without regard to case.
		if (localName.equalsIgnoreCase("episodename")) {
			currentEpisode.setEpisodeName(tempVal);
		} else if (localName.equalsIgnoreCase("episodenumber")) {
			currentEpisode.setEpisodeNumber(tempVal);
		} else if (localName.equalsIgnoreCase("episodeseason")) {
			currentEpisode.setEpisodeSeason(tempVal);
		} else if (localName.equalsIgnoreCase("episodedate")) {
			currentEpisode.setEpisodeDate(tempVal);
		} else if (localName.equalsIgnoreCase("showid")) {
			// Integer.valueOf needs plain integer text. For example, "301" gives 301, while an
			// empty showid throws NumberFormatException and ends the parse.
			currentEpisode.setShowId(Integer.valueOf(tempVal));
		} else if (localName.equalsIgnoreCase("title")) {
			currentEpisode.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("episodesLeft")) {
			currentEpisode.setEpisodesLeft(tempVal);
		} else if (localName.equalsIgnoreCase("seasonsLeft")) {
			currentEpisode.setSeasonsLeft(tempVal);
		} else if (localName.equalsIgnoreCase("seasonnumber")) {
			currentEpisode.setSeasonNumber(tempVal);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		tempValue.append(ch, start, length);
	}
}
