/*
 * Drives the Audio419978 screen under Robolectric. setUp creates AudioCacheService and
 * AudioService and registers their binders, so the screen's binds reach these instances. open()
 * builds the activity, then runs each playlist-manager intent it started through onHandleIntent on
 * the test thread, idling the main looper after each so results reach the screen. Tests then read
 * the laid-out rows, click or long-press them, and check the services, toasts and dialogs. The
 * saved playlist file, the descriptor transform and the optional HTTP server are shared state;
 * tearDown destroys both services and stops any server.
 */
package com.zallerel.republik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio419978 screen's jobs, with its playlist manager run as its worker thread would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio419978Test {
	/**
	 * Name of the saved playlist in the app's files directory; open(location, title, type) writes
	 * it, and the first test checks that a save created it.
	 */
	private static final String FILE = "Audio419978_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	/**
	 * Set only by stream(), so tests without a live stream leave it null and tearDown checks
	 * before stopping it.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// As a device's media stack: it knows each asset by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// AudioService binds AudioCacheService as it starts; Robolectric lists the bind as a start.
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// Must be registered before AudioService is created below. The binder is cache's own
		// onBind result, so AudioService works with the same AudioCacheService instance the tests
		// hold.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		audio = Robolectric.buildService(AudioService.class).create();
		// Drops the start entries that creating AudioService left, so open() only sees the intents
		// the screen itself starts.
		shadowOf(app).clearStartedServices();
		// A bind to the AudioService component gets this binder, so the screen talks to the same
		// audio instance the tests assert on.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(null));
	}

	@After
	public void tearDown() {
		// Both services are destroyed so their state and bindings do not carry into the next test.
		audio.destroy();
		cache.destroy();
		if (server != null) {
			server.stop(0);
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper, delivering what the services and the screen
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen and runs its playlist manager on each request, as its worker thread would. */
	private Audio419978 open() {
		Audio419978 activity = Robolectric.buildActivity(Audio419978.class).setup().get();
		// Each pass takes one started intent, handles it, then idles the looper. The loop ends
		// only when no start is left, so requests the screen starts in reply to an earlier result
		// are handled too.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			// A fresh IntentService per intent, built with that intent; calling onHandleIntent
			// directly runs it synchronously on the test thread.
			Robolectric.buildIntentService(Audio419978_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		}
		return activity;
	}

	/** Opens the screen over a saved playlist of one track. */
	private Audio419978 open(String location, String title, String type) throws IOException {
		// One track whose location, title and type come from the arguments and whose description
		// is the title plus " described"; saving it under FILE before opening makes row 0 this
		// track.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("saved", "Audio419978/saved").addTracks(
				new String[] {location}, new String[] {title}, new String[] {title + " described"},
				new String[] {type}).build()).save(app, FILE);
		return open();
	}

	/** A live stream location whose server answers /7.html with this code and page. */
	private String stream(int code, String page) throws IOException {
		// Port 0 lets the system pick a free port, read back below to build the location.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The declared length is the page's char count, equal to its UTF-8 byte count only
			// while the page is ASCII, as every page passed here is.
			exchange.sendResponseHeaders(code, page.length());
			exchange.getResponseBody().write(page.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		// Only /7.html has a handler, so the track info tests pass only if the screen fetches that
		// page for this /live location.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	private static DataSource asset(String name) throws IOException {
		// With the transform from setUp, the DataSource built from the asset's descriptor and
		// offset matches the one the screen's player or retriever is given, so registered media
		// info and tags are found.
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio419978/" + name)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private static List<String> rows(Audio419978 activity) {
		List<String> titles = new ArrayList<>();
		// Counts laid-out children, not adapter items, which is why the class runs at h1000dp:
		// tall enough for all six rows.
		for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
			titles.add(((TextView) activity.recyclerView.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Long-presses the row, picks track info and waits for the fetch to end: dialog 3 has come and
	 * gone (Robolectric's removeDialog only forgets it). Gives the shown texts of dialog 2 (null for
	 * a hidden row), or null when it is not up.
	 */
	private static List<String> trackInfo(Audio419978 activity, int row) throws InterruptedException {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.recyclerView.getChildAt(row).createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		// Group 6 is the entry this helper picks; aLongPressOffersTrackInfoAlone checks it is the
		// only one.
		assertEquals(6, item.getGroupId());
		activity.onContextItemSelected(item);
		// The fetch runs off the main thread, so this polls up to 200 times every 50 ms, about 10
		// s, stopping once the screen flags the info as shown or a toast reports failure.
		for (int i = 0; i < 200 && !activity.showingTrackInfo && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		// The first dialog shown is the fetch's progress dialog, proving the fetch was started.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertNull(shadowOf(activity).getDialogById(3));
		if (shadowOf(activity).getDialogById(2) == null) {
			return null;
		}
		List<String> texts = new ArrayList<>();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text}) {
			TextView view = activity.trackInfoView.findViewById(id);
			// Hidden fields give null, so an assertion tells a hidden field from an empty one.
			texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
		}
		return texts;
	}

	@Test
	public void opensExpandsShowsAndSavesItsPlaylistThenLoadsTheSavedFile() {
		List<String> tracks = Arrays.asList("Intro", "Theme", "Bonus one", "Bonus two", "Report", "Republik talk");
		Audio419978 first = open();
		assertEquals("Audio 419978", first.getTitle().toString());
		assertEquals(tracks, rows(first));
		// The first open has no saved file, expands the list and saves it, so the status is SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio419978_PlaylistManager.getStatus(app));
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		Audio419978 second = open();
		// The second open finds the saved file and loads it, reporting FRESH with the same six
		// rows.
		assertEquals(PlaylistStatus.FRESH, Audio419978_PlaylistManager.getStatus(app));
		assertEquals(tracks, rows(second));
	}

	@Test
	public void aTapPlaysTheTrack() throws IOException {
		// Registers media info for row 1's asset, Theme, so the shadow player can prepare and play
		// it.
		ShadowMediaPlayer.addMediaInfo(asset("theme.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Audio419978 activity = open();
		activity.recyclerView.getChildAt(1).performClick();
		// The click started AudioService; that start is delivered by hand to the bound instance
		// with start id 1.
		audio.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		idle();
		assertTrue(audio.get().isPlaying());
		assertEquals("Theme", audio.get().getCurrentItem().title);
		// Opened again, the screen shows the service's copy, the playing track marked.
		assertTrue(open().recyclerView.getChildAt(1).isActivated());
	}

	@Test
	public void aLongPressOffersTrackInfoAlone() {
		Audio419978 activity = open();
		for (int row = 0; row < activity.recyclerView.getChildCount(); row++) {
			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			activity.recyclerView.getChildAt(row).createContextMenu(menu);
			// Every row's menu has exactly one entry.
			assertEquals(1, menu.size());
			assertEquals(6, menu.getItem(0).getGroupId());
		}
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		// The page holds comma-separated numbers and a song text. The expected texts show the
		// screen appending the song to the title after a blank line, hiding artist, album and
		// year, and listing 3, 5, 7, 100 and 128 in the status text.
		Audio419978 activity = open(stream(200, "<html><body>3,1,7,100,5,128,Artist - Song</body></html>"), "Live", "stream");
		assertEquals(Arrays.asList("Live\n\nArtist - Song", null, null, null, "The stream is on the air\n"
				+ "Listeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbit/s",
				"Live described"), trackInfo(activity, 0));
	}

	@Test
	public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
		// Tags are attached to the DataSource that asset() builds, which is the one the screen's
		// retriever will be given for this asset.
		DataSource intro = asset("intro.wav");
		ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Row 0 of the screen's own list is Intro; its description comes from that list, not from
		// the tags.
		assertEquals(Arrays.asList("Intro", "The Band", "First", "1999", null, "A short silent track"),
				trackInfo(open(), 0));
	}

	@Test
	public void trackInfoOfAnAssetThatWillNotOpenShowsTitleAndDescription() throws Exception {
		// The saved asset is expected not to open, so only the saved title and description show
		// and every tag field is hidden.
		assertEquals(Arrays.asList("Gone", null, null, null, null, "Gone described"),
				trackInfo(open("gone.wav", "Gone", "asset"), 0));
	}

	@Test
	public void aFailingFetchToastsAndShowsNoInfo() throws Exception {
		// A 404 from the status page fails the fetch: no info dialog, a toast, and the page body
		// kept in lastBadHtml.
		Audio419978 activity = open(stream(404, "not here"), "Live", "stream");
		assertNull(trackInfo(activity, 0));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals("not here", activity.lastBadHtml);
	}
}
