/*
 * Carries a show's details as a serializable set of properties: text values, string arrays, an
 * Integer id and two Episode objects for the next and previous episode. Each accessor only reads
 * or writes its own field, with no checks or conversion. Episode is also Serializable, so both
 * nested episodes are written out with the show.
 */
package net.alvetix.android.dto;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding, removing or
 * retyping a field makes instances serialized earlier fail to load.
 */
public class Details implements Serializable {
    private String title;
    private String description;
    private String imageUrl;
    /**
     * A boxed Integer, so it is null until setShowId is called; unboxing it into an int before
     * then would throw.
     */
    private Integer showId;
    /**
     * Array fields keep whatever array the setter receives, and getters return that same array, so
     * changes made through it show in this object; null is stored as is.
     */
    private String[] creators;
    private String[] creatorsIds;
    private String genre;
    private String[] youMayLike;
    private String[] youMayLikeIds;
    private Episode nextEpisode;
    private Episode prevEpisode;
    private String nottracking;
    private String inwatchlist;
    private String active;
    private String duration;
    /**
     * show_status, premiered, imdb_url, self_url and shouldshowlimit start as empty strings, so
     * their getters return "" rather than null until set; the other String fields start null.
     */
    private String show_status = "";
    private String premiered = "";
    private String channel;
    private String trailer;
    private String imdb_url = "";
    private String self_url = "";
    private String[] showSeasons;
    private String shouldshowlimit = "";

    public String getDuration() {
        return this.duration;
    }

    public void setImdb_url(String imdbUrl) {
        this.imdb_url = imdbUrl;
    }

    public String getImdb_url() {
        return this.imdb_url;
    }

    public void setshouldshowlimit(String limit) {
        this.shouldshowlimit = limit;
    }

    public String getshouldshowlimit() {
        return this.shouldshowlimit;
    }

    public void setSelf_url(String selfUrl) {
        this.self_url = selfUrl;
    }

    public String getSelf_url() {
        return this.self_url;
    }

    public void setDuration(final String duration) {
        this.duration = duration;
    }

    /**
     * Values are stored without trimming or null checks, so passing null replaces the empty-string
     * default.
     */
    public void setShow_status(final String showStatus) {
        this.show_status = showStatus;
    }

    public void setPremiered(final String premiered) {
        this.premiered = premiered;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getShow_status() {
        return this.show_status;
    }

    public String getPremiered() {
        return this.premiered;
    }

    public void setChannel(final String channel) {
        this.channel = channel;
    }

    public String getTrailer() {
        return this.trailer;
    }

    public void setTrailer(final String trailer) {
        this.trailer = trailer;
    }

    public Integer getShowId() {
        return this.showId;
    }

    public void setShowId(final Integer id) {
        this.showId = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setGenre(final String genre) {
        this.genre = genre;
    }

    public String[] getYouMayLike() {
        return this.youMayLike;
    }

    public String[] getCreators() {
        return this.creators;
    }

    public String[] getCreatorsIds() {
        return this.creatorsIds;
    }

    public void setYouMayLike(final String[] youMayLike) {
        this.youMayLike = youMayLike;
    }

    public void setCreators(final String[] creators) {
        this.creators = creators;
    }

    public void setCreatorsIds(final String[] creatorsIds) {
        this.creatorsIds = creatorsIds;
    }

    public String[] getYouMayLikeIds() {
        return this.youMayLikeIds;
    }

    public void setYouMayLikeIds(final String[] youMayLikeIds) {
        this.youMayLikeIds = youMayLikeIds;
    }

    /**
     * nottracking, inwatchlist and active are kept as strings, not booleans, and this class never
     * reads their values.
     */
    public String getNottracking() {
        return this.nottracking;
    }

    public void setNottracking(final String nottracking) {
        this.nottracking = nottracking;
    }

    public String getInwatchlist() {
        return this.inwatchlist;
    }

    public void setInwatchlist(final String inwatchlist) {
        this.inwatchlist = inwatchlist;
    }


    public String getActive() {
        return this.active;
    }

    public void setActive(final String active) {
        this.active = active;
    }

    /**
     * Returns the stored Episode reference, which is null until setNextEpisode is called.
     */
    public Episode getNextEpisode() {
        return this.nextEpisode;
    }

    public void setNextEpisode(final Episode nextEpisode) {
        this.nextEpisode = nextEpisode;
    }

    public Episode getPrevEpisode() {
        return this.prevEpisode;
    }

    public void setPrevEpisode(final Episode prevEpisode) {
        this.prevEpisode = prevEpisode;
    }

    public String[] getShowSeasons() {
        return this.showSeasons;
    }

    public void setShowSeasons(final String[] showSeasons) {
        this.showSeasons = showSeasons;
    }
}
