/*
 * Drives the real Audio419936 screen under Robolectric, with a new Device and a local HttpServer
 * built for each test. Each step acts as a user would: clicking views, tapping rows, or choosing
 * long-press menu groups and options entries. After each step the test calls device.run() or waits
 * with device.await, then checks the screen, AudioService, AudioCacheService, the preferences, or
 * the intents and dialogs Robolectric recorded. Rows 2 and 3 are repointed at the server after
 * every open, so each test starts with a reachable remote file and live stream.
 */
package com.zallerel.republik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the Audio419936 screen, through the screen as a device runs it (see Device). Its
 * remote file and live stream point at an HttpServer on 127.0.0.1, which serves the file, a slow
 * file and the stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio419936Test {
	/**
	 * Prefix of SetRingtoneService's private extra keys; appending "RINGTONE_TYPE" gives its
	 * EXTRA_RINGTONE_TYPE string.
	 */
	private static final String RINGTONE = "com.zallerel.republik.SetRingtoneService.";
	private Device device;
	private ActivityController<Audio419936> controller;
	private Audio419936 screen;
	private HttpServer server;
	private String base;
	/**
	 * The server's handler thread reads this while the test thread may replace it, hence volatile.
	 * The default parses to 3 listeners, status 1, peak 7, maximum 100, 5 unique, 128 kbit/s and
	 * "Artist - Song", the numbers the stream's track info expects.
	 */
	private volatile String statusPage = "<html><body>3,1,7,100,5,128,Artist - Song</body></html>";
	/**
	 * Counts hits on /7.html, so a test can tell whether the screen asked for the page again.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void setUp() throws IOException {
		device = new Device();
		// The test's Evening lasts 2:05, so the times on screen move.
		ShadowMediaPlayer.addMediaInfo(device.asset("Audio419936/evening.wav"), new ShadowMediaPlayer.MediaInfo(125000, 0));
		// Port 0 lets the system pick a free port, which base reads back once the server has
		// started; backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			respond(exchange, statusPage.getBytes(), 0);
		});
		// Three thousand zero bytes with a known length, the size the download checks expect.
		server.createContext("/interview.mp3", exchange -> respond(exchange, new byte[3000], 0));
		// 101 chunks of 1 KiB with a 50 ms pause after each, so the response lasts about five
		// seconds and a cancel arrives while it is still running.
		server.createContext("/slow.mp3", exchange -> respond(exchange, new byte[1024], 100));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		open(null);
	}

	/**
	 * Every response is labelled audio/mpeg, the status page included. With times 0 the chunk is
	 * sent once with its exact length. With times above 0, the length 0 makes HttpServer use
	 * chunked encoding, and the chunk is written times + 1 times.
	 */
	private static void respond(HttpExchange exchange, byte[] chunk, int times) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, times > 0 ? 0 : chunk.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// The sleep sits in the update step, so it follows every write; for /slow.mp3 that is
			// 101 writes and about 5.05 s of sleeping.
			for (int i = 0; i <= times; i++, Thread.sleep(times > 0 ? 50 : 0)) {
				out.write(chunk);
			}
		} catch (IOException | InterruptedException e) {
			// The client went away.
		}
	}

	/** A screen left running would answer the next test's broadcasts (LocalBroadcastManager outlives a test). */
	@After
	public void tearDown() {
		// Stopping with a delay of 0 closes the server without waiting for exchanges still open,
		// such as a slow download.
		controller.pause().stop().destroy();
		device.close();
		server.stop(0);
	}

	/** Opens the screen (from saved state, if any) with its remote file and stream on the test's server. */
	private void open(Bundle state) {
		// The previous screen is taken down first, so two screens never run side by side within
		// one test.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(Audio419936.class);
		// setup runs the screen from create through resume to visible; given a bundle, it also
		// restores that state.
		controller = state != null ? controller.setup(state) : controller.setup();
		screen = controller.get();
		device.run();
		// The server has no /live handler; the tests only open row 3's track info, which reads
		// /7.html from the same host.
		item(2).location = base + "/interview.mp3";
		item(3).location = base + "/live";
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private AudioItem item(int row) {
		return ((AudioListAdapter) list().getAdapter()).getItem(row);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private AudioService audio() {
		return device.service(AudioService.class).get();
	}

	private AudioCacheService cache() {
		return device.service(AudioCacheService.class).get();
	}

	/**
	 * Both helpers run the device after the click, so its effects are in place for the next
	 * assertion.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		device.run();
	}

	private void tap(int row) {
		// getChildAt counts laid-out views, so row equals the adapter position only while the
		// first row sits at the top.
		list().getChildAt(row).performClick();
		device.run();
	}

	/** Picks the group's entry from the long press menu of the row. */
	private void longPress(int row, int group) {
		// A real context menu is built from the row's view, and the first entry of the group is
		// passed to the screen as a selection. No device.run() follows, so callers run or await
		// themselves.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no group " + group + " for row " + row);
	}

	private Menu options() {
		Menu menu = shadowOf(screen).getOptionsMenu();
		// onPrepareOptionsMenu runs on every read, so checked marks and hidden entries reflect the
		// state at that moment.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void option(int id) {
		screen.onOptionsItemSelected(options().findItem(id));
		device.run();
	}

	private String toast() {
		// The latest toast stays until another is shown, so reading it right after an action that
		// shows none returns an older text.
		return ShadowToast.getTextOfLatestToast();
	}

	private String shared() {
		// Takes the next started activity off Robolectric's queue, so each share is read once.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listsThePlaylistAndFollowsTheTrackAudioServicePlays() {
		StringBuilder titles = new StringBuilder();
		// All four rows fit on the default 640dp screen, so every row has a laid-out child.
		for (int i = 0; i < list().getChildCount(); i++) {
			titles.append(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText()).append('|');
		}
		assertEquals("Morning|Evening|Interview|Republik live|", titles.toString());
		assertEquals("No track", text(R.id.track_title));
		tap(1);
		assertTrue(audio().isPlaying());
		assertEquals("Evening", text(R.id.track_title));
		// The 125,000 ms set in setUp formats as "2:05".
		assertEquals("2:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(125000, seekBar.getMax());
		// Advancing the main looper 3.1 s moves the playback clock; 3,100 ms truncates to "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals("0:03", text(R.id.time_current));
		// A drag seeks the service, which reports the new position.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		device.run();
		// 61,000 ms reads back as 61 s and shows as "1:01".
		assertEquals(61, audio().getCurrentPosition() / 1000);
		assertEquals(61000, seekBar.getProgress());
		assertEquals("1:01", text(R.id.time_current));
		click(R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// The remote file is unknown to the media stack: the service's error shows.
		tap(2);
		assertEquals("Unable to play Interview", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void buttonsDriveAudioServiceWhileItHoldsThisPlaylistAndElseTheList() throws Exception {
		click(R.id.play);
		assertTrue(audio().isPlaying());
		assertEquals("Morning", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Evening", audio().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Morning", audio().getNowPlayingText());
		click(R.id.pause);
		assertTrue(audio().isPaused());
		option(R.id.stop);
		assertTrue(audio().isStopped());

		Playlist playlist = audio().getPlaylist();
		// From here the service holds another playlist, so next and previous move only the
		// screen's playlist: index 1 goes to 2, two steps back reach 0, and the service stays
		// stopped.
		audio().setPlaylist(new Playlist.PlaylistBuilder("other", "Audio419936/other")
				.addTracks(new String[] {"morning.wav"}, new String[] {"Other"}, new String[1], new String[1]).build());
		playlist.setCurrentIndex(1);
		click(R.id.next);
		assertEquals(2, playlist.getCurrentIndex());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(audio().isStopped());

		// Reflection clears the private field, which must keep the name playlist, to reach the
		// case with no playlist at all.
		java.lang.reflect.Field field = Audio419936.class.getDeclaredField("playlist");
		field.setAccessible(true);
		field.set(screen, null);
		click(R.id.next);
		assertEquals("No playlist is loaded", toast());
	}

	@Test
	public void shuffleAndRepeatAreToggledShownAndSaved() {
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// The filter shown for off is kept so the later checks can tell on from off.
		ColorFilter off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
		option(R.id.shuffle_mode_off);
		assertEquals(off, shuffle.getColorFilter());
		assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
		// The mode is saved as the enum name under PLAYLIST_MODE in the
		// com.zallerel.republik.AudioActivity preferences.
		assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.zallerel.republik.AudioActivity", 0).getString("PLAYLIST_MODE", ""));

		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], toast());
			// Single repeat has its own icon; all and off share one, so in this loop only the mode
			// and the menu check tell those two apart.
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			// Each click moves one step through RepeatMode's declared order and wraps: click i
			// expects values()[(i + 1) % 3], so the third click (i = 2) returns to values()[0],
			// which its toast reports as off.
			assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], audio().getRepeatMode());
			assertTrue(options().findItem(checked[i]).isChecked());
		}
		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.zallerel.republik.AudioActivity", 0).getString("REPEAT_MODE", ""));
	}

	@Test
	public void optionsShareWhatPlaysAndTellThereIsNoCurrentTrack() {
		// This playlist offers no refresh, so the item is absent.
		assertNull(options().findItem(R.id.refresh));
		option(R.id.goto_current_track);
		assertEquals("No track is playing", toast());
		option(R.id.share);
		// With nothing playing, the shared text uses "Republik" instead of a track title.
		assertEquals("Listening to Republik", shared());
		tap(1);
		option(R.id.share);
		assertEquals("Listening to Evening", shared());
	}

	/** On this short screen the third row starts out of view. */
	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void goToCurrentTrackScrollsToThePlayingRowAndTellsWhenNoneIsPlaying() {
		// Gives the remote file a 90 s length so Interview can play once two nexts reach it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(2).location), new ShadowMediaPlayer.MediaInfo(90000, 0));
		LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
		click(R.id.play);
		click(R.id.next);
		click(R.id.next);
		assertEquals("Interview", audio().getNowPlayingText());
		// At 320dp only row 0 is wholly visible before the jump.
		assertEquals(0, rows.findLastCompletelyVisibleItemPosition());
		option(R.id.goto_current_track);
		assertEquals(2, rows.findLastCompletelyVisibleItemPosition());
		option(R.id.stop);
		option(R.id.goto_current_track);
		assertEquals("No track is playing", toast());
	}

	/** Refresh is offered only for a playlist that can be expanded; here restored state says so. */
	@Test
	public void refreshShowsProgressUntilThePlaylistIsExpanded() {
		Bundle state = new Bundle();
		// These two restored flags make the screen add the refresh action and start its progress
		// at once.
		state.putBoolean("NeedRefreshAction", true);
		state.putBoolean("StartProgressWhenActionReady", true);
		open(state);
		MenuItem refresh = options().findItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		// Clearing the action view first shows that selecting refresh puts the progress bar back
		// by itself.
		refresh.setActionView(null);
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		// peek leaves the started service intent on the queue instead of taking it off.
		assertEquals("com.zallerel.republik.Audio419936.PlaylistManager.action.EXPAND", shadowOf(device.app).peekNextStartedService().getAction());
		// The progress bar goes away when expansion finishes, and the list still has its four
		// rows.
		assertTrue(device.await(() -> refresh.getActionView() == null));
		assertEquals(4, list().getAdapter().getItemCount());
	}

	/** Long-presses the row for its track info; the dialog's title and the text of its shown rows. */
	private String trackInfo(int row) {
		// Group 6 is the track info entry; the dialog is read only after the screen reports it is
		// showing.
		longPress(row, 6);
		assertTrue(device.await(() -> screen.showingTrackInfo));
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder info = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = dialog.findViewById(id);
			// A hidden row adds an empty field, so the "|" separators keep each value in place:
			// title|artist|album|year|status|description.
			info.append('|').append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
		}
		dialog.cancel();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it at each show.
		screen.removeDialog(2);
		shadowOf(Looper.getMainLooper()).idle();
		return info.toString();
	}

	@Test
	public void trackInfoShowsTheTagsOfFilesAndTheStatusOfTheStream() throws Exception {
		DataSource morning = device.asset("Audio419936/morning.wav");
		ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// With no album tag and no stream status, those two fields stay empty.
		assertEquals("Sunrise|The Band||1999||A short silent track", trackInfo(0));
		// Remote metadata is keyed by the URL string rather than an asset DataSource.
		ShadowMediaMetadataRetriever.addMetadata(item(2).location, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
		assertEquals("This track has no title||Talks|||A remote file", trackInfo(2));
		// The status text is built from the default page's values: 3 current and 5 unique
		// listeners, peak 7, maximum 100, and 128 kbit/s.
		assertEquals("Republik live\n\nArtist - Song||||The stream is on the air\nListeners: 3 (5 unique)\nPeak listeners: 7\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbit/s|A live stream", trackInfo(3));
		// A page without the status shows the basic info, and the stream's page is not asked again.
		statusPage = "<html><body>Server busy</body></html>";
		assertEquals("Republik live|||||A live stream", trackInfo(3));
		assertEquals("Republik live|||||A live stream", trackInfo(3));
		// One request for the first stream dialog and one for the busy page; the third dialog
		// makes none.
		assertEquals(2, statusRequests.get());
	}

	/** Answers the confirm dialog with its positive button, after checking its message. */
	private void confirm(String message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Clicking the positive button and then idling the main looper runs what the screen does
		// on confirm before the caller checks it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void allowWriteSettings(boolean allowed) {
		// Sets the WRITE_SETTINGS app-op for this app's uid and package to allowed or errored, the
		// state the screen's write-settings check sees here.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setsASoundOnceSettingsMayBeWrittenAndStorageIsAllowed() {
		String writeSettings = screen.getString(R.string.write_settings_permission_request);
		allowWriteSettings(false);
		// Group 1 on the first row needs write-settings access first, so a confirm dialog asks for
		// it.
		longPress(0, 1);
		confirm(writeSettings);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.zallerel.republik", settings.intent.getDataString());
		// The settings screen is opened for this package with request code 50.
		assertEquals(50, settings.requestCode);
		// Refused on the settings screen: the request is dropped.
		shadowOf(screen).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
		allowWriteSettings(true);
		// Access granted after the first result changes nothing: that request was already dropped,
		// so no storage permission is asked for.
		shadowOf(screen).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		allowWriteSettings(false);
		longPress(0, 2);
		confirm(writeSettings);
		allowWriteSettings(true);
		// The result code is RESULT_CANCELED here too; the screen goes by whether settings may now
		// be written, and moves on to the storage request.
		shadowOf(screen).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The permission request code equals the menu group: 2 here and 3 below.
		assertEquals(2, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(device.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// Granting storage starts SetRingtoneService with the notification type (2), the playlist
		// folder and the asset name, which the service joins into "Audio419936/morning.wav".
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
		assertEquals("Audio419936", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
		assertEquals("morning.wav", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).location);

		// Storage refused: nothing is set.
		longPress(1, 3);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		// The earlier request's permission array is reused; only the denied result matters.
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(device.app).getNextStartedService());

		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage already granted, group 1 on the live stream row is refused with a toast
		// before any service starts.
		longPress(3, 1);
		assertEquals("A live stream cannot be set as the ringtone.", toast());
		assertNull(shadowOf(device.app).getNextStartedService());
	}

	@Test
	public void sharesATrackAndRefusesATrackThatIsNotInThePlaylist() {
		longPress(2, 4);
		// Sharing a row adds the track's URL after its title.
		assertEquals("Listening to Interview " + base + "/interview.mp3", shared());
		// A menu entry built outside any row's context menu carries no row, so the screen reports
		// that it cannot find the track and starts nothing.
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(4, 99, 0, "Share"));
		assertEquals("Could not get the selected track", toast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 99, 0, "Track info"));
		// The same holds for track info: no dialog is created.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadsCancelsAndDeletesThroughAudioCacheService() throws Exception {
		String url = item(2).location;
		longPress(2, 12);
		// The test waits until AudioCacheService's record reads downloaded, then checks that the
		// file holds all 3000 bytes.
		assertTrue(device.await(() -> cache().getItem(url).downloaded));
		File file = new File(cache().getItemPath(url));
		assertEquals(3000, file.length());
		longPress(2, 19);
		// Group 19 removes both the file and the downloaded mark.
		assertTrue(device.await(() -> !file.exists() && !cache().getItem(url).downloaded));

		item(2).location = base + "/slow.mp3";
		longPress(2, 12);
		// The cancel follows at once, while /slow.mp3 is still sending chunks, so the record ends
		// as CANCELLED.
		longPress(2, 13);
		assertTrue(device.await(() -> cache().getItem(base + "/slow.mp3").status == CacheItem.Status.CANCELLED));

		// The next screen's cache check drops the record of a file gone from storage.
		item(2).location = url;
		longPress(2, 12);
		assertTrue(device.await(() -> cache().getItem(url).downloaded));
		// The file is removed directly, leaving the cache record stale until the new screen opens.
		assertTrue(new File(cache().getItemPath(url)).delete());
		open(null);
		assertTrue(device.await(() -> !cache().getItem(url).downloaded));
	}

	/** No playlist of this screen is saved yet: the service plays its own copy, from the downloaded file only. */
	@Test
	public void downloadAndPlayOnAFreshStartPlaysTheDownloadedFile() throws Exception {
		String url = item(2).location;
		// The provider knows only the cached path, so playback can succeed only from the
		// downloaded copy; any other source gets null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(cache().getItemPath(url)))
				? new ShadowMediaPlayer.MediaInfo(90000, 0) : null);
		longPress(2, 11);
		assertTrue(device.await(() -> audio().isPlaying()));
		assertEquals(3000, new File(cache().getItemPath(url)).length());
		assertFalse(audio().isStreaming());
		assertEquals("Interview", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Five seconds of looper time move the position forward before group 18 is chosen;
		// afterwards it reads under one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		longPress(2, 18);
		device.run();
		assertEquals(0, audio().getCurrentPosition() / 1000);
	}

	/** The media stack knows the downloaded copy by its path, and the URL only once the copy is deleted. */
	@Test
	public void aDownloadedTrackPlaysFromTheCacheWithTheServerStoppedAndFromItsUrlOnceDeleted() throws Exception {
		String url = item(2).location;
		longPress(2, 12);
		assertTrue(device.await(() -> cache().getItem(url).downloaded));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getItemPath(url)), new ShadowMediaPlayer.MediaInfo(90000, 0));
		// With the server stopped, only the cached copy can play.
		server.stop(0);
		tap(2);
		assertTrue(audio().isPlaying());
		assertFalse(audio().isStreaming());
		longPress(2, 19);
		assertTrue(device.await(() -> !cache().getItem(url).downloaded));
		// Once the copy is deleted, the URL gets media info and playback switches to streaming.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(90000, 0));
		tap(2);
		assertTrue(audio().isPlaying());
		assertTrue(audio().isStreaming());
	}

	@Test
	public void recreationKeepsTheTitleAndTheTrackInfoDialogWithItsScroll() throws Exception {
		// Forty lines make the album text tall enough for the dialog to scroll.
		ShadowMediaMetadataRetriever.addMetadata(device.asset("Audio419936/evening.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"Side A\n".repeat(40));
		tap(1);
		longPress(1, 6);
		assertTrue(device.await(() -> screen.showingTrackInfo));
		ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		scroll.scrollTo(0, 40);
		// recreate builds a new activity, so the screen field has to be read again from the
		// controller.
		controller.recreate();
		screen = controller.get();
		device.run();
		assertEquals("Evening", text(R.id.track_title));
		// A device shows the managed dialog again on its own; Robolectric leaves that to the test.
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The trailing line break is trimmed when the tag is read, hence the trim on the expected
		// text.
		assertEquals("Side A\n".repeat(40).trim(), ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		// The 40 px scroll set before recreation is restored.
		assertEquals(40, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void listPositionIsSavedOnPauseAndRestored() {
		((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
		// Idling lays the list out at the new position before pause saves it.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		// Pause stores the row index and the player state in the screen's own preferences.
		assertEquals(2, screen.getPreferences(0).getInt("listIndex", -1));
		assertEquals("Stopped", screen.getPreferences(0).getString("playerState", ""));
		// Resuming first puts the controller back in the state that open's
		// pause().stop().destroy() expects to start from.
		controller.resume();
		open(null);
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}
}
