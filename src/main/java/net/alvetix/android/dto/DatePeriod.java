package net.alvetix.android.dto;

import java.util.ArrayList;

/**
 * One named group of episodes, such as "Today". The list is created with the object, and
 * getEpisodes returns it live, in the order addEpisode was called.
 */
public class DatePeriod {

    private String dateName;
    private final ArrayList<Episode> episodes;

    public DatePeriod() {
        this.episodes = new ArrayList<>();
    }

    public String getDateName() {
        return this.dateName;
    }

    public void setDateName(final String dateName) {
        this.dateName = dateName;
    }

    public ArrayList<Episode> getEpisodes() {
        return this.episodes;
    }

    public void addEpisode(final Episode episode) {
        this.episodes.add(episode);
    }

}
