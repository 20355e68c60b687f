/*
 * Mutable holder for one episode entry: eight plain fields and one optional decoded Bitmap, each
 * read and written through a matching accessor. No method validates or converts anything, so each
 * value comes back exactly as it was passed, null included.
 */
package net.alvetix.android;

import android.graphics.Bitmap;

/**
 * One row of the home-screen widget: an episode of the "today" feed, with its thumbnail when it
 * could be downloaded.
 */
public class Card {

	/**
	 * An int field, so it reads 0 until setShowId is called.
	 */
	private int showId;
	private String title;
	private String episodeName;
	/**
	 * Season and episode numbers are kept as text, not ints, so the caller's string comes back
	 * unchanged, with no parsing or padding.
	 */
	private String seasonNumber;
	private String episodeNumber;
	private String hour;
	private String channelName;
	private String imageUrl;
	/**
	 * The only field that holds decoded image data rather than text. It stays null until
	 * setThumbnail is called.
	 */
	private Bitmap thumbnail;

	public int getShowId() {
		return this.showId;
	}

	public void setShowId(final int showId) {
		this.showId = showId;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getEpisodeName() {
		return this.episodeName;
	}

	public void setEpisodeName(final String episodeName) {
		this.episodeName = episodeName;
	}

	public String getSeasonNumber() {
		return this.seasonNumber;
	}

	public void setSeasonNumber(final String seasonNumber) {
		this.seasonNumber = seasonNumber;
	}

	public String getEpisodeNumber() {
		return this.episodeNumber;
	}

	public void setEpisodeNumber(final String episodeNumber) {
		this.episodeNumber = episodeNumber;
	}

	public String getHour() {
		return this.hour;
	}

	public void setHour(final String hour) {
		this.hour = hour;
	}

	public String getChannelName() {
		return this.channelName;
	}

	public void setChannelName(final String channelName) {
		this.channelName = channelName;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setImageUrl(final String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Null when the card has no image URL or the download failed.
	 */
	public Bitmap getThumbnail() {
		return this.thumbnail;
	}

	public void setThumbnail(final Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
