package com.zallerel.republik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder until the player service is written: the playlist managers' hooks only.
 */
public class AudioService extends Service {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	static void onPlaylistLoaded(Playlist playlist) { }

	static void onPlaylistExpanded(Playlist oldPlaylist) { }

	@Override public IBinder onBind(Intent intent) { return null; }
}
