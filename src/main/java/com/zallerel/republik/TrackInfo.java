/*
 * An immutable holder of four tag strings, filled by TrackInfoTask.readTags and handed to a
 * TrackInfoListener; the constructor stores the values as given.
 */
package com.zallerel.republik;

/**
 * The tags of a track file. No field is null; an absent tag is "".
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
