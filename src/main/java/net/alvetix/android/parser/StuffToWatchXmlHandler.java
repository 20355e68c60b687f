/*
 * Parses an episode feed with SAX into Episode objects and also collects account flags and a host
 * message. startElement clears the shared text buffer and, on each "result", creates an Episode
 * and adds it to the list right away, so the field elements that follow fill in that same object.
 * characters gathers text into the buffer, and endElement copies it into the current Episode or
 * into a flag chosen by the element name. The getters return the state built so far, so they
 * reflect the whole document only once the parse has ended.
 */
package net.alvetix.android.parser;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class StuffToWatchXmlHandler extends DefaultHandler {
    private Episode currentEpisode;
     private String currentValue;
    
    /**
     * Each Episode is added when its start tag is seen, so an entry exists even if none of its
     * fields are ever set.
     */
    private final ArrayList<Episode> episodeList = new ArrayList<Episode>();
    private boolean currentElement;
    private boolean hasUpgradeNotification;
    private boolean hasEmailNotification;
    
    private String hostMessage;
    private boolean hasHostMessage;
    private boolean isPremium;
    
    public Boolean isPremium() {
    	return isPremium;
    }
    
    public Boolean getUpgradeNotification() {
        return hasUpgradeNotification;
    }
    
 public Boolean getEmailNotification() {
        return hasEmailNotification;
    }
   
    public ArrayList<Episode> getEpisodes(){
        return episodeList;
    }
    
    public StuffToWatchXmlHandler() {
    	
    	tempValue = new StringBuffer();
    	currentEpisode = null;
    	currentValue = null;
    	hasUpgradeNotification = false;
    	hasEmailNotification = false;
    	hostMessage = "";
    	hasHostMessage = false;
    	isPremium = false;
    }
    
    public Boolean hasHostMessage() {
    	return hasHostMessage;
    }
    
    public String getHostMessage() {
    	return hostMessage;
    }
    
    public void startDocument() {
    }

    
    /**
     * Shared text buffer. characters may deliver one element's text in several chunks, so text is
     * appended here and cleared at every start tag.
     */
    private StringBuffer tempValue = new StringBuffer();
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
    	
        // Reset the value buffer.
        tempValue.setLength(0);

        // Structural tags are matched case-sensitively here, while field tags in endElement ignore
        // case.
        if (localName.equals("result"))
        {

            // New episode.
            currentEpisode = new Episode();
            episodeList.add(currentEpisode);
        }
        else if (localName.equals("results"))
        {
            // The flag changes only when the attribute is present: "1" gives true and any other
            // value gives false.
            if (atts.getValue("ispremium") != null) {
            	isPremium = atts.getValue("ispremium").equals("1") ? true : false;
            }
        }
            
    }
    
    public void endElement(String uri, String localName,
            String qName) 
    {
    	// Holds only the text since the most recent start tag, which for a leaf element is its
    	// whole content.
    	String val = tempValue.toString();
        if (localName.equalsIgnoreCase("showid")) {
            // Field elements must sit inside a result, because currentEpisode stays null until the
            // first one. Non-numeric or empty text makes Integer.valueOf throw
            // NumberFormatException.
            currentEpisode.setShowId(Integer.valueOf(val));
        } else if (localName.equalsIgnoreCase("title")) {
            currentEpisode.setTitle(val);
        } else if (localName.equalsIgnoreCase("imageUrl")) {
            currentEpisode.setImageUrl(val);
        } else if (localName.equalsIgnoreCase("channel_name")) {
            currentEpisode.setChannelName(val);
        } else if (localName.equalsIgnoreCase("episodesLeft")) {
            currentEpisode.setEpisodesLeft(val);
        } else if (localName.equalsIgnoreCase("seasonsLeft")) {
            currentEpisode.setSeasonsLeft(val);
        } else if (localName.equalsIgnoreCase("episodename")) {
            currentEpisode.setEpisodeName(val);
        } else if (localName.equalsIgnoreCase("episodedate")) {
            currentEpisode.setEpisodeDate(val);
        } else if (localName.equalsIgnoreCase("episodenumber")) {
            currentEpisode.setEpisodeNumber(val);
        } else if (localName.equalsIgnoreCase("episodeseason")) {
            currentEpisode.setEpisodeSeason(val);
        } else if (localName.equals("result")) {
            if (currentEpisode.getEpisodeName() != null) {
                currentEpisode.setEpisodeVariant(1);
            } else if (currentEpisode.getSeasonsLeft().equals("0")) {
                currentEpisode.setEpisodeVariant(2);
            } else {
                currentEpisode.setEpisodeVariant(3);
            }
        }  else if (localName.equals("upgrade")) {
            // Only the value 1 sets the flag, and nothing in the parse resets it to false.
            // Non-numeric text throws NumberFormatException.
            if (Integer.parseInt(val) == 1) {
                this.hasUpgradeNotification = true;
            }
        }  else if (localName.equals("emailnotification")) {
            if (Integer.parseInt(val) == 1) {
                this.hasEmailNotification = true;
            }
        }  else if (localName.equals("message")) {
            // A later message element replaces an earlier one. An empty element still sets the
            // flag, with an empty message.
            this.hasHostMessage = true;
            this.hostMessage = val;
        }
    }
    
    public void characters(char[] ch, int start, int length) 
    {
        tempValue.append(ch, start, length);
    }
   
}
