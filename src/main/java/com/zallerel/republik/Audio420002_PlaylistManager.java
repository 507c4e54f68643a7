/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Cancel requests are caught in onStartCommand on
 * the main thread, so they can reach the loader or builder while the worker is busy. The static
 * currentPlaylist passes work between actions: a load sets it, an expand reads and replaces it,
 * and a save writes it out. Every status change is mirrored into SharedPreferences so that other
 * components can query progress through the static readStatus helpers.
 */
package com.zallerel.republik;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**8**********************************************************************************************<br/>
 	*	Asynchronous utility IntentService for saving/loading Playlists.
**********************************************************************************************/
public class Audio420002_PlaylistManager extends IntentService {
// Class fields
	static final String ACTION_PREFIX = "com.zallerel.republik.Audio420002.PlaylistManager.";
	/**
	 * Intent actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Local broadcast actions sent to receivers in this process; each is sent with
	 * CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Extras use a prefix of their own, without the "Audio420002" part
	static final String EXTRA_PREFIX = "com.zallerel.republik.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String PREFS_NAME = "com.zallerel.republik.Audio420002.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	/**
	 * Default maximum age, used only when a load intent has no max-age extra; createLoadIntent
	 * always supplies 0, so its loads skip the age check.
	 */
	static final long SAVED_SEQUENCE_SHELF_LIFE_MILLISECS = AlarmManager.INTERVAL_DAY;

	/**
	 * Static, so it outlives each service instance within the process and is shared between the
	 * load, expand and save handlers.
	 */
	private static Playlist currentPlaylist;

// Class methods
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio420002_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	//0 disables the age check
		return loadIntent;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These checks read the persisted status, not the instance field, so they work from any
	 * component without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string does not match a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			statusRead = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return statusRead;
	}

// Instance fields
	private volatile boolean cancelRequested;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

// Constructor(s)
	public Audio420002_PlaylistManager() { super("Audio420002_PlaylistManager"); }

// Instance methods
	private void broadcastError(String originalFile, String playlistId) {
			Intent errorIntent = new Intent();
			errorIntent.setAction(BROADCAST_ERROR);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current status name tells receivers which kind of failure occurred, such as
			// CANCELLED_LOADING or ERROR_EXPANDING.
			errorIntent.putExtra(EXTRA_STATUS, status.name());
			if (originalFile != null) { errorIntent.putExtra(EXTRA_FILENAME, originalFile); }
			if (playlistId != null) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
			localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns null for every outcome except a fresh load, leaving the reason in status; a failed
	 * or cancelled loader without an exception leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStartMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: maxAgeMillis 86400000, savedAtMillis 1000, load started at 90000000
					// gives an elapsed time of 89999000, which is too old, so the result is STALE.
					// A save time in the future gives a negative elapsed time, which is also
					// treated as STALE.
					long timeElapsedMillis = loadStartMillis - playlistLoader.savedAtMillis;
					if (maxAgeMillis > 0 && (timeElapsedMillis < 0 || timeElapsedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}	else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the caller broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
				catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
	 * error broadcast. Replacing playlistLoader with the saving loader lets onDestroy see the
	 * SAVING status and leave it running.
	 */
	private void savePlaylist(Playlist playlist, String destFilename) {
		PlaylistStatus finalStatus = PlaylistStatus.ERROR_SAVING;
		boolean isError = true;
		if (playlist != null && destFilename != null && !"".equals(destFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, destFilename);
					finalStatus = PlaylistStatus.SAVED;
					isError = false;
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
		setStatus(finalStatus);
		if (isError) {
			broadcastError(destFilename, null);
		} else {
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, destFilename);
			localBroadcastManager.sendBroadcast(savedIntent);
			return;
		}
	}

	/**
	 * Updates the field first, then the persisted copy; commit() writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

// Inherited methods
//-- Service overrides
	@Override public void onCreate() { super.onCreate(); localBroadcastManager = LocalBroadcastManager.getInstance(this); }

	/**
	 * Sets the loader's cancel mode directly and cancels the builder, so both stop when the
	 * service is torn down.
	 */
	@Override public void onDestroy() {
		// Stop a load that is still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents are handled one after another on a single worker thread, so a second request waits
	 * until the first has finished.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
					// LOADING is recorded before validation so that isLoadingOrExpanding reports
					// true as soon as work begins.
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, SAVED_SEQUENCE_SHELF_LIFE_MILLISECS);
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}	else {
						Playlist playlist = loadPlaylist(filename, maxAgeMillis);
						// Three signals count as cancellation: the flag set by onStartCommand, a
						// cancelled loader, or a cancelled builder left over from an earlier
						// expand.
						if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
							if (playlist != null) {
								if (playlist != null) {
									Intent resultIntent = new Intent();
									resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist is assigned before broadcasting so receivers
									// can fetch it with getCurrentPlaylist.
									currentPlaylist = playlist;
									resultIntent.putExtra(EXTRA_FILENAME, filename);
									resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									localBroadcastManager.sendBroadcast(resultIntent);
								}
								return;
							}	else {
							// Load didn't make it - report it
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, depending
							// on how loadPlaylist ended.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(resultIntent);
							return;
							}
						}	else {
							// Cancelled while loading
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}
					}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a setCurrentPlaylist call during the expand does not
				// change the playlist being built.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlistToExpand.id;
					// Missing resource ids default to 0; getStringArray is then asked for resource
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs both the flag and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean doSave = (!"".equals(destFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}	else {
						Resources resources = getResources();
						if (resources != null) {
								// The builder keeps the id, name and metadata of the current
								// playlist and takes its tracks from the four parallel resource
								// arrays.
								playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								String[] trackFilenames = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.genre = playlistToExpand.genre;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.coverArt = playlistToExpand.coverArt;
								expandedPlaylist = playlistExpander
																		.addTracks(trackFilenames,
																			 trackTitles,
																			 trackDescriptions,
																			 trackTypeStrings)
																		.build();
							}
						}
					}
					// Checked after building because onStartCommand or onDestroy can cancel the
					// builder from the main thread while it runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(resultIntent);
						}
						// The optional save runs after the expanded broadcast, so status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (doSave) { savePlaylist(expandedPlaylist, destFilename); }
					}	else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}	else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid; if they are
				// not, it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String destFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, destFilename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing. cancelRequested stays true for the rest of this
	 * instance's life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
