/*
 * Reads a track's tags from an asset file descriptor in doInBackground and hands the result, or
 * null on any runtime failure, to its single listener in onPostExecute.
 */
package com.zallerel.republik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets, execute(getAssets().openFd(path)); the task
 * closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length confine the read to this asset's bytes within the file the
			// descriptor opens.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and failure alike, so the retriever is released and the descriptor
			// closed on every path.
			release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
				// the descriptor is gone either way
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
