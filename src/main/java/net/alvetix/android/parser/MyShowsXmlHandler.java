/*
 * Parses the user's show list with SAX into Periods, each holding a DatePeriod with its Episode
 * entries. Each date_period opens a period, and each result inside it opens an episode added to
 * that period. Field tags then fill the latest period or episode. The results element's ispremium
 * attribute and the upgrade, emailnotification and message elements set flags and a host message,
 * which callers read through the getters after parsing.
 */
package net.alvetix.android.parser;

import android.util.Log;

import net.alvetix.android.dto.DatePeriod;
import net.alvetix.android.dto.Episode;
import net.alvetix.android.dto.Periods;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyShowsXmlHandler extends DefaultHandler {
	private final Periods periods = new Periods();
	private DatePeriod currentDatePeriod;
	private Episode currentEpisode;
	private StringBuffer tempValue;
	private boolean currentElement;
	private String currentValue;
	private boolean isPremium;
	private boolean hasUpgradeNotification;
	private boolean hasEmailNotification;
	private boolean hasHostMessage;
	private String hostMessage;

	/**
	 * The flags start false and the message starts empty; parsing can only switch the flags to
	 * true, never back to false.
	 */
	public MyShowsXmlHandler() {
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
			currentDatePeriod.addEpisode(currentEpisode);
		} else if (localName.equals("results")) {
			// The ispremium attribute must be present, since equals is called on its value. Only
			// "1" counts as premium, e.g. "0" or "yes" give false.
			isPremium = atts.getValue("ispremium").equals("1");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String tempVal;
		tempVal = tempValue.toString();
		if (localName.equalsIgnoreCase("period_name")) {
			currentDatePeriod.setDateName(tempVal);
		} else if (localName.equalsIgnoreCase("showid")) {
			currentEpisode.setShowId(Integer.valueOf(tempVal));
		} else if (localName.equalsIgnoreCase("title")) {
			currentEpisode.setTitle(tempVal);
		} else if (localName.equalsIgnoreCase("nottracking")) {
			currentEpisode.setNottracking(tempVal);
		} else if (localName.equalsIgnoreCase("imageUrl")) {
			currentEpisode.setImageUrl(tempVal);
		} else if (localName.equals("upgrade")) {
			Log.i("myshows upgrade notification", "vlqzohme v xml parsvaneto na toq tag");
			Log.i("myshows upgrade notification", "current value-to e:" + tempVal);
			// parseInt accepts "0" and "1" and throws on non-numeric text. Any value other than 1
			// leaves the flag unchanged.
			if (Integer.parseInt(tempVal) == 1) {
				Log.i("myshows upgrade notification", "value-to e string 1");
				hasUpgradeNotification = true;
			}
		} else if (localName.equals("emailnotification")) {
			if (Integer.parseInt(tempVal) == 1) {
				hasEmailNotification = true;
			}
		} else if (localName.equals("message")) {
			// The flag is set even if the message text is empty, so hasHostMessage means the
			// element was present, not that it has content.
			hasHostMessage = true;
			hostMessage = tempVal;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		tempValue.append(ch, start, length);
	}
}
