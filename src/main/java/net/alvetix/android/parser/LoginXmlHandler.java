/*
 * Reads a login response with SAX into a map of string values keyed by element name. A result
 * element creates the map. Each recognised element that closes stores the text captured for it
 * under a fixed key. Callers read the map through getLoginData after parsing; it is null if no
 * result element was seen.
 */
package net.alvetix.android.parser;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoginXmlHandler extends DefaultHandler {
	private Map<String, String> loginData;
	private boolean currentElement;
	private String currentValue;

	public LoginXmlHandler() {
		super();
	}

	public Map<String, String> getLoginData() {
		return loginData;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		// Arms the capture so that characters keeps the first text chunk that follows this start
		// tag.
		currentElement = true;
		if (localName.equals("result")) {
			loginData = new HashMap<String, String>();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Disarming at the close means whitespace between a closing tag and the next opening tag
		// is not captured.
		currentElement = false;

		// The element name is matched without regard to case, but the value is stored under the
		// key written in each branch. For example, a closing USER_ID tag is stored as "user_id",
		// and onlyactive is stored as "onlyActive".
		if (localName.equalsIgnoreCase("user_id")) {
			loginData.put("user_id", currentValue);
		} else if (localName.equalsIgnoreCase("hash_key")) {
			loginData.put("hash_key", currentValue);
		} else if (localName.equalsIgnoreCase("myshows")) {
			loginData.put("myshows", currentValue);
		} else if (localName.equalsIgnoreCase("offset")) {
			loginData.put("offset", currentValue);
		} else if (localName.equalsIgnoreCase("calendardays")) {
			loginData.put("calendardays", currentValue);
		} else if (localName.equalsIgnoreCase("error")) {
			loginData.put("error", currentValue);
		} else if (localName.equalsIgnoreCase("notification1")) {
			Log.i("S", "setting value: " + currentValue);
			loginData.put("notification1", currentValue);
		} else if (localName.equalsIgnoreCase("notification2")) {
			loginData.put("notification2", currentValue);
		} else if (localName.equalsIgnoreCase("notification3")) {
			loginData.put("notification3", currentValue);
		} else if (localName.equalsIgnoreCase("notification4")) {
			loginData.put("notification4", currentValue);
		} else if (localName.equalsIgnoreCase("notification5")) {
			loginData.put("notification5", currentValue);

		} else if (localName.equalsIgnoreCase("calendar_sunday")) {
			loginData.put("calendar_sunday", currentValue);
		} else if (localName.equalsIgnoreCase("display_channel")) {
			loginData.put("display_channel", currentValue);
		} else if (localName.equalsIgnoreCase("hide_specials")) {
			loginData.put("hide_specials", currentValue);
		} else if (localName.equalsIgnoreCase("show_hour")) {
			loginData.put("show_hour", currentValue);
		} else if (localName.equalsIgnoreCase("localdates")) {
			loginData.put("localdates", currentValue);
		} else if (localName.equalsIgnoreCase("ispremium")) {
			loginData.put("ispremium", currentValue);
		} else if (localName.equalsIgnoreCase("onlyActive")) {
			loginData.put("onlyActive", currentValue);
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only the first characters call after a start tag is kept. If the parser delivers one
		// element's text in several chunks, the later chunks are ignored.
		if (currentElement) {

			currentValue = new String(ch, start, length);
			currentElement = false;
		}
	}
}
