/*
 * Parses an XML response with SAX into a list of Episode objects, one per result element. The
 * parser calls startElement, characters and endElement in document order. Text builds up in
 * tempValue and is copied into the episode from the latest result element when a known field
 * element closes. Callers read the list through getEpisodes after parsing.
 */
package net.alvetix.android.parser;

import android.util.Log;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AddShowXmlHandler extends DefaultHandler {
	private final ArrayList<Episode> episodeList = new ArrayList<Episode>();
	private Episode currentEpisode;
	private StringBuffer tempValue;
	private boolean currentElement;
	private String currentValue;

	public AddShowXmlHandler() {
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

		// Clearing at every start tag means a closing field sees only the text written since the
		// most recent opening tag.
		tempValue.setLength(0);
		if (localName.equals("result")) {
			currentEpisode = new Episode();
			// The episode joins the list before its fields arrive, so the later setters fill the
			// object already in the list.
			episodeList.add(currentEpisode);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		tempVal = tempValue.toString();
		if (localName.equalsIgnoreCase("showid")) {
			// Integer.valueOf does not trim, so "42" parses but " 42" throws NumberFormatException
			// and stops the parse.
			currentEpisode.setShowId(Integer.valueOf(tempVal));
		} else if (localName.equalsIgnoreCase("title")) {
			currentEpisode.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("inwatchlist")) {
			currentEpisode.setInWatchList(tempVal);
		} else if (localName.equalsIgnoreCase("imageUrl")) {
			currentEpisode.setImageUrl(tempVal);
		} else if (localName.equalsIgnoreCase("nottracking")) {
			Log.i("az9", "nottracking");
			currentEpisode.setNottracking(tempVal);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		tempValue.append(ch, start, length);
	}
}
