/*
 * Parses the details document for one show with SAX into a single Details object. Each start tag
 * opens one of three things: the details object, a next or previous Episode attached to it, or a
 * separate description buffer. When a field element closes, its text is routed to the details
 * object or to the episode opened most recently. Callers read the result through getDetails, which
 * is null until a details element has started.
 */
package net.alvetix.android.parser;

import net.alvetix.android.dto.Details;
import net.alvetix.android.dto.Episode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DetailsXmlHandler extends DefaultHandler {
	private Details details;
	private Episode currentEpisode;
	private StringBuffer tempValue;
	private StringBuffer description;
	private boolean isDescription;
	private boolean currentElement;
	private String currentValue;

	public DetailsXmlHandler() {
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

		// Resetting here keeps each field's text apart from its siblings; the description text is
		// kept in its own buffer, so this reset does not touch it.
		tempValue.setLength(0);
		// Start tags are matched case-sensitively, while end tags below use equalsIgnoreCase. The
		// details element must come before nextEpisode or prevEpisode, because those attach their
		// episode to it.
		if (localName.equals("details")) {
			details = new Details();
		} else if (localName.equals("nextEpisode")) {
			currentEpisode = new Episode();
			details.setNextEpisode(currentEpisode);
		} else if (localName.equals("prevEpisode")) {
			currentEpisode = new Episode();
			details.setPrevEpisode(currentEpisode);
		} else if (localName.equals("description")) {
			// While isDescription is true, all text goes to this buffer, even across nested start
			// tags, which only clear tempValue.
			description = new StringBuffer();
			isDescription = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		tempVal = tempValue.toString();

		// Fields such as title go to the details object no matter how deeply they are nested; only
		// the episode-specific names below go to currentEpisode.
		if (localName.equalsIgnoreCase("title")) {
			details.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("imageUrl")) {
			details.setImageUrl(tempVal);
		} else if (localName.equalsIgnoreCase("description")) {
			isDescription = false;
			details.setDescription(description.toString());
		} else if (localName.equalsIgnoreCase("genre")) {
			details.setGenre(tempVal);
		} else if (localName.equalsIgnoreCase("youMayLike")) {
			// Lists use a double comma as separator, e.g. "A,,B" gives ["A", "B"]. Trailing empty
			// parts are dropped by split, and an empty text gives [""].
			details.setYouMayLike(tempVal.split(",,"));
		} else if (localName.equalsIgnoreCase("youMayLikeIds")) {
			details.setYouMayLikeIds(tempVal.split(",,"));
		} else if (localName.equalsIgnoreCase("inwatchlist")) {
			details.setInwatchlist(tempVal);
		} else if (localName.equalsIgnoreCase("active")) {
			details.setActive(tempVal);
		} else if (localName.equalsIgnoreCase("showSeasons")) {
			// Seasons use a single comma instead, e.g. "1,2,3" gives ["1", "2", "3"].
			details.setShowSeasons(tempVal.split(","));
		} else if (localName.equalsIgnoreCase("episode_name")) {
			// These five episode fields fill whichever of nextEpisode or prevEpisode started last.
			// They need one of them to have been opened first, or currentEpisode is null.
			currentEpisode.setEpisodeName(tempVal);
		} else if (localName.equalsIgnoreCase("air_date")) {
			currentEpisode.setEpisodeDate(tempVal);
		} else if (localName.equalsIgnoreCase("countdown")) {
			currentEpisode.setCountdown(tempVal);
		} else if (localName.equalsIgnoreCase("season_number")) {
			currentEpisode.setSeasonNumber(tempVal);
		} else if (localName.equalsIgnoreCase("episode_number")) {
			currentEpisode.setEpisodeNumber(tempVal);
		} else if (localName.equalsIgnoreCase("duration")) {
			details.setDuration(tempVal);
		} else if (localName.equalsIgnoreCase("channel")) {
			details.setChannel(tempVal);
		} else if (localName.equalsIgnoreCase("trailer")) {
			details.setTrailer(tempVal);
		} else if (localName.equalsIgnoreCase("creators")) {
			details.setCreators(tempVal.split(",,"));
		} else if (localName.equalsIgnoreCase("creatorIds")) {
			details.setCreatorsIds(tempVal.split(",,"));
		} else if (localName.equalsIgnoreCase("show_status")) {
			details.setShow_status(tempVal);
		} else if (localName.equalsIgnoreCase("premiered")) {
			details.setPremiered(tempVal);
		} else if (localName.equalsIgnoreCase("nottracking")) {
			details.setNottracking(tempVal);
		} else if (localName.equalsIgnoreCase("imdb_url")) {
			details.setImdb_url(tempVal);
		} else if (localName.equalsIgnoreCase("self_url")) {
			details.setSelf_url(tempVal);
		} else if (localName.equalsIgnoreCase("shouldshowlimit")) {
			details.setshouldshowlimit(tempVal);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The flag chooses the buffer, so description text never mixes with the field text in
		// tempValue.
		if (isDescription) {
			description.append(new String(ch, start, length));
		} else
			tempValue.append(ch, start, length);
	}
}
