/*
 * Holds one episode's display data as a serializable set of fields with plain getters and setters:
 * mostly strings, plus an int show id, a nullable Integer day, an int variant and a boolean flag.
 * No accessor computes or validates anything. Details keeps two of these as its next and previous
 * episode, so they are serialized along with it.
 */
package net.alvetix.android.dto;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so a field change alters the computed one, and instances
 * serialized earlier then fail to load.
 */
public class Episode implements Serializable {
    /**
     * A primitive int, so a show id that was never set reads as 0, not null.
     */
    private int showId;
    private String title;
    private String episodeName;
    private String seasonNumber;
    private String episodeNumber;
    /**
     * countdown and topCountdown are separate fields; setting one never changes the other.
     */
    private String countdown;
    private String channelName;
    private String episodeSeason;
    /**
     * topCountdown and topRightInfo start as empty strings; the other String fields start null.
     */
    private String topCountdown = "";
    private String topChannel;
    private String topGenre;
    private String topRightInfo = "";
    private String imageUrl;
    private String nottracking;
    private String inWatchList;
    private String day_name;
    /**
     * Boxed and null until setDay is called; assigning getDay() to an int before then throws
     * NullPointerException.
     */
    private Integer day;
    private String episodeHour;
    /**
     * Date and hour are kept as separate strings, and this class enforces no format on either.
     */
    private String episodeDate;
    /**
     * Defaults to 0 if never set; this class gives its values no meaning.
     */
    private int episodeVariant;
    /**
     * Episodes left and seasons left are strings, so any arithmetic needs the caller to parse
     * them.
     */
    private String episodesLeft;
    private String seasonsLeft;
    /**
     * Defaults to false; its accessors are setWatchedVisible and getWatchedVisible rather than
     * names built from the field.
     */
    private boolean isWatchedVisible;

    public Integer getDay() {
        return this.day;
    }

    public void setDay(final Integer day) {
        this.day = day;
    }

    public int getShowId() {
        return this.showId;
    }

    public void setShowId(final int showId) {
        this.showId = showId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDay_name() {
        return this.day_name;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getChannelName() {
        return this.channelName;
    }

    public String getEpisodeName() {
        return this.episodeName;
    }

    public String getEpisodeHour() {
        return this.episodeHour;
    }

    public String getTopChannel() {
        return this.topChannel;
    }

    public String getTopCountdown() {
        return this.topCountdown;
    }

    public String getTopGenre() {
        return this.topGenre;
    }

    public String getTopRightInfo() {
        return this.topRightInfo;
    }

    public void setEpisodeName(final String episodeName) {
        this.episodeName = episodeName;
    }

    /**
     * Accessor names keep the underscore in day_name, unlike the camel-case accessors around them.
     */
    public void setDay_name(final String dayName) {
        this.day_name = dayName;
    }

    public void setChannelName(final String channel) {
        this.channelName = channel;
    }

    public void setEpisodeHour(final String episodeHour) {
        this.episodeHour = episodeHour;
    }

    public void setTopRightInfo(final String topInfo) {
        this.topRightInfo = topInfo;
    }

    public void setTopChannel(final String topChannel) {
        this.topChannel = topChannel;
    }

    public void setTopGenre(final String topGenre) {
        this.topGenre = topGenre;
    }

    public void setTopCountdown(final String topCountdown) {
        this.topCountdown = topCountdown;
    }

    public String getEpisodeNumber() {
        return this.episodeNumber;
    }

    public void setEpisodeNumber(final String episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getSeasonNumber() {
        return this.seasonNumber;
    }

    public void setSeasonNumber(final String seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCountdown() {
        return this.countdown;
    }

    public void setCountdown(final String countdown) {
        this.countdown = countdown;
    }

    public String getNottracking() {
        return this.nottracking;
    }

    public void setNottracking(final String nottracking) {
        this.nottracking = nottracking;
    }

    public String getInWatchList() {
        return this.inWatchList;
    }

    public void setInWatchList(final String inWatchList) {
        this.inWatchList = inWatchList;
    }


    public void setEpisodeSeason(final String episodeSeason) {
        this.episodeSeason = episodeSeason;
    }

    public String getEpisodeSeason() {
        return this.episodeSeason;
    }

    public void setEpisodeDate(final String episodeDate) {
        this.episodeDate = episodeDate;
    }

    public String getEpisodeDate() {
        return this.episodeDate;
    }

    public void setEpisodeVariant(final int episodeVariant) {
        this.episodeVariant = episodeVariant;
    }

    public int getEpisodeVariant() {
        return this.episodeVariant;
    }

    public void setEpisodesLeft(final String episodesLeft) {
        this.episodesLeft = episodesLeft;
    }

    public String getEpisodesLeft() {
        return this.episodesLeft;
    }

    public void setSeasonsLeft(final String seasonsLeft) {
        this.seasonsLeft = seasonsLeft;
    }

    public String getSeasonsLeft() {
        return this.seasonsLeft;
    }

    public void setWatchedVisible(final boolean isWatchedVisible) {
        this.isWatchedVisible = isWatchedVisible;
    }

    public boolean getWatchedVisible() {
        return this.isWatchedVisible;
    }
}
