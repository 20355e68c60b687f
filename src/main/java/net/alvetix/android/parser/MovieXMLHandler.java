package net.alvetix.android.parser;

import org.xml.sax.SAXException;

/**
 * Lists one Episode per result element of the movie chart and movie search feeds, storing movie
 * data in episode fields as My Movies does, plus each movie's summary and whether it is in My
 * Movies.
 */
public class MovieXMLHandler extends MyMoviesXmlHandler {

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("summary")) {
			// The row shows the summary from the day name field.
			currentEpisode.setDay_name(tempValue.toString());
		} else if (localName.equalsIgnoreCase("inwl")) {
			// "1" marks a movie already in My Movies.
			currentEpisode.setInWatchList(tempValue.toString());
		}
	}
}
