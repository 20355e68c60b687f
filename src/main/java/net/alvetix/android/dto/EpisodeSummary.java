/*
 * A serializable pair of an episode name and its summary text, both null until set, with plain
 * getters and setters.
 */
package net.alvetix.android.dto;

import java.io.Serializable;

public class EpisodeSummary implements Serializable {

    private String episodeName;
    private String summary;

    public String getEpisodeName() {
        return this.episodeName;
    }

    public void setEpisodeName(final String episodeName) {
        this.episodeName = episodeName;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(final String summary) {
        this.summary = summary;
    }

}
