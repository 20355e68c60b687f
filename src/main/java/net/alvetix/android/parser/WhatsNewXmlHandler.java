/*
 * Collects the episodes and account flags of one SAX parse of a feed. startElement clears the
 * shared text buffer and starts a new Episode at each result, so endElement sees only the text of
 * the leaf just closed and writes it into the latest Episode. The getters give their values once
 * parse has returned. The upgrade and email flags only ever turn true, while isPremium follows the
 * last results element that has the attribute.
 */
package net.alvetix.android.parser;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lists one Episode per result element of the "next" and "tvschedule" feeds, and reads premium,
 * notification and host message data from the same feed.
 */
public class WhatsNewXmlHandler extends DefaultHandler {
	/**
	 * Episodes in document order, handed out live by getEpisodes.
	 */
	private final ArrayList<Episode> episodeList = new ArrayList<Episode>();
	private Episode currentEpisode;
	/**
	 * Text since the last start tag, appended because one element's text can arrive over several
	 * characters calls.
	 */
	private StringBuffer tempValue;
	private boolean isPremium;
	private boolean hasUpgradeNotification;
	private boolean hasEmailNotification;
	private boolean hasHostMessage;
	private String hostMessage;

	public WhatsNewXmlHandler() {
		super();
		tempValue = new StringBuffer();
		hasUpgradeNotification = false;
		hasEmailNotification = false;
		hostMessage = "";
		hasHostMessage = false;
		isPremium = false;
	}

	/**
	 * The primitive field is autoboxed, so this never returns null.
	 */
	public Boolean isPremium() {
		return isPremium;
	}

	public Boolean getUpgradeNotification() {
		return hasUpgradeNotification;
	}

	public Boolean getEmailNotification() {
		return hasEmailNotification;
	}

	public Boolean hasHostMessage() {
		return hasHostMessage;
	}

	public String getHostMessage() {
		return hostMessage;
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
			episodeList.add(currentEpisode);
		} else if (localName.equals("results")) {
			// Without an ispremium attribute the flag stays false. Only "1" means premium.
			if (atts.getValue("ispremium") != null) {
				isPremium = atts.getValue("ispremium").equals("1");
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		// The text is not trimmed, so whitespace inside a leaf stays in the value, and a padded
		// showid fails to parse.
		tempVal = tempValue.toString();

		// Field elements before the first result hit a null currentEpisode.
		if (localName.equalsIgnoreCase("showid")) {
			// Non-numeric text throws NumberFormatException.
			currentEpisode.setShowId(Integer.valueOf(tempVal));
		} else if (localName.equalsIgnoreCase("title")) {
			currentEpisode.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("episodeName")) {
			currentEpisode.setEpisodeName(tempVal);
		} else if (localName.equalsIgnoreCase("seasonNumber")) {
			currentEpisode.setSeasonNumber(tempVal);
		} else if (localName.equalsIgnoreCase("episodeNumber")) {
			currentEpisode.setEpisodeNumber(tempVal);
		} else if (localName.equalsIgnoreCase("day_name")) {
			// The schedule mode groups rows into one section per day name.
			currentEpisode.setDay_name(tempVal);
		} else if (localName.equalsIgnoreCase("hour")) {
			currentEpisode.setEpisodeHour(tempVal);
		} else if (localName.equalsIgnoreCase("countdown")) {
			currentEpisode.setCountdown(tempVal);
		} else if (localName.equalsIgnoreCase("channel_name")) {
			currentEpisode.setChannelName(tempVal);
		} else if (localName.equalsIgnoreCase("imageUrl")) {
			currentEpisode.setImageUrl(tempVal);
		} else if (localName.equals("upgrade")) {
			// Empty or non-numeric text throws NumberFormatException. Any number but 1 leaves the
			// flag as it is, so a "0" after a "1" keeps it true.
			if (Integer.parseInt(tempVal) == 1) {
				hasUpgradeNotification = true;
			}
		} else if (localName.equals("emailnotification")) {
			if (Integer.parseInt(tempVal) == 1) {
				hasEmailNotification = true;
			}
		} else if (localName.equals("message")) {
			// An empty message element still sets the flag, with an empty message.
			hasHostMessage = true;
			hostMessage = tempVal;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		tempValue.append(ch, start, length);
	}
}
