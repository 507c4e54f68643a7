/*
 * Drives AudioService under Robolectric against a fake media stack. setUp gives the shadow player
 * a length for two asset WAVs (1000 ms each) and one URL (2000 ms), creates AudioCacheService so
 * AudioService's bind reaches it, and hands the service a three-track playlist. Tests push
 * commands through onStartCommand with send, then drain or advance the main looper so player
 * callbacks and local broadcasts run. A LocalBroadcastManager receiver appends every broadcast to
 * sent, which sent(...) and states() read back. Positions follow the looper's clock, so
 * play(millis) is what moves a track forward or ends it.
 */
package com.zallerel.republik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Actions and extras are this prefix plus "broadcast." or "extra." and a name, as sent(...)
     * and send(action, index) build them.
     */
    private static final String PREFIX = "com.zallerel.republik.";
    /**
     * The URL track, index 2 of the default playlist; the shadow player knows it as 2000 ms long,
     * twice an asset's length.
     */
    private static final String FILE = "https://media.example.com/republik/file.mp3";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every caught broadcast, oldest first; only states() empties it, and JUnit's fresh instance
     * per test starts it empty.
     */
    private final List<Intent> sent = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private ServiceController<AudioCacheService> cache;
    private AudioService service;
    private Playlist playlist;

    /**
     * Order matters here: media lengths and the receiver exist before any command, and the cache
     * service exists before AudioService is created.
     */
    @Before
    public void setUp() throws IOException {
        // As a device's media stack: it knows each asset by its place in the package, a URL by itself.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform set just above keys each asset source by its offset, so the source
        // registered here matches the one the service builds when it opens the same asset, and the
        // two assets stay apart.
        for (String asset : new String[] {"morning.wav", "evening.wav"}) {
            try (AssetFileDescriptor fd = context.getAssets().openFd("Audio419936/" + asset)) {
                // MediaInfo(1000, 0) is 1000 ms long with no preparation delay, which is why
                // Preparing and Playing arrive within one idle.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        // A URL source is keyed by the URL itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Every category an intent carries must be in the filter, so this lets broadcasts that
        // carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { sent.add(intent); }
        }, filter);
        // AudioService binds AudioCacheService as it starts.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Binding an intent equal to this one returns the cache service's binder, which exists
        // before AudioService's onCreate binds it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class), cache.get().onBind(null));
        controller = Robolectric.buildService(AudioService.class).create();
        // Robolectric lists the bind as a start.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        service = controller.get();
        playlist = playlist("morning.wav", "evening.wav", FILE);
        // Tracks 0 and 1 are the 1000 ms assets, track 2 the 2000 ms URL.
        service.setPlaylist(playlist);
    }

    /** LocalBroadcastManager outlives a test: nothing of this one may listen in the next. */
    @After
    public void tearDown() {
        // AudioService goes first, while the cache service it is bound to is still alive.
        controller.destroy();
        cache.destroy();
    }

    /**
     * Builds a playlist with id test whose name puts it in folder Audio419936, so bare file names
     * resolve to the assets registered in setUp, while a URL is used as given.
     */
    private static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        // Titles "Track 0", "Track 1"... serve as descriptions too and are what NOW_PLAYING_TEXT
        // and error messages repeat; the empty array gives no track types.
        return new Playlist.PlaylistBuilder("test", "Audio419936/test").addTracks(files, titles, titles, new String[0]).build();
    }

    private void send(Intent intent) {
        // Delivers the intent as a started command with start id 1; the service reads its action
        // and TRACK_INDEX extra.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs what is due now without moving the clock, so preparation and broadcasts happen but
        // the position stays put.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Commands that take no track are sent with index -1.
     */
    private void send(String action, int trackIndex) {
        send(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex));
    }

    private void play(long millis) {
        // Moves the looper clock forward; the shadow player's position follows it, so a 1000 ms
        // track ends after play(1000) and its completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The given extra of each broadcast of that name since the last call, which forgets them. */
    private List<String> sent(String broadcast, String extra) {
        // Matches on the full action; other broadcasts are left in sent, and an absent extra reads
        // as the string "null".
        List<String> values = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
                values.add(String.valueOf(intent.getExtras().get(PREFIX + "extra." + extra)));
            }
        }
        return values;
    }

    private List<String> states() {
        List<String> states = sent("STATE_CHANGED", "STATE");
        // Clearing here makes each states() call see only the broadcasts since the previous one.
        sent.clear();
        return states;
    }

    @Test
    public void playsTheTrackOfTheBoundPlaylist() {
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Track 1"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        // From the MediaInfo(1000, 0) registered for evening.wav.
        assertEquals(1000, service.getDuration());
        play(400);
        assertEquals(400, service.getCurrentPosition());
        assertTrue(service.isTrackLoaded() && service.getCurrentItem() == playlist.getItem(1));
    }

    @Test
    public void pausesAndResumesOrStartsOverWhenAskedTo() {
        send(service.getPlayAction(), 0);
        play(300);
        send(service.getPauseAction(), -1);
        play(300);
        // The clock ran another 300 ms, but a paused player stays at 300.
        assertEquals(300, service.getCurrentPosition());
        states();
        send(service.getPlayAction(), 0);
        // Resuming a loaded track skips Preparing and keeps the position.
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(300, service.getCurrentPosition());
        // With resume off, play reloads the track: Preparing again and position 0.
        service.setResumePlayback(false);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void stops() {
        send(service.getPlayAction(), 0);
        states();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        // Stop unloads the track and ends the service with stopSelf.
        assertTrue(service.isStopped() && !service.isTrackLoaded() && shadowOf(service).isStoppedBySelf());
        // With no track loaded the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void movesOnAsTheRepeatModeSays() {
        send(service.getPlayAction(), 0);
        // Previous at the first track stays there under the default repeat mode.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        // Next moved to track 1; its 1000 ms run out and playback goes on to track 2.
        play(1000);
        assertEquals(2, playlist.getCurrentIndex());
        // Track 2 is the last and 2000 ms long; when it ends, the service stops and the index
        // drops to -1.
        play(2000);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        states();
        // Under ONE_TRACK the ended track 1 is prepared again: Preparing, Playing, same index.
        play(1000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        // Next still moves on under ONE_TRACK.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of track 2 wraps to track 0.
        play(2000);
        assertEquals(0, playlist.getCurrentIndex());
        // Previous from track 0 wraps back to track 2, which plays.
        send(service.getPreviousAction(), -1);
        assertTrue(service.isPlaying() && service.getCurrentItem() == playlist.getItem(2));
    }

    @Test
    public void followsTheShuffledOrder() {
        // ALL_TRACKS, so three Nexts never reach an end and stop.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Shuffle is set on the playlist directly; the service reports the playlist's mode.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        HashSet<AudioItem> played = new HashSet<>();
        // Three Nexts over three tracks visit each track once and end on the starting one, index
        // 1.
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            played.add(service.getCurrentItem());
            assertTrue(service.isPlaying() && service.getCurrentItem() == playlist.getCurrentItem());
        }
        assertEquals(3, played.size());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void seeks() {
        send(service.getPlayAction(), 2);
        service.seekTo(1500);
        // Lets the seek completion run and broadcast POSITION_CHANGED with the new position.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1500"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void reportsATrackThatFailsToLoadOrToPlay() {
        String broken = "https://media.example.com/republik/broken.mp3";
        String cut = "https://media.example.com/republik/cut.mp3";
        // setDataSource on this URL throws, so the track fails while loading.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        ShadowMediaPlayer.MediaInfo cutInfo = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // Loads and plays, then raises a player error at 500 ms, with what 1 and extra -1004.
        cutInfo.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cut), cutInfo);
        service.setPlaylist(playlist(broken, cut));
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Unable to play Track 0"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals("Stopped is sent first, so the error text stays", PREFIX + "broadcast.ERROR", sent.get(sent.size() - 1).getAction());
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        send(service.getPlayAction(), 1);
        // 1000 ms passes the 500 ms error, so playing ends in Stopped and an error naming Track 1.
        play(1000);
        assertEquals(Arrays.asList("Unable to play Track 1"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
    }

    /** Asks to play track 2 of the playlist once Audio419936's manager has loaded its saved file, and runs the manager. */
    private void downloadAndPlay(String playlistId) {
        // The manager's LOAD intent for the file callers save, wrapped below in a PendingIntent
        // for the service to start.
        Intent load = Audio419936_PlaylistManager.createLoadIntent(context, "Audio419936_playlist.json");
        // This action has no PREFIX form; the extras name the wanted playlist, the manager's
        // action prefix, the title to show and how to ask for the load.
        send(new Intent("com.zallerel.republik.audio.action.PLAY")
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlistId)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio419936_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "Track 2")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Without the playlist yet, the service only reports Preparing and sends the load intent.
        assertEquals(Arrays.asList("Preparing"), states());
        // setUp cleared the bind from the started list, so the first started service is the load
        // intent sent through the PendingIntent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the manager's job on the test thread; the idle then delivers its broadcast to
        // AudioService, which starts the track.
        Robolectric.buildIntentService(Audio419936_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOfThePlaylistThatTheManagerLoads() throws IOException {
        // Saves the test playlist where the load intent looks, then clears the service's playlist
        // so it can come only from the manager.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio419936_playlist.json");
        service.setPlaylist(null);
        downloadAndPlay("test");
        // Equal content, but a new object read from the file.
        assertTrue(playlist.isSameAs(service.getPlaylist()) && playlist != service.getPlaylist());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // Track 2 of the saved playlist is the URL.
        assertEquals(FILE, service.getCurrentItem().location);

        // With no saved file, the service plays its own playlist only when the request is for that one.
        context.deleteFile("Audio419936_playlist.json");
        // The load finds no file and the service's own playlist has id test, so a request for
        // other fails with the requested title.
        downloadAndPlay("other");
        assertEquals(Arrays.asList("Unable to play Track 2"), sent("ERROR", "ERROR_MESSAGE"));
        // Only Stopped, because downloadAndPlay already took Preparing in its own check.
        assertEquals(Arrays.asList("Stopped"), states());
        downloadAndPlay("test");
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }
}
