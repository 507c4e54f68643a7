/*
 * Loads, expands and saves playlists on a background worker thread, taking each request as an
 * intent and reporting every outcome as a local broadcast. Each step records its progress as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so the static query
 * methods can read it from other components. A load or expand stores its result as the
 * process-wide current playlist. Expand and save then work on that stored playlist, so a load must
 * succeed before either has anything to use. A cancel request is seen on the main thread while a
 * load or expand is still running, and it stops the loader or builder in place.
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

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread.
 * onStartCommand and the lifecycle callbacks run on the main thread, which is why the fields they
 * share are volatile.
 */
public class Audio419936_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.zallerel.republik.Audio419936.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zallerel.republik.Audio419936.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.zallerel.republik.Audio419936.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.zallerel.republik.Audio419936.PlaylistManager.action.CANCEL";

    /**
     * All four action strings and all five broadcast strings start with this prefix. The extra
     * keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.zallerel.republik.Audio419936.PlaylistManager.";
    }

    private static final String EXTRA_FILENAME = "com.zallerel.republik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zallerel.republik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Applied only when a load intent has no max-age extra. This constant equals one day in
     * milliseconds.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    private static final String EXTRA_FILES_RES_ID = "com.zallerel.republik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zallerel.republik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zallerel.republik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zallerel.republik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zallerel.republik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.zallerel.republik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zallerel.republik.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_LOADING_ERROR = "com.zallerel.republik.Audio419936.PlaylistManager.broadcast.ERROR";

    /**
     * Mirrors the value last written by setStatus. broadcastError and the not-loaded broadcast
     * copy its name into their intents, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;
    /**
     * Replaced on every load and every save, so at any moment it holds whichever operation ran
     * last. onStartCommand and onDestroy cancel through this reference.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives this service instance and is shared with every caller of the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio419936_PlaylistManager() {
        super("Audio419936_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which switches off the staleness check in loadPlaylist. A file of any
     * age therefore loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio419936_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null with status NOT_FOUND, STALE or ERROR_LOADING. If the loader reports failed
     * or cancelled right after load, it returns null and leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the time spent reading the file is
                // not counted in the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // The loader reports cancellation through its own state rather than an exception.
                // In that case the method returns at once, without marking the status.
                if (loader.isFailed() || loader.isCancelled()) {
                    return playlist;
                }
                long ageMillisecs = now - loader.savedAtMillis;
                // A save time in the future counts as stale. Example: with maxAge 86400000 and
                // a file saved 90000000 ms ago, the age exceeds maxAge, so the result is
                // STALE.
                if (maxAge > 0L && (ageMillisecs < 0L || ageMillisecs > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // This point is reached only when the age check passes or is switched off.
                // AudioService is told about the new playlist before the caller stores it as
                // current.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from shared preferences instead of the instance field, so it works without
     * a reference to the running service. With no stored value it returns UNKNOWN. A stored name
     * that does not match a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences preferences;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        preferences = context.getSharedPreferences("com.zallerel.republik.Audio419936.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains("STATUS")) {
            return status;
        }
        String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String fileName, String playlistId) {
        // Every failure path, including cancellations, uses this single action. Receivers tell the
        // cases apart by the status extra.
        Intent err = new Intent();
        err.setAction(BROADCAST_LOADING_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            err.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            err.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(err);
    }

    /**
     * The field is written first and the preferences second. commit writes synchronously on the
     * worker thread, so a getStatus call made after this method returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = getSharedPreferences("com.zallerel.republik.Audio419936.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * There is no synchronization here. Readers on other threads may see the playlist a little
     * late.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onHandleIntent would only reach this intent after the
            // current job finished. Setting the flag and the loader's cancel mode lets the running
            // load or expand notice the request partway through. The cancel intent is still passed
            // to super and later reaches onHandleIntent, which does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                // Cancellation is checked before the result. A playlist that finished loading is
                // still dropped, and it is not made current, if a cancel arrived during the load.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loaded.putExtra(EXTRA_FILENAME, playlistFileName);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                    return;
                } else {
                    Intent err = new Intent();
                    err.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    err.addCategory(Intent.CATEGORY_DEFAULT);
                    err.putExtra(EXTRA_STATUS, status.name());
                    err.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(err);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand builds on the playlist held in the static field. Without a prior
                // successful load there is nothing to extend.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // Each of these resource ids defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still gives true here, because !"".equals(null) is true. If
                // the save extra is also true, savePlaylist then rejects the null name and sets
                // ERROR_SAVING after the expand has succeeded.
                final boolean saveIt =
                        !"".equals(playlistFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the old playlist's id and name and copies its
                        // description, genre, author and cover art. The four string arrays are
                        // then handed to addTracks.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.genre = oldPlaylist.genre;
                            expander.author = oldPlaylist.author;
                            expander.coverArt = oldPlaylist.coverArt;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build returns, so a cancel that arrives during the build discards
                // its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The status becomes EXPANDED before AudioService and the broadcast receivers
                    // hear about it. An optional save afterwards moves the status on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    if (saveIt) {
                        savePlaylist(playlist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent runs. An intent queued
                // behind a load or expand therefore saves that job's result.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, playlistFileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty filename, ends the save with ERROR_SAVING and an
        // error broadcast. No file is touched in that case.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A loader built from the playlist does the writing. It replaces any loading loader, so a
        // later cancel or onDestroy acts on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This is reached only when save throws an IOException, because the success path returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled when the service is destroyed, unless
        // the status is SAVING, so an unfinished save is not stopped. The builder has no such
        // exception and is always cancelled if active.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
