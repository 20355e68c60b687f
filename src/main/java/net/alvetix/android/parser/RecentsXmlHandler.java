/*
 * Parses a calendar of recent or upcoming episodes with SAX into Periods made of DatePeriod groups
 * of Episode entries. A date_period element opens a group, and each result opens an episode inside
 * it. Closing field tags copy the text buffered since the last start tag into the current group or
 * episode. The premium flag comes from an attribute on either a results or a calendar root
 * element. The upgrade, email and host-message values are read through the getters after parsing.
 */
package net.alvetix.android.parser;

import net.alvetix.android.dto.DatePeriod;
import net.alvetix.android.dto.Episode;
import net.alvetix.android.dto.Periods;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RecentsXmlHandler extends DefaultHandler {
	private final Periods periods = new Periods();
	private DatePeriod currentDatePeriod;
	private Episode currentEpisode;
	private StringBuffer tempValue;
	private String currentValue;
	private boolean isPremium;
	private boolean hasUpgradeNotification;
	private boolean hasEmailNotification;
	private boolean hasHostMessage;
	private String hostMessage;

	/**
	 * All flags start false and the message starts empty, so a document without those elements
	 * leaves these defaults in place.
	 */
	public RecentsXmlHandler() {
		super();
		tempValue = new StringBuffer();
		hasUpgradeNotification = false;
		hasEmailNotification = false;
		hostMessage = "";
		hasHostMessage = false;
		isPremium = false;
	}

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

	public Periods getPeriods() {
		return periods;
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
		if (localName.equals("date_period")) {
			currentDatePeriod = new DatePeriod();
			periods.addDatePeriod(currentDatePeriod);
		} else if (localName.equals("result")) {
			currentEpisode = new Episode();
			// A date_period must come before its results, otherwise there is no group to add the
			// episode to.
			currentDatePeriod.addEpisode(currentEpisode);
		} else if (localName.equals("results")) {
			// Both root names read the same attribute, and it must be present. Only the exact
			// string "1" sets premium.
			isPremium = atts.getValue("ispremium").equals("1");
		} else if (localName.equals("calendar")) {
			isPremium = atts.getValue("ispremium").equals("1");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		tempVal = tempValue.toString();

		// Field names here are compared case-insensitively, so episodeName and episodename both
		// match.
		if (localName.equalsIgnoreCase("period_name")) {
			currentDatePeriod.setDateName(tempVal);
		} else if (localName.equalsIgnoreCase("showid")) {
			currentEpisode.setShowId(Integer.valueOf(tempVal));
		} else if (localName.equalsIgnoreCase("title")) {
			currentEpisode.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("episodeName")) {
			currentEpisode.setEpisodeName(tempVal);
		} else if (localName.equalsIgnoreCase("hour")) {
			currentEpisode.setEpisodeHour(tempVal);
		} else if (localName.equalsIgnoreCase("episodeNumber")) {
			currentEpisode.setEpisodeNumber(tempVal);
		} else if (localName.equalsIgnoreCase("seasonNumber")) {
			currentEpisode.setSeasonNumber(tempVal);
		} else if (localName.equalsIgnoreCase("imageUrl")) {
			currentEpisode.setImageUrl(tempVal);
		} else if (localName.equalsIgnoreCase("channel_name")) {
			currentEpisode.setChannelName(tempVal);
		} else if (localName.equalsIgnoreCase("day")) {
			// The day must be plain integer text. For example, "5" is stored as 5, while an empty
			// day element throws NumberFormatException.
			currentEpisode.setDay(Integer.valueOf(tempVal));
		} else if (localName.equals("upgrade")) {
			// A value of 1 turns the flag on, and any other integer leaves it as it was. Once set,
			// a later 0 does not clear it.
			if (Integer.parseInt(tempVal) == 1) {
				hasUpgradeNotification = true;
			}
		} else if (localName.equals("emailnotification")) {
			if (Integer.parseInt(tempVal) == 1) {
				hasEmailNotification = true;
			}
		} else if (localName.equals("message")) {
			// A later message element replaces an earlier one, and the flag stays true.
			hasHostMessage = true;
			hostMessage = tempVal;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		tempValue.append(ch, start, length);
	}
}
