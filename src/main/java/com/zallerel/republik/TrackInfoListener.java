package com.zallerel.republik;

/**
 * Gets the result of an AssetTrackInfoTask or UrlTrackInfoTask, on the main thread.
 */
public interface TrackInfoListener {
	/** trackInfo is null when the track's tags could not be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
