/*
 * Builds a list of Episode objects with SAX, one per "result" element, and fills their listing
 * fields: title, image, genre, channel, countdown, right info and watch-list state. startElement
 * clears the text buffer and starts a new Episode on each result. characters appends text, and
 * endElement stores the buffered text on the current Episode according to the element name.
 */
package net.alvetix.android.parser;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TopXmlHandler extends DefaultHandler {
    private Episode currentEpisode;
    private String currentValue;
   
    private final ArrayList<Episode> episodeList = new ArrayList<Episode>();
    
    private boolean currentElement;
    
    public ArrayList<Episode> getEpisodes(){
        return episodeList;
    }
    
    public TopXmlHandler() {
    	
    	tempValue = new StringBuffer();
    	currentEpisode = null;
    	currentValue = null;
    }
    
    public void startDocument() {
    }
   
    public void endDocument(){
    }

    
    /**
     * Text is appended here in chunks and cleared at every start tag, so endElement sees only the
     * latest leaf element's text.
     */
    private StringBuffer tempValue = new StringBuffer();
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
    	
        // Reset the value buffer.
        tempValue.setLength(0);

        if (localName.equals("result"))
        {

            // New episode.
            currentEpisode = new Episode();
            episodeList.add(currentEpisode);
        }
    }
    
    public void endElement(String uri, String localName,
            String qName) 
    {
        String val = tempValue.toString();
        if (localName.equalsIgnoreCase("showid")) {
            // Field elements need an enclosing result, since currentEpisode is null before the
            // first one. Non-numeric text makes Integer.valueOf throw.
            currentEpisode.setShowId(Integer.valueOf(val));
        } else if (localName.equalsIgnoreCase("title")) {
            currentEpisode.setTitle(val);
        } else if (localName.equalsIgnoreCase("imageUrl")) {
            currentEpisode.setImageUrl(val);
        } else if (localName.equalsIgnoreCase("genres")) {
            currentEpisode.setTopGenre(val);
        } else if (localName.equalsIgnoreCase("channel_name")) {
            // Here channel_name is stored with setTopChannel, not setChannelName, so it lands in
            // the top-listing field.
            currentEpisode.setTopChannel(val);
        } else if (localName.equalsIgnoreCase("countdownz")) {
            currentEpisode.setTopCountdown(val);
        } else if (localName.equalsIgnoreCase("right_info")) {
            currentEpisode.setTopRightInfo(val);
        } else if (localName.equalsIgnoreCase("inwatchlist")) {
            currentEpisode.setInWatchList(val);
        }
    }
    
    public void characters(char[] ch, int start, int length) 
    {
        tempValue.append(ch, start, length);
    }
}
