/*
 * Shows one playlist built from resource arrays and lets the user play it through a bound
 * AudioService, while a bound AudioCacheService tracks downloads of its tracks. A playlist is
 * either built directly in onCreate or requested from Audio420002_PlaylistManager, which answers
 * with local broadcasts that PlaylistManagerReceiver installs. serviceConnection then reconciles
 * that list with whatever the player service already holds. AudioServiceReceiver and the progress
 * and blink runnables keep the controls in step with the player, and CacheSyncTask brings cache
 * entries in line with files and player state off the main thread. Bindings and receivers are set
 * up in onStart and undone in onStop, and shuffle and repeat modes live in shared preferences.
 */
package com.zallerel.republik;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity for taps and context menus through the two
 * AudioListAdapter listener interfaces, and every control button shares onClick.
 */
public class Audio420002 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextListener {
    /**
     * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop,
     * so it only hears results while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.zallerel.republik.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.zallerel.republik.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * PLAYLIST_LOADED installs the stored copy, PLAYLIST_NOT_LOADED falls back to expanding from
     * the resource arrays, and PLAYLIST_EXPANDED installs the freshly built list and clears the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean switchService = true;
            if("com.zallerel.republik.Audio420002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This check must run before the playlist field is replaced below, because it
                // compares against the list shown before the reload. switchService stays true only
                // when the service is bound and holds either no playlist or this same one. A null
                // service also clears it, so the hand-over below never touches a missing service.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    switchService = false;
                // Both modes are read before the playlist field is replaced. The stored preference
                // wins, and the fallbacks in getRepeatMode and getShuffleMode therefore still see
                // the previous list, so the new list takes over the user's modes rather than those
                // saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static holder rather than an intent
                // extra. With null there is nothing to install, and the broadcast ends up only
                // returning.
                Playlist loadedPlaylist = Audio420002_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist may already give the service the new list and carry the
                    // current track over; the switchService hand-over below then repeats it for a
                    // service that was idle or held this same list.
                    mergeServicePlaylist(playlist);
                    setupAdapter();
                    syncCache();
                    updateModeIcons();
                    // Only this branch writes the list back; the expand request already asks the
                    // manager to save after expanding, so the PLAYLIST_EXPANDED branch does not.
                    savePlaylist();
                    if(switchService)
                    {
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by resetting
                        // resumePosition to 0, so a new hand-over never carries the previous
                        // offset.
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // A player paused on this list shows a blinking elapsed time, so the blink
                    // restarts after the controls were rebuilt.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlink();
                }
                return;
            }
            if("com.zallerel.republik.Audio420002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable stored copy was found, for example one older than the maximum age
                // passed to loadPlaylist, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if("com.zallerel.republik.Audio420002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as in the loaded branch: the service is only switched when it is bound
                // and holds no list or this same one.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    switchService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio420002_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    setupAdapter();
                    syncCache();
                    updateModeIcons();
                    if(switchService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Pairs with the showRefreshIcon call in expandPlaylist; it runs even when no
                // playlist came back, so the spinner never stays on.
                hideRefreshIcon();
                return;
            }
            // Of the manager's error broadcasts only the status ERROR_EXPANDING changes anything
            // here, by clearing the refresh spinner that expandPlaylist showed.
            if(!"com.zallerel.republik.Audio420002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zallerel.republik.Audio420002.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.zallerel.republik.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // valueOf throws IllegalArgumentException when the extra is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshIcon();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the player's state, position, text, track and error broadcasts;
     * every one of them is dropped unless the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A service playing another screen's playlist would otherwise overwrite these
            // controls. isPlayingThisPlaylist also requires a bound service and a local list.
            if(!isPlayingThisPlaylist())
                return;
            if("com.zallerel.republik.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.zallerel.republik.extra.STATE");
                intent.getIntExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and be a PlayerState constant name; Enum.valueOf
                // throws for null or an unknown name.
                switch(AudioService.PlayerState.valueOf(state))
                {
                // Preparing shows the pause button and resets the seek bar and elapsed time to
                // 0:00 before the new track reports any position.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    showNowPlayingBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // A stopped player blanks the title, except when it already reads the no-track
                // text, which is kept.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showNowPlayingBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    showNowPlayingBlink();
                    break;
                // Paused swaps back to the play button and starts blinking the elapsed time until
                // another state stops it.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                // Rows redraw on every state change so their per-track indicators follow the
                // player; recyclerView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.zallerel.republik.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi takes from getDuration, and TimeFormat formats the same
                    // value for the label.
                    int position = intent.getIntExtra("com.zallerel.republik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if("com.zallerel.republik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zallerel.republik.extra.NOW_PLAYING_TEXT");
                // An empty or absent text becomes the no-track string. A non-empty text is blanked
                // instead when the player is stopped and the title is not showing no-track, so a
                // stopped player does not show stale text.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches this block; TRACK_CHANGED is filtered in onStart but leaves the
            // controls unchanged, and an error message replaces the title only when one was sent.
            if(!"com.zallerel.republik.broadcast.TRACK_CHANGED".equals(action) && "com.zallerel.republik.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.zallerel.republik.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and both
         * service references from the worker thread through it.
         */
        Audio420002 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null)
            {
                // Network state is sampled once per run. A downloaded flag survives only while
                // Wi-Fi is connected and the cached file exists.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean connected = NetworkUtils.isConnected();
                if(activity.audioService != null)
                {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the status block further down is skipped because servicePlaylistIsCurrent is
                    // false.
                    boolean servicePlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a run cancelled by a newer
                    // syncCache or by onStop stops part way through.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;
                        String location = audioItem.location;
                        boolean currentServiceItem = audioItem.isSameTrack(currentItem);
                        if(activity.audioCacheService.hasItem(location))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getItem(location);
                            // Example: a flagged item while on mobile data has its flag cleared
                            // even though the file exists, because the check needs both Wi-Fi and
                            // the file.
                            if(cacheitem.downloaded)
                            {
                                if(!(wifiConnected && activity.isCachedFileExisting(cacheitem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(location, false);
                                    changed = true;
                                }
                            } else
                            if(cacheitem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if(wifiConnected && activity.isCachedFileExisting(cacheitem.fileName))
                                    activity.audioCacheService.setItemFlag(location, true);
                                else
                                    activity.audioCacheService.updateItemStatus(location, CacheItem.Status.NONE);
                                changed = true;
                            }
                            CacheItem.Status cacheStatus = cacheitem.status;
                            // Queued items are put back into the download queue while any
                            // connection exists, but only when they can be downloaded and are not
                            // live streams.
                            if(connected && cacheStatus == CacheItem.Status.QUEUED)
                            {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.enqueueDownload(audioItem.location);
                            } else
                            if((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) && (!servicePlaylistIsCurrent || !currentServiceItem))
                            {
                                activity.audioCacheService.updateItemStatus(location, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; in any other player state its status is left as it
                        // was.
                        if(servicePlaylistIsCurrent && currentServiceItem)
                        {
                            CacheItem.Status status;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    status = CacheItem.Status.STREAMING;
                                else
                                    status = CacheItem.Status.PLAYING;
                            } else
                            {
                                if(!activity.audioService.isPaused())
                                    continue;
                                status = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.updateItemStatus(location, status);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a bound player only the downloaded flags are checked; queue and
                    // playback statuses are left untouched.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;
                        String location = audioItem.location;
                        if(!activity.audioCacheService.hasItem(location))
                            continue;
                        CacheItem cacheitem = activity.audioCacheService.getItem(location);
                        if(cacheitem.downloaded)
                        {
                            if(wifiConnected && activity.isCachedFileExisting(cacheitem.fileName))
                                continue;
                            activity.audioCacheService.setItemFlag(location, false);
                        } else
                        {
                            if(cacheitem.status != CacheItem.Status.DOWNLOADED)
                                continue;
                            if(wifiConnected && activity.isCachedFileExisting(cacheitem.fileName))
                                activity.audioCacheService.setItemFlag(location, true);
                            else
                                activity.audioCacheService.updateItemStatus(location, CacheItem.Status.NONE);
                        }
                        changed = true;
                    }
                }
            }
            // The result tells onPostExecute whether any entry changed, so the list only redraws
            // when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // The adapter is notified on the main thread, and only for a finished, uncancelled run
            // that changed something.
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean debugLogging = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the up navigation has a parent
     * screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private int controlsBackgroundColor;
    /**
     * Mirrors the text last written by setTrackTitle. Several places compare it with the no-track
     * string to decide whether the title may be overwritten, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared when it disconnects or onStop unbinds; onStart
     * binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows, so it can be rebuilt after a configuration
     * change; onSaveInstanceState writes each of them and onCreate reads them back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The lookup running behind progress dialog 3. Cancelling that dialog cancels it, and
     * onDestroy cancels it too.
     */
    TrackInfoTask trackInfoTask;
    /**
     * shouldFetchStreamInfo refuses a stream address equal to this value. It is read from and
     * written to the instance state under its own key and may be touched from a worker thread,
     * hence volatile.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources call for expansion through the manager; only then does onStop
     * save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both a service and a playlist exist; onServiceConnected and
     * setupAdapter consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner should show while the refresh menu item does not exist yet;
     * onCreateOptionsMenu applies it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable lists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; refreshTrackInfoViews and onSaveInstanceState do
     * nothing with the dialog's views unless it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the application name resource, which the share text uses as its
     * fallback.
     */
    int appNameId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone action across a permission prompt
     * or the settings screen; -1 in either means no action is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint until applyThemeColors derives both icon colors from the toolbar theme or
     * swatch.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart and playTrack
     * from binding twice before the connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled governs the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it runs on the main thread, and task callbacks post through it
     * to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it plays once
     * after the service connects or the adapter is set up, then resets.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The reference is null-checked before each use below, and refreshPlaybackUi copes
            // with a null service.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                startBlink();
            // A service that already holds a non-empty list keeps it. If it is this same list, the
            // activity adopts the service's object, so both share one current index and state. An
            // empty or absent service list is replaced by the activity's list.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // A different, non-empty service list is left alone, so playback from another
                    // screen is not interrupted merely by opening this one.
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Autoplay waits for a connection because playTrack needs the service; an explicit
                // track index takes precedence over playing track 0.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The cache is selected and loaded before syncCache, because CacheSyncTask does
            // nothing without a cache service.
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCacheIfNeeded("Audio420002_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheServiceBound = false;
            // Cleared with the connection so nothing keeps using the cache after the service goes
            // away.
            cacheManager = null;
        }

    };
    // Toggles the elapsed time while playback is paused.
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {

        // Each tick flips blinkVisible, so the elapsed time alternates between shown and hidden
        // until showNowPlayingBlink stops the timer and shows it again.
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                int visibility;
                // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the
                // controls do not shift while blinking.
                if(blinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends by
     * itself on pause or stop; refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the player has none; the label shows 0:00, and SeekBar
                // clamps the -1 progress to its minimum.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(Audio420002.this.progressUpdater, 1000L);
            }
        }

    };

    /**
     * Builds the share text for one item. Example: title Song, no album, artist Band, year 1999
     * gives Song (Band, 1999); a remote item then gets a space and its location appended. Without
     * a title the location alone is used, and the result is wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem audioitem)
    {
        String label = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album comes first and is followed by artist and year when present; without an
                // album, artist and year are joined, or the year alone is used.
                if(hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";
                    if(hasAlbum)
                    {
                        details = details + album;
                        if(hasArtist)
                            details = details + ", " + artist;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(!hasArtist)
                    {
                        if(hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + artist;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                label = audioitem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioitem.location : title;
            } else
            {
                String url = audioitem.location;
                if(url != null && url.length() > 0)
                    label = audioitem.location;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to the
     * RingtoneManager types. The code doubles as the permission request code so
     * onRequestPermissionsResult can tell them apart. While storage permission is missing, the
     * pending fields stay set until a result or a cancel arrives.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the system prompt is only raised after the user confirms;
            // its request code is pendingRequestCode, which holds this requestCode at that point.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // Any other button drops the pending action.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio420002.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestCode);
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // The system prompt answers through onRequestPermissionsResult, which reads the track
            // from pendingTrackIndex rather than from any parameter.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }
        // With storage permission already granted the action runs at once, and the pending state
        // is cleared because no callback will follow.
        switch(requestCode)
        {
        case 1:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager for the stored JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.zallerel.republik.Audio420002.PlaylistManager.action.LOAD", null, this, Audio420002_PlaylistManager.class);
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", "Audio420002_playlist.json");
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a stream. With a song title the title becomes the item title,
     * two line breaks and the song title. The status line reads online for a non-zero status,
     * followed by the listener counts and bitrate. Artist, album and year are blanked, so
     * refreshTrackInfoViews hides those rows.
     */
    private void setStreamTrackInfo(AudioItem audioitem, ShoutcastInfo streaminfo)
    {
        String shoutcastText;
        // This is an identity test: only the exact object from ShoutcastInfo.empty() counts as no
        // data.
        if(streaminfo != null && streaminfo != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streaminfo.getSongTitle().length() > 0 ? audioitem.title + lineSeparator + lineSeparator + streaminfo.getSongTitle() : audioitem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streaminfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streaminfo.currentListeners), Integer.valueOf(streaminfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streaminfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streaminfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streaminfo.bitrate)))
                    .toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Clears the lookup state first so a state save cannot restart it, then on the main thread
     * closes progress dialog 3 and opens dialog 2 at the top.
     */
    void showStreamTrackInfo(final AudioItem audioitem, final ShoutcastInfo streaminfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    setStreamTrackInfo(audioitem, streaminfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchStreamInfo(audioitem.location);
                }

            });
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary color; SEQUENTIAL and any other
     * value reset the drawable and use the dimmed secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            int color;
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryIconColor;
                break;
            case SHUFFLE:
                color = primaryIconColor;
                break;
            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, persists it under PLAYLIST_MODE
     * as the enum name, and shows message when it is not empty. getShuffleMode reads the name back with
     * valueOf, so renaming a ShuffleMode constant makes stored values throw.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
        {
            // The local list is reshuffled every time SHUFFLE is set, including when it was
            // already on.
            playlist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            // The service's list is shuffled on its own unless sharesOrderWith says it already
            // follows the local order, or when there is no local list.
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // Stored as the constant name under PLAYLIST_MODE; commit writes synchronously, so
                // the following getShuffleMode already sees the new value.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat drawable in the secondary color, ONE_TRACK the repeat-one
     * drawable in the primary color and ALL_TRACKS the plain drawable in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            int color;
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryIconColor;
                break;
            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryIconColor;
                break;
            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryIconColor;
                break;
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local list and the REPEAT_MODE preference all get the new mode;
     * getRepeatMode reads the name back with valueOf, so constant names must stay stable.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing with back or outside goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only while isPlaying is true and
     * the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileExisting(String fileName)
    {
        // False without a cache service or with a null or empty name; otherwise the file at the
        // path the cache service builds must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private boolean shouldFetchStreamInfo(String url)
    {
        // A null address is never fetched, and neither is one equal to lastBadUrl.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used when the app may not change system settings. Confirming opens the system screen for
     * this package with request code 50, and onActivityResult resumes the pending action from
     * there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.zallerel.republik"));
                    startActivityForResult(intent, 50);
                    return;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Hands the freshly loaded playlist to the service, keeping the track that is currently playing.
    private void mergeServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without a bound service or a loaded list; a service that holds no list
        // simply receives the loaded one.
        if(audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.validate();
                // The field already points at loadedPlaylist when the receiver calls this. When
                // the service list differs from it, the current index is carried over only if both
                // are the same playlist by isSameAs; another playlist returns early and leaves the
                // service untouched.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSameAs(loadedPlaylist))
                        return;
                    // Example: the service index is 3, but its current item B is not at position
                    // 3, and B sits at position 5 of the loaded list, so index becomes 5. The
                    // lookup tries the item first and then its location.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = loadedPlaylist.indexOf(currentItem.location);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // The loaded list takes the service's player state, so its rows show playing or
                // paused correctly.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color)
    {
        // -1 derives the primary color from the toolbar theme; if that theme attribute resolves to
        // 0, primaryIconColor keeps its previous value.
        if(color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
                primaryIconColor = color;
            }
        } else
        {
            primaryIconColor = color;
        }
        // The secondary color is a dimmed form of the primary when the toolbar theme exists and
        // equals the primary otherwise; shuffle and repeat get it, and the other controls get the
        // primary.
        secondaryIconColor = primaryIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
            secondaryIconColor = ThemeUtils.getDimmedControlColor(ThemeUtils.createThemedContext(this, themeResId), primaryIconColor);
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null)
            title.setTextColor(primaryIconColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(primaryIconColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null)
            totalTime.setTextColor(primaryIconColor);
    }

    /**
     * ringtoneType is a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM;
     * ringtoneTypeName throws for any other value. The checks run in order: external storage
     * mounted, a playlist present, a valid item, not a live stream, and for TYPE_RINGTONE a phone
     * radio. Only then does SetRingtoneService take over.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if(!canUsePhoneRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService, which
                    // reports back with the actions SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zallerel.republik.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.zallerel.republik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zallerel.republik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text)
    {
        // The view is looked up once and then cached; unlike the title and seek bar, onStop does
        // not clear this cache.
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The local cursor moves first, so the selection changes even without a service or list item.
     * recyclerView must already be set by onCreate. startService keeps playback running
     * independently of this activity's binding. When not yet bound, the same intent is also used
     * to bind.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Without an adapter item at that index or a service, only the local cursor moves and
        // nothing plays.
        if((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zallerel.republik.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes the next refreshPlaybackUi rewrite the title from the
            // service, because it treats a null view as a title that needs refreshing.
            trackTitleView = null;
            if(!serviceBound)
            {
                // When not bound, the UI refresh waits for onServiceConnected, which calls
                // refreshPlaybackUi itself.
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Evaluates to audio_event; callers compute it without using the result.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager types to their display names. Other values throw
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int nameId;
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String text)
    {
        // statusText changes even when the view is not found, so the saved state and the no-track
        // comparisons see the latest text.
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void expandPlaylist()
    {
        // The manager's current playlist is seeded with an empty list that only carries name,
        // modes and id; the manager then builds the tracks from the four resource arrays, saves
        // the result and answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.zallerel.republik.Audio420002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio420002_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Audio420002/playlist_851597_686881_420002";
        playlistbuilder.trackSource = Playlist.TrackSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        // The id is the activity class name, the same as in onCreate's direct build, so both ways
        // of building give one playlist identity.
        playlistbuilder.id = getClass().getName();
        Audio420002_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio420002_track_files);
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio420002_track_titles);
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio420002_track_descriptions);
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio420002_track_types);
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", "Audio420002_playlist.json");
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    private void setupAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as both listeners; later calls only
            // swap the playlist it shows.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio420002));
        } else
        {
            AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
            if(audiolistadapter != null)
                audiolistadapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            // The scroll position comes from the activity-private preferences that
            // savePlaylistState writes, starting at row 0 the first time.
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null)
        {
            // Autoplay starts only when the service is stopped, or is paused on another
            // playlist, so playback already running is not interrupted. autoPlayTrack is consumed
            // either way, and autoPlayPending is cleared only when both a service and a playlist
            // exist.
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes, separate from the
        // activity-private preferences that hold the list position and player state.
        return getSharedPreferences("com.zallerel.republik.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode;
        // The stored name defaults to OFF, so valueOf throws only for a stored name that is no
        // longer a RepeatMode constant.
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode = null;
        // These fallbacks run only when getPrefs gives null: the local list's mode first, then the
        // service's, then OFF.
        if(repeatmode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode;
        // Same scheme as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the
        // default.
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode = null;
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when no row is fully visible;
            // setupAdapter scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        // The player state is stored by name together with the current index; this
                        // requires playerState to be non-null whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Gates the receiver, the seek bar and the prev and next buttons, so this screen only
        // drives the player while it plays this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The runtime check exists from Android M; earlier versions always report true.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * PHONE_TYPE_NONE is a device without a voice radio. A missing TelephonyManager counts as
     * able.
     */
    private boolean canUsePhoneRingtone()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshIcon()
    {
        // Before the menu exists the request is only remembered, and onCreateOptionsMenu calls
        // this again once refreshMenuItem is set.
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    private void resetSeekBar()
    {
        // The seek bar is found again if onStop dropped the cached reference.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void hideRefreshIcon()
    {
        // The spinner is cleared and any pending request is forgotten, so a later menu build will
        // not show it.
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // Always looked up anew because onStop drops the reference; without the view nothing here
        // runs.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a loaded track only the progress resets; the time labels and title keep
                // what they last showed.
                if(audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service when the view cache was cleared, when none
                    // is known, or when it still reads no-track, so an error or blank text set by
                    // the receiver is not overwritten otherwise.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total; the same value set the seek bar
                    // maximum above.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // Reinstalled on every refresh. Dragging seeks the player only while it plays this
                // list, but the elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not bound, or bound to another list: the controls go back to the idle no-track state
            // and the rows redraw without player marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showNowPlayingBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.zallerel.republik.Audio420002.PlaylistManager.action.SAVE", null, this, Audio420002_PlaylistManager.class);
        intent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", "Audio420002_playlist.json");
        // The list travels through the manager's static holder, and the manager writes the JSON
        // file and answers with PLAYLIST_SAVED.
        Audio420002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    private void showNowPlayingBlink()
    {
        // Blinking is only stopped once the time view was looked up; before that the blink
        // runnable has no view to toggle.
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs a fresh CacheSyncTask for the current playlist, cancelling one still running.
     */
    private void syncCache()
    {
        if(cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void updateModeIcons()
    {
        // Both icons follow the stored modes, not the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry's group id selects the action and its item id carries the track index, and
        // onContextItemSelected decodes both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            if(audioitem != null)
            {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as setRingtoneFromItem checks again
            // later.
            if(ringtoneEnabled && canUsePhoneRingtone())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio420002_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. Permission is re-checked with
        // canWriteSettings instead of resultCode; when granted, the pending action moves on to the
        // storage permission step.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            // Play hands the local list to the service and plays its current index, or index 0
            // when there is no list.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zallerel.republik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // While the service plays this list, prev and next are sent to it; otherwise only the
            // local cursor moves and the rows redraw, and nothing starts playing.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast saying which one is
            // now on.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            // Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch(getRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        // The item id is the track index the menu entry was built with; -1 is not a track, so the
        // base class handles it.
        if(itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Group 6 only remembers the item and opens progress dialog 3; onPrepareDialog starts the
        // lookup and later swaps it for dialog 2.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(itemId);
                if(audioitem != null)
                {
                    audioitem.type.isLiveStream();
                    trackInfoItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId)
        {
        case 1:
            if(ringtoneEnabled)
            {
                // Ringtone, notification and alarm share one path: the write-settings permission
                // first, then storage permission, then setRingtoneFromItem with code 1, 2 or 3.
                if(canWriteSettings())
                    requestRingtonePermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
                return true;
            }
            break;
        case 2:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    requestRingtonePermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
                return true;
            }
            break;
        case 3:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    requestRingtonePermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
                return true;
            }
            break;
        case 4:
            if(shareEnabled)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                    {
                        String label = listeningToText(audioitem);
                        String shareText = label.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : label;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        default:
            switch(groupId)
            {
            // Group 11 downloads a track and has it played when done; 12 queues a download, 13
            // cancels one, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes
            // the cached file.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                    {
                        // PendingIntents that match one another can replace each other, so each
                        // one here gets a request code of its own.
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.zallerel.republik.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zallerel.republik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.zallerel.republik.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.zallerel.republik.extra.PLAYLIST_MANAGER_PREFIX", Audio420002_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.zallerel.republik.extra.TITLE", title);
                        Intent loadIntent = Audio420002_PlaylistManager.createLoadIntent(this, "Audio420002_playlist.json");
                        // playIntent carries an immutable PendingIntent for the manager's load of
                        // the stored JSON file, together with the playlist id and the manager's
                        // action prefix.
                        playIntent.putExtra("com.zallerel.republik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if(service != null)
                        {
                            // With a bound cache service the download is started directly;
                            // otherwise the cache service is started with a DOWNLOAD intent that
                            // carries the same autoplay PendingIntent.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioitem.location, false, true, service);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.zallerel.republik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zallerel.republik.extra.FROM_URI", audioitem.location);
                            downloadIntent.putExtra("com.zallerel.republik.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zallerel.republik.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioitem.location);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.zallerel.republik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zallerel.republik.extra.FROM_URI", audioitem.location);
                        downloadIntent.putExtra("com.zallerel.republik.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                    {
                        audioCacheService.cancelDownload(audioitem.location);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                break;
            case 16:
                // Pause and stop only reach the service when it plays this list and the entry is
                // its current track; any other entry is ignored but still counts as handled.
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the current track the player also seeks to 0; in both cases the stored
                    // progress for that location becomes 0 when a cache service is bound.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.updateItemProgress(playlist.getLocation(itemId), 0);
                        changed = true;
                    } else
                    if(audioCacheService != null)
                    {
                        audioCacheService.updateItemProgress(playlist.getLocation(itemId), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedItem(audioitem.location);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.zallerel.republik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zallerel.republik.extra.FROM_URI", audioitem.location);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuitem);
            }
            // Reached after a download was started for group 11 and after playTrack for groups 14
            // and 15.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio420002_activity_title);
        // The controls layout is inflated into the stub, and the stub is hidden if inflation gives
        // nothing.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            viewstub.setInflatedId(ViewStub.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain the recycler view; it is used below without a null check, as in
        // many other methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameId == -1)
            appNameId = AppInfo.getAppNameResId(this);
        boolean restoringTrackInfo;
        if(bundle != null)
        {
            // Saved state brings back the track-info dialog, the last title text, the spinner
            // flags and whether the list is expandable.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved also counts as restoring, which
            // changes the maximum age passed to loadPlaylist below.
            if(trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will still reach the receiver registered in onStart.
        if(!Audio420002_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio420002_track_types, R.array.Audio420002_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A day is the maximum age. 0 is passed instead while a track-info dialog is
                // shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else
            {
                // A list without expansion is built right here from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.name = "Audio420002/playlist_851597_686881_420002";
                playlistbuilder.addTracks(this, R.array.Audio420002_track_files, R.array.Audio420002_track_titles, R.array.Audio420002_track_descriptions, R.array.Audio420002_track_types);
                playlistbuilder.trackSource = Playlist.TrackSource.AUTOMATIC;
                playlistbuilder.shuffleMode = getShuffleMode();
                playlistbuilder.repeatMode = getRepeatMode();
                playlistbuilder.id = getClass().getName();
                playlist = playlistbuilder.build();
                setupAdapter();
            }
        } else
        {
            // On a fresh start expandability is worked out here, since there is no saved flag to
            // restore; the spinner is shown only while expanding.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio420002_track_types, R.array.Audio420002_track_files);
            if(Audio420002_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation at creation is remembered in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // Theme colors are applied right away; onToolbarSwatchReady applies them again once a
        // swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        // Dialog 2 keeps its inflated view in trackInfoView so refreshTrackInfoViews and
        // onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();
        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling while a lookup runs cancels it and removes the dialog, so the
                    // next showDialog(3) creates it again and onPrepareDialog starts a fresh
                    // lookup.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the toolbar when enabled and removed from the menu otherwise.
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that can be re-expanded, and a spinner requested
        // earlier is applied now that the item exists.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshIcon();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled, so its callback does not open a dialog after the activity
        // is gone.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            // Scrolling to the playing track needs the service to play this list, not be stopped,
            // and have a valid current index; otherwise a toast explains there is none.
            if(isPlayingThisPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex()))
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before re-expanding, so setupAdapter can return to it
            // once the new list arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            String label = "";
            // With a loaded track the share text comes from the service's now-playing text, unless
            // that is empty or no-track, with a remote location appended. Otherwise the local
            // current item is used, and the app name is the last fallback.
            if(audioService != null && audioService.isTrackLoaded())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    label = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isRemote())
                {
                    if(label.length() > 0)
                        label = label + " ";
                    label = label + audioitem.location;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                label = listeningToText(playlist.getCurrentItem());
            }
            String text = label.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : label;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are stored each time the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each row is shown with its heading and divider only when its field has text.
     * Nothing happens until dialog 2 exists and is to be shown.
     */
    void refreshTrackInfoViews()
    {
        if(showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if(artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if(artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if(artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if(albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if(albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if(albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if(yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if(yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if(yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if(shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the dialog has laid out its text;
                    // otherwise the saved offset could exceed the content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    return;
                }
            } else
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if(descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops the track-info lookup in flight, so a state save no longer restarts it.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Dialog 2 opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is refilled from the fields on each showing; dialog 3 starts the lookup for
        // trackInfoItem instead.
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            refreshTrackInfoViews();
            return;
        }
        if(id == 3)
        {
            final AudioItem item = trackInfoItem;
            if(item != null)
            {
                // Live streams fetch stream metadata unless their address equals lastBadUrl; both
                // callbacks and the refused case end in showStreamTrackInfo.
                if(item.type.isLiveStream())
                {
                    if(shouldFetchStreamInfo(item.location))
                    {
                        trackInfoItem = item;
                        MetadataTask streamInfoTask = new MetadataTask(new MetadataTask.Listener() {

                            @Override
                            public void onMetadataRetrieved(ShoutcastInfo streaminfo)
                            {
                                showStreamTrackInfo(item, streaminfo);
                            }

                            // A failed fetch shows the item's own title and description.
                            @Override
                            public void onError(String html, int what)
                            {
                                showStreamTrackInfo(item, ShoutcastInfo.empty());
                            }

                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                            item.location
                        });
                        return;
                    }
                    showStreamTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // The listener may be called from a worker thread, so dialog changes and
                        // field writes are posted to the main thread.
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    // A missing tag title falls back to the playlist title; unreadable tags
                                    // (info null) leave album, artist and year empty.
                                    trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                    }

                };
                // Assets read their tags from an asset file descriptor; any other item is looked
                // up through its location with UrlTrackInfoTask.
                if(item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.location;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and location a.mp3 give music/a.mp3; a null or
                        // empty folder leaves the location as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // A failed open shows the item's own title and description without tag
                        // data, through the same dialog swap as a finished lookup.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    setStreamTrackInfo(item, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        return;
                    }
                }
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[] {
                    item.location
                });
                return;
            }
            // With no item, dialog 3 is only closed and no lookup starts.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null)
            {
                // Each time the menu is shown, the submenu entry matching the stored mode is
                // checked, so the radio state follows taps on the shuffle and repeat buttons.
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults means the prompt was interrupted, and it counts as denied. Codes 1, 2
     * and 3 map to the ringtone, notification and alarm types. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists react: an EXPANDED status expands again, and a SAVED status
        // reloads the stored copy with a maximum age of one day; other statuses do nothing.
        if(playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio420002_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(AlarmManager.INTERVAL_DAY);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise the key is
        // not written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from the podcast preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action only binds without playing; bindRequested stays set until
            // onServiceConnected or onStop.
            Intent intent = new Intent("com.zallerel.republik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound by its class alone, and cacheConnection selects and loads its
        // cache once connected.
        if(!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.zallerel.republik.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.zallerel.republik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.zallerel.republik.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.zallerel.republik.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.zallerel.republik.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // All three receivers use the local broadcast manager, so they only hear broadcasts
            // sent inside this process, and each is created only when not already registered.
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.zallerel.republik.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.zallerel.republik.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.zallerel.republik.Audio420002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.zallerel.republik.Audio420002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.zallerel.republik.Audio420002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.zallerel.republik.Audio420002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.zallerel.republik.Audio420002.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
        }
        // The controls are refreshed even before a service connects, which shows the idle no-track
        // state until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is written back on stop unless the manager is already saving or
        // expanding it.
        if(playlistExpandable && !Audio420002_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens after a bind request even without a connection yet, and both flags are
        // cleared so onStart binds afresh.
        if(serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find them again; audioService itself is
        // cleared only in onDestroy.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * A swatchColor of -1 means no background color for the controls. textColor goes to
     * applyThemeColors, where -1 picks the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // The controls strip gets the swatch color when one is given, and the icons and texts are
        // then retinted from textColor.
        if(swatchColor != -1)
        {
            controlsBackgroundColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for this screen; onCreate expects it to contain the recycler view
        // and the music controls stub.
        setContentView(R.layout.audio_main);
    }
}
