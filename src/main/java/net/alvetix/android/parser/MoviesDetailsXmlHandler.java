/*
 * Parses a movie details response with SAX into a Details object, reusing the show fields for
 * movie data. A result element creates the object. Each known field element that closes copies the
 * text buffered since the last start tag into a setter. Several movie elements map onto
 * differently named fields: summary becomes the description, release_date becomes premiered, imdb
 * becomes genre, and watched becomes active. Callers read the result through getDetails.
 */
package net.alvetix.android.parser;

import android.util.Log;

import net.alvetix.android.dto.Details;
import net.alvetix.android.dto.Episode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MoviesDetailsXmlHandler extends DefaultHandler {
	private Details details;
	private Episode currentEpisode;
	private StringBuffer tempValue;
	private StringBuffer description;
	private boolean isDescription;
	private boolean currentElement;
	private String currentValue;

	public MoviesDetailsXmlHandler() {
		super();
		tempValue = new StringBuffer();
	}

	public Details getDetails() {
		return details;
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
			// Every field below writes into this object, so the result element must come before
			// them.
			details = new Details();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		tempVal = tempValue.toString();

		// Logs each closing element with its text at verbose level.
		Log.v("movies", localName + " : " + tempVal);
		if (localName.equalsIgnoreCase("title")) {
			details.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("movieid")) {
			// The movie id goes into the show id field. Integer.valueOf throws
			// NumberFormatException unless the text is a plain integer such as "17".
			details.setShowId(Integer.valueOf(tempVal));
		} else if (localName.equalsIgnoreCase("summary")) {
			details.setDescription(tempVal);
		} else if (localName.equalsIgnoreCase("trailer")) {
			details.setTrailer(tempVal);
		} else if (localName.equalsIgnoreCase("imageUrl")) {
			details.setImageUrl(tempVal);
		} else if (localName.equalsIgnoreCase("release_date")) {
			details.setPremiered(tempVal);
		} else if (localName.equalsIgnoreCase("imdb")) {
			details.setGenre(tempVal);
		} else if (localName.equalsIgnoreCase("inwl")) {
			details.setInwatchlist(tempVal);
		} else if (localName.equalsIgnoreCase("watched")) {
			details.setActive(tempVal);
		} else if (localName.equalsIgnoreCase("title")) {
			details.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("shouldshowlimit")) {
			details.setshouldshowlimit(tempVal);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (isDescription) {
			description.append(new String(ch, start, length));
		} else
			tempValue.append(ch, start, length);
	}
}
