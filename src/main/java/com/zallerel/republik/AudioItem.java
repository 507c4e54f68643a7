/*
 * A parcelable track record. The constructor sets title, description, location and type, while
 * artist, album and year are filled in later and also travel through the parcel. Two items count
 * as the same track by location and type alone, and the type checks decide how AudioService opens
 * a track and which menu entries AudioListAdapter offers.
 */
package com.zallerel.republik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. location is a path relative to the playlist folder for an asset, or a
 * URL for a remote file, a live stream or a list to expand.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track. token is its spelling in the R.array.*_track_types arrays.
	 */
	public enum TrackType {
		ASSET("asset"), REMOTE_FILE("file"), LIVE_STREAM("stream"), EXPANDABLE_LIST("m3u");

		final String token;

		TrackType(String token) { this.token = token; }

		public boolean isLiveStream() { return this == LIVE_STREAM; }
	}

	/**
	 * Its location is null, so isSameTrack is false for it against every item.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) {
			// The reads must follow writeToParcel's order exactly: title, description, location,
			// type, artist, album, year.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			String type = in.readString();
			// The type goes by its enum name; a null name gives a null type.
			item.type = type != null ? TrackType.valueOf(type) : null;
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String location;
	public TrackType type;

	/**
	 * artist, album and year start as null.
	 */
	AudioItem(String title, String description, String location, TrackType type) {
		this.title = title;
		this.description = description;
		this.location = location;
		this.type = type;
	}

	/**
	 * The one shared item that matches no track.
	 */
	public static AudioItem empty() { return EMPTY; }

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// A null first item is never the same as anything, even another null.
		return a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		// Title and description are ignored. Example: the same URL as REMOTE_FILE and as
		// LIVE_STREAM gives two different tracks.
		return other != null && location != null && location.equals(other.location) && type == other.type;
	}

	public boolean isAsset() { return type == TrackType.ASSET; }

	/**
	 * Addressed by URL: a remote file or a live stream.
	 */
	public boolean isRemote() { return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM; }

	public boolean isDownloadable() { return type == TrackType.REMOTE_FILE; }

	@Override public int describeContents() { return 0; }

	/**
	 * A new field has to be written here and read in CREATOR at the same place.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(location);
		out.writeString(type != null ? type.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
