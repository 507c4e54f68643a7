/*
 * Gives subclasses two helpers: reading four tags from a MediaMetadataRetriever, and releasing it
 * without a checked exception. UrlTrackInfoTask sets the retriever's source, calls readTags, and
 * releases the retriever in a finally block.
 */
package com.zallerel.republik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of one track's details for the track info dialog: the tags of a file
 * (AssetTrackInfoTask, UrlTrackInfoTask) or the status of a live stream (MetadataTask). A screen
 * keeps the fetch in flight in a field of this type and stops it with cancel(true); a cancelled
 * task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** The tags of the track the retriever has been set to; an absent tag reads as "". */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * release is declared to throw IOException; catching it here lets a finally block release the
	 * retriever without hiding the task's result.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing is left to free
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Surrounding whitespace is trimmed, so an album of forty "Side A\n" lines loses its last
		// line break.
		return value != null ? value.trim() : "";
	}
}
