/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a saved
 * playlist from a file, rebuilding the current playlist from four string-array resources, and
 * saving the current playlist to a file. Each step writes its status to a private
 * SharedPreferences file, so the static query methods can read it from other components without
 * binding to the service. Results and failures go out as local broadcasts. A loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read. A CANCEL request is
 * caught in onStartCommand on the main thread, where it sets flags that the worker checks between
 * steps.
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

import com.zallerel.republik.Playlist.PlaylistBuilder;
import com.zallerel.republik.Playlist.PlaylistLoader;
import com.zallerel.republik.Playlist.PlaylistLoader.LoaderCancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for processing asynchronous
 * requests - loading playlists, expanding them from resource arrays,
 * saving them to disk. One playlist is held at a time.
 */
public class Audio419978_PlaylistManager extends IntentService {

    /**
     * Used when a LOAD intent has no max-age extra: a saved file older than one day then counts as
     * stale.
     */
    private static final long DEFAULT_MAX_AGE = AlarmManager.INTERVAL_DAY;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) cancels these while the worker
     * thread is running them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder playlistBuilder;

    /**
     * Once set by CANCEL it is not cleared here, so later LOAD and EXPAND requests to this
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so the broadcast paths can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by every instance and by static callers, and it stays set after the
     * service stops as long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio419978_PlaylistManager() {
        super("Audio419978_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zallerel.republik.Audio419978.PlaylistManager.action.LOAD", null,
                context, Audio419978_PlaylistManager.class);
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the load is not cancelled, did not fail, and passed the age
     * check. Otherwise it returns null and records the reason. If the loader reports cancelled or
     * failed without throwing, finalStatus stays null and the status set by the caller (LOADING)
     * is left as it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus finalStatus = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age is measured from when the request started, not from
                // when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: maxAge 86,400,000 and a file saved 90,000,000 ms before now gives
                    // an age above the limit, so STALE and null. A negative age, where the save
                    // time is later than now, is also treated as stale.
                    long ageMillisecs = now - loader.savedAtMillis;

                    // max age negative or zero means don't care
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        finalStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.toPlaylist(this);
                        finalStatus = PlaylistStatus.FRESH;

                        // tell the audio service which playlist is loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, so a missing file is reported as NOT_FOUND and not as
                // a general load error.
                finalStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                finalStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (finalStatus != null) {
                setStatus(finalStatus);
            }
        }

        return playlist;

    }

    /**
     * A missing key yields UNKNOWN. Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.zallerel.republik.Audio419978.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.zallerel.republik.Audio419978.PlaylistManager.";
    }

    /**
     * Lets callers provide the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips saving and falls through to the
     * error path. Success sends PLAYLIST_SAVED and returns early. An IOException also falls
     * through, so the error broadcast carries ERROR_SAVING.
     */
    private void savePlaylist(Playlist current, String filename) {
        if (current == null || filename == null || "".equals(filename)) {
            // error
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(current);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent =
                        new Intent();
                savedIntent.setAction("com.zallerel.republik.Audio419978.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply so the write finishes before the next step. Static getters on
     * other threads then see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.zallerel.republik.Audio419978.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first for the broadcast to carry the
     * right failure reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.zallerel.republik.Audio419978.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted, so the file write is not cut off partway. A load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // loading
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = LoaderCancelMode.CANCELLED;
            }
        }
        // expanding
        if (playlistBuilder != null) {
            // The builder is cancelled whatever the status is.
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zallerel.republik.Audio419978.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so even a rejected request
                // briefly shows LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.zallerel.republik.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.zallerel.republik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When the file exists but is stale, this returns null and the status is STALE.
                Playlist playlist = loadPlaylist(filename,
                        maxAgeMillisecs);

                // abandon broadcasting a success if cancelled
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    // Cancellation wins over any result. A playlist loaded just before the cancel
                    // is dropped and not stored.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.zallerel.republik.Audio419978.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only on success, so later EXPAND and SAVE requests work on
                            // this playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // no playlist
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.zallerel.republik.Audio419978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure, for example STALE, NOT_FOUND or
                        // ERROR_LOADING. It is LOADING if the loader stopped without setting an
                        // outcome.
                        notLoadedIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);

                    }
                }
            } else if ("com.zallerel.republik.Audio419978.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = current.id;
                // Each id defaults to 0 when absent. Resources.getStringArray throws
                // NotFoundException for an id that names no array.
                final int filesResId = intent.getIntExtra("com.zallerel.republik.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zallerel.republik.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descResId = intent.getIntExtra("com.zallerel.republik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.zallerel.republik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME");
                // Both a non-empty filename and the flag are needed. A null filename passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra("com.zallerel.republik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist result = null;

                // A cancel that arrived before expansion starts is reported with the playlist id
                // and nothing else.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The rebuilt playlist keeps the id, name and metadata of the current one.
                        // Only the tracks come from the resource arrays.
                        playlistBuilder = new PlaylistBuilder(current.id, current.name);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistBuilder.description = current.description;
                            playlistBuilder.genre = current.genre;
                            playlistBuilder.author = current.author;
                            playlistBuilder.coverArt = current.coverArt;
                            result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // abandon broadcasting a success if cancelled
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // indicate audio service has a new playlist
                    AudioService.onPlaylistExpanded(result);

                    if (result != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.zallerel.republik.Audio419978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist, so a following SAVE writes the expanded
                        // version.
                        currentPlaylist = result;
                        expandedIntent.putExtra("com.zallerel.republik.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding) {
                        // Runs on this same worker call, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.zallerel.republik.Audio419978.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, but only after validation. Setting it here makes
                // the status SAVING from the start of the request.
                setStatus(PlaylistStatus.SAVING);


                final String filename = intent.getStringExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME");

                // Saves whatever is stored at this moment. That may be null if no load or expand
                // has succeeded, and the request then ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.zallerel.republik.Audio419978.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zallerel.republik.Audio419978.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // interrupt loading
                if (loader != null) {
                    loader.cancelMode = LoaderCancelMode.CANCELLED;
                }

                // interrupt expanding
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Asks the service to stop. Its onDestroy then also cancels any loader or builder
                // still pending.
                stopSelf();
            }
        }
        // CANCEL is still passed to super, so it is queued and later reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
