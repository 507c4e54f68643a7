/*
 * A PLAY request goes through play, which either resumes the loaded track or calls startTrack.
 * startTrack releases the old MediaPlayer, points a new one at an asset, a cached file or the URL
 * and prepares it asynchronously. PlayerListener then starts the player on onPrepared and moves
 * through the playlist on onCompletion. Every state change passes through setState, which also
 * writes the state into the playlist and broadcasts it. A download-and-play PLAY instead keeps its
 * request in the pending fields and registers PlaylistManagerReceiver, which plays once the
 * manager answers; every action but PAUSE unregisters that receiver first.
 */
package com.zallerel.republik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that the screens hand over with setPlaylist: asset tracks from
 * the playlist's folder, remote files from AudioCacheService's copy once downloaded and else by
 * URL, live streams by URL. The screens bind it, start it with the actions below and follow it
 * through its local broadcasts. Repeat and shuffle modes are those of the playlist it holds.
 */
public class AudioService extends Service {

    /**
     * Preparing covers both a track being prepared and a download-and-play request that is waiting
     * for its playlist; Stopped also follows every error.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    // Intents supported by this service.
    private static final String ACTION_PLAY = "com.zallerel.republik.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.zallerel.republik.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.zallerel.republik.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.zallerel.republik.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.zallerel.republik.audio.action.NEXT";

    /**
     * Read from PLAY requests and also put on TRACK_CHANGED broadcasts. In a request, -1 or a
     * missing value means the playlist's current track.
     */
    private static final String EXTRA_TRACK_INDEX = "com.zallerel.republik.extra.TRACK_INDEX";
    /**
     * A PLAY without this extra keeps the last value. The value is sent on every STATE_CHANGED
     * broadcast.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.zallerel.republik.extra.PLAYER_TYPE";
    /**
     * The extras of a "download and play" request: the service fires PLAYLIST_LOAD_INTENT and
     * plays TRACK_INDEX of the playlist PLAYLIST_ID that the manager with the action prefix
     * PLAYLIST_MANAGER_PREFIX loads, or of its own playlist when the manager has none saved and
     * its own is PLAYLIST_ID. TITLE is the now-playing text meanwhile.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.zallerel.republik.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zallerel.republik.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.zallerel.republik.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zallerel.republik.extra.PLAYLIST_LOAD_INTENT";

    // Broadcast notifications sent by this service, and their extras.
    private static final String BROADCAST_STATE_CHANGED = "com.zallerel.republik.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zallerel.republik.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.zallerel.republik.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.zallerel.republik.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.zallerel.republik.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.zallerel.republik.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.zallerel.republik.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.zallerel.republik.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.zallerel.republik.extra.ERROR_MESSAGE";

    // The PlaylistManagers' extras.
    private static final String EXTRA_MANAGER_STATUS = "com.zallerel.republik.PlaylistManager.extra.STATUS";

    /**
     * The last playlist a PlaylistManager loaded. It is set on the manager's worker thread just
     * before the manager broadcasts PLAYLIST_LOADED.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Position in ms at which the next track starts; used up by that track.
     */
    public int resumePosition;

    /**
     * While true, a PLAY of the track that is loaded continues it instead of starting it over. It
     * holds for one PLAY request only.
     */
    private boolean resumePlayback = true;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared by releasePlayer. Duration, position and seeks touch the
     * player only while it is true, so the player is never queried before onPrepared or after
     * release.
     */
    private boolean prepared;
    /**
     * setState copies it into playlist.playerState, which AudioListAdapter reads to build its
     * menus.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    /**
     * The item startTrack last loaded. play compares it with the playlist's item at the same
     * index, so a swapped playlist that holds another track there starts it over instead of
     * resuming.
     */
    private AudioItem currentItem;
    /**
     * The track title, or its location when the title is empty, or a pending request's TITLE.
     */
    private String nowPlayingText = "";
    private int playerType;
    private boolean streaming;

    /**
     * Null until the binding made in onCreate connects, and again after a disconnect. Meanwhile
     * startTrack plays remote files by URL even if they are cached.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };

    // A "download and play" request waiting for its playlist.
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled by playAfterLoading and read by PlaylistManagerReceiver; they mean something only
     * while that receiver is registered.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    /**
     * Called by the PlaylistManagers on their worker thread with each playlist they load.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Only the reference is stored. PlaylistManagerReceiver reads it on the main thread when
        // PLAYLIST_LOADED arrives, hence the volatile field.
        loadedPlaylist = playlist;
    }

    /**
     * Called by the PlaylistManagers on their worker thread with each playlist they expand. The
     * screens hand it to the service through setPlaylist, and the copy onPlaylistLoaded keeps
     * must stay until its PLAYLIST_LOADED broadcast is handled, so nothing changes here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // cacheBound records whether bindService succeeded, so onDestroy unbinds only a binding
        // that was made.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // A waiting receiver is unregistered and the MediaPlayer freed before the service goes
        // away.
        stopWaitingForPlaylist();
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    /**
     * Every action except PAUSE first drops a waiting download-and-play request, so a later PLAY,
     * STOP, PREVIOUS or NEXT wins over a playlist that is still loading. A null intent does
     * nothing. With START_NOT_STICKY the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            stopWaitingForPlaylist();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // Both the load intent and the manager prefix are needed for download-and-play; with
            // either one missing, the request plays the playlist the service already holds.
            if (loadIntent != null && managerPrefix != null) {
                playAfterLoading(loadIntent, managerPrefix, intent.getStringExtra(EXTRA_PLAYLIST_ID),
                        trackIndex, intent.getStringExtra(EXTRA_TITLE));
            } else {
                play(trackIndex);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while Preparing, Paused or Stopped.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stopWaitingForPlaylist();
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            stopWaitingForPlaylist();
            if (playlist != null) {
                playlist.moveToPrevious();
            }
            // Always starts the track over through startTrack and never resumes; without a
            // playlist, or with an invalid index after the move, playback stops.
            playCurrentIndex();
        }
        else if (ACTION_NEXT.equals(action)) {
            stopWaitingForPlaylist();
            if (playlist != null) {
                // The same move that onCompletion makes, but with reason MANUAL.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            }
            playCurrentIndex();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public String getNextAction() { return ACTION_NEXT; }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * It holds for the next play call only, which resets it to true.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public PlayerState getState() { return state; }

    public boolean isStopped() { return state == PlayerState.Stopped; }

    public boolean isPaused() { return state == PlayerState.Paused; }

    public boolean isPlaying() { return state == PlayerState.Playing; }

    /**
     * True when the current track comes from the network: a live stream, or a remote file that is
     * not played from the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True once the current track is prepared, until it is stopped or replaced.
     */
    public boolean isTrackLoaded() { return prepared; }

    /**
     * In ms, or -1 while no track is loaded.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * In ms, or -1 while no track is loaded.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() { return nowPlayingText; }

    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * Ignored while no track is loaded. POSITION_CHANGED follows once the player has moved.
     */
    public void seekTo(int ms) {
        // A seek also happens in onPrepared for resumePosition, and that one is reported too.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    /**
     * Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays trackIndex of the playlist, or its current index when trackIndex is -1 (the first
     * track when it has none). A paused or playing track that is asked for again continues,
     * unless setResumePlayback(false) came before.
     */
    private void play(int trackIndex) {
        // The flag is read and reset before any early return, so even a PLAY with no playlist uses
        // up a setResumePlayback(false).
        boolean resume = resumePlayback;
        resumePlayback = true;
        if (playlist == null) {
            return;
        }
        if (trackIndex == -1) {
            // Example: current index -1, when nothing has played yet, gives 0; current index 3
            // gives 3.
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs the flag, a prepared player, the same index and the same track at it. A
        // track still in Preparing is therefore started over, because prepared is false until
        // onPrepared.
        if (resume && prepared && trackIndex == playlist.getCurrentIndex()
                && AudioItem.areSameTrack(currentItem, playlist.getItem(trackIndex))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            // A track that is already playing is left as it is.
            return;
        }
        startTrack(trackIndex);
    }

    private void playCurrentIndex() {
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void startTrack(int trackIndex) {
        // The old player goes first, so prepared is cleared and at most one player exists,
        // whatever happens below.
        releasePlayer();
        AudioItem item = playlist.getItem(trackIndex);
        // An index outside the playlist stops playback.
        if (item == null) {
            stop();
            return;
        }
        // The index is set before the broadcasts, so a screen that reads the playlist on
        // TRACK_CHANGED sees the new track.
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.location;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, trackIndex));
        broadcastNowPlayingText();
        setState(PlayerState.Preparing);

        player = new MediaPlayer();
        // One listener object handles all four callbacks, which all act on this service's fields.
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        player.setOnSeekCompleteListener(playerListener);
        // Reset for each track; only the URL branch sets it.
        streaming = false;
        try {
            if (item.isAsset()) {
                // Example: folder "lists/rock" and location "a.mp3" open "lists/rock/a.mp3"; an
                // empty folder opens "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.location : playlist.folder + "/" + item.location;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor belongs to the caller to close, and it may be closed once
                // setDataSource returns.
                fd.close();
            } else if (audioCacheService != null && audioCacheService.isItemCached(item.location)) {
                // The cached copy is chosen over the URL; the cache is keyed by the item's
                // location.
                player.setDataSource(audioCacheService.getItemPath(item.location));
            } else {
                streaming = true;
                player.setDataSource(item.location);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A failure before preparing is reported with the same message as a player error.
            stopWithError(nowPlayingText);
        }
    }

    private final PlayerListener playerListener = new PlayerListener();

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Example: resumePosition 30000 seeks to 30 s before starting and is then reset to 0,
            // so the next track starts at 0.
            prepared = true;
            if (resumePosition > 0) {
                mediaPlayer.seekTo(resumePosition);
            }
            resumePosition = 0;
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }

        /**
         * The playlist decides the next track from its repeat and shuffle modes. With none left,
         * playback stops.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED);
            }
            // Stops when the playlist has no valid current index after the move.
            playCurrentIndex();
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            stopWithError(nowPlayingText);
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            // Sent after every seek, both those from seekTo and the one onPrepared makes for
            // resumePosition.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
        }
    }

    private void stop() {
        // The player is released before the Stopped broadcast, so screens that react to it find no
        // track loaded.
        releasePlayer();
        setState(PlayerState.Stopped);
        // Stays alive while a screen is bound to it.
        stopSelf();
    }

    /**
     * Stopped first, then the error, so that the screens keep the error text in view.
     */
    private void stopWithError(String title) {
        stop();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so later calls never treat a released player as
        // ready.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            // Kept in step with state so that menus built from the playlist match the service.
            playlist.playerState = state;
        }
        // Sent on every call, even when the state has not changed.
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters have to include that
        // category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Fires the manager's load intent and waits, in Preparing, for the manager's answer.
     */
    private void playAfterLoading(PendingIntent loadIntent, String managerPrefix, String playlistId,
                                  int trackIndex, String title) {
        // Whatever was playing is released, and the service reports Preparing under the request's
        // title while it waits.
        releasePlayer();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        pendingTitle = title != null ? title : "";
        nowPlayingText = pendingTitle;
        broadcastNowPlayingText();
        setState(PlayerState.Preparing);
        // Example: prefix "x." listens for "x.broadcast.PLAYLIST_LOADED",
        // "x.broadcast.PLAYLIST_NOT_LOADED" and "x.broadcast.ERROR".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        // Registered before the intent is sent, so an answer cannot arrive before the receiver
        // exists.
        broadcaster.registerReceiver(playlistManagerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait at once and reports an error under the
            // request's title.
            stopWaitingForPlaylist();
            stopWithError(pendingTitle);
        }
    }

    private void stopWaitingForPlaylist() {
        // Does nothing when no request is waiting, so every action can call it.
        if (playlistManagerReceiver != null) {
            broadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The suffix alone is matched, because the prefix differs from manager to manager.
            if (action.endsWith("broadcast.ERROR")) {
                // Only a failed or cancelled load answers the request; other errors are not its.
                String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
                if (!PlaylistStatus.ERROR_LOADING.name().equals(status)
                        && !PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                    return;
                }
            }
            // Unregistered before acting, so each request is answered once only.
            stopWaitingForPlaylist();
            // Whatever playlist was loaded last; the id check below keeps out one that was loaded
            // for another request.
            Playlist playlist = loadedPlaylist;
            // A request without a playlist id takes whatever playlist was loaded.
            if (action.endsWith("broadcast.PLAYLIST_LOADED") && playlist != null
                    && (pendingPlaylistId == null || pendingPlaylistId.equals(playlist.id))) {
                setPlaylist(playlist);
                play(pendingTrackIndex);
            } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED") && getPlaylist() != null
                    && pendingPlaylistId != null && pendingPlaylistId.equals(getPlaylist().id)) {
                // A fixed playlist has no saved file; the copy the screen handed over is played.
                play(pendingTrackIndex);
            } else {
                // Everything else ends in an error, such as a loaded playlist with another id, or
                // PLAYLIST_NOT_LOADED when the service holds no playlist with the requested id.
                stopWithError(pendingTitle);
            }
        }
    }
}
