/*
 * Runs the Audio420002 screen end to end under Robolectric. setUp registers media info for the
 * packaged assets, creates and binds AudioCacheService and AudioService, and starts a local HTTP
 * server for audio bytes and a stream status page. drive() is the loop every test relies on: it
 * hands each started service intent to a running service made on demand, idles the main looper and
 * sleeps, until a condition holds. actions() reads back which requests were started, and tests
 * click controls, menus and context entries, then check services, dialogs, toasts and saved state.
 */
package com.zallerel.republik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The Audio420002 screen as a device runs it: its service intents go to running services (the
 * playlist manager on its worker thread), AudioService and AudioCacheService are bound, the main
 * looper runs, and remote tracks and the stream's status page come from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio420002Test {
	/**
	 * Prefix of the app's actions, extras and preference names, used to build and read intents.
	 */
	private static final String P = "com.zallerel.republik.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Services of this test keyed by class name; bind() and drive() add to it and tearDown
	 * destroys all of them.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Intents handled by drive() since the last actions() call, which empties it.
	 */
	private final List<Intent> started = new ArrayList<>();
	/**
	 * Intents used for binds; drive() skips starts that match them.
	 */
	private final List<Intent> binds = new ArrayList<>();
	private AudioService audio;
	private AudioCacheService cache;
	private HttpServer server;
	private String base;
	/**
	 * Counts status-page requests so only the first gets an error status.
	 */
	private final AtomicInteger statusPages = new AtomicInteger();
	private ActivityController<Audio420002> controller;
	private Audio420002 screen;

	@Before
	public void setUp() throws IOException {
		// Gives each asset DataSource a key from its offset in the package, so media info
		// registered here matches the source the player later gets for that asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String asset : new String[] {"opening.wav", "closing.wav", "extra_one.wav", "extra_two.wav"}) {
			try (AssetFileDescriptor fd = app.getAssets().openFd("Audio420002/" + asset)) {
				// A 60 s duration for each asset, long enough for the 30000 ms seek in the
				// controls test.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
						fd.getLength()), new ShadowMediaPlayer.MediaInfo(60000, 0));
			}
		}
		// AudioService binds AudioCacheService as it starts.
		cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		// Only a bind whose intent matches this START intent gets AudioService's binder, and
		// drive() skips that intent when Robolectric lists it as a start.
		audio = bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			// Other paths get 3000 zero bytes as audio/mpeg, the size the download test expects
			// the cached file to reach.
			byte[] body = status ? "<html><body>3,1,7,100,5,128,Artist - Song</body></html>".getBytes() : new byte[3000];
			exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
			// The first status page asked for is an error page.
			exchange.sendResponseHeaders(status && statusPages.getAndIncrement() == 0 ? 503 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** LocalBroadcastManager outlives a test: nothing of this one may listen in the next. */
	@After
	public void tearDown() {
		// A test may already have destroyed the screen; otherwise it is taken down here so none of
		// its receivers stay registered.
		if (!screen.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
		server.stop(0);
	}

	private <T extends Service> T bind(Class<T> type, Intent intent) {
		// Creates the service, keeps it for tearDown, records the bind intent for drive() to skip,
		// and answers binds matching that intent with the binder the service gives for the same
		// intent.
		ServiceController<T> service = Robolectric.buildService(type).create();
		running.put(type.getName(), service);
		binds.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service.get().onBind(intent));
		return service.get();
	}

	/** Runs each started service intent in its service, and the main looper, until done (10 s at most). */
	private void drive(BooleanSupplier done) throws Exception {
		// i == 0 forces at least one pass even when done already holds, so actions() always
		// flushes pending starts; at most 1000 passes of about 10 ms sleep, after which the final
		// assertion fails.
		for (int i = 0; i == 0 || i < 1000 && !done.getAsBoolean(); i++) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				String name = intent.getComponent().getClassName();
				// Robolectric lists bound services too; binding runs no onStartCommand.
				if (binds.stream().anyMatch(intent::filterEquals)) {
					continue;
				}
				// Recorded even when not run, so the ringtone test can read the extras.
				started.add(intent);
				// SetRingtoneService is never run; its intents are only inspected.
				if (!name.equals(SetRingtoneService.class.getName())) {
					// Reuses the running instance of a service class, so AudioService and
					// AudioCacheService get starts on the bound objects. The start id is the list
					// size, which restarts after actions() clears it.
					running.computeIfAbsent(name, n -> Robolectric.buildService(service(n)).create())
							.withIntent(intent).startCommand(0, started.size());
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets the services' and the HTTP server's own threads progress
			// between looper passes.
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Service class from an intent's component name; an unknown name fails the test.
	 */
	private static Class<? extends Service> service(String name) {
		try {
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void open(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume; drive() then waits until
		// the adapter has rows.
		controller = Robolectric.buildActivity(Audio420002.class, intent).setup();
		screen = controller.get();
		drive(() -> rows().size() > 0);
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<>();
		AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
		// Reads the adapter rather than laid-out views, so off-screen rows count; a null adapter
		// gives no rows.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	/** The actions of the service intents started since the last call (helpers' plain intents left out). */
	private List<String> actions() throws Exception {
		drive(() -> true);
		List<String> names = new ArrayList<>();
		for (Intent intent : started) {
			if (intent.getAction() != null) {
				// Keeps only the text after the last dot, so a full action name becomes a short
				// one such as LOAD.
				names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		started.clear();
		return names;
	}

	/** The saved list the next start loads: an asset, a file and a stream served from 127.0.0.1. */
	private void saveList() throws IOException {
		// Three tracks, one of each type, with the file and stream served by the local server,
		// saved under the name the screen loads at its next start.
		Playlist list = new Playlist.PlaylistBuilder(Audio420002.class.getName(), "Audio420002/playlist_851597_686881_420002")
				.addTracks(new String[] {"opening.wav", base + "/feature.mp3", base + "/live"}, new String[] {"Opening", "Feature", "Live"},
						new String[] {"Silent", "A remote file", "A live stream"}, new String[] {"asset", "file", "stream"}).build();
		new Playlist.PlaylistLoader(list).save(app, "Audio420002_playlist.json");
	}

	/** Long-presses the row and picks the entry of the group from its menu. */
	private void choose(int row, int group) {
		// Scrolling and idling lays the row out, so findViewHolderForAdapterPosition finds its
		// holder instead of giving null.
		list().scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first entry whose group matches is selected; if no entry matches, the test
			// fails.
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				return;
			}
		}
		throw new AssertionError("no group " + group);
	}

	private String shared() {
		// Each call takes the next started activity, so two shares need two calls.
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensByExpandingItsListThenLoadsTheSavedListAndAutoplays() throws Exception {
		open(null);
		assertEquals(List.of("Opening", "Closing", "Extra one", "Extra two", "Feature", "Republik music"), rows());
		// The status turns SAVED only after the expand's save has run, so the action list below is
		// complete.
		drive(() -> Audio420002_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertEquals(List.of("LOAD", "EXPAND"), actions());
		// Destroying the screen starts one more save.
		controller.pause().stop().destroy();
		assertEquals(List.of("SAVE"), actions());
		// AutoPlayTrack 2 plays Extra one, the third row, so the index counts from zero.
		open(new Intent(app, Audio420002.class).putExtra("AutoPlayTrack", 2));
		drive(audio::isPlaying);
		// With a saved list there is no expand: load, play, then save.
		assertEquals(List.of("LOAD", "PLAY", "SAVE"), actions());
		assertEquals("Extra one", audio.getNowPlayingText());
		assertEquals(6, rows().size());
	}

	@Test
	public void playsTheTappedTrackAndFollowsTheControlsAndTheService() throws Exception {
		open(null);
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		drive(audio::isPlaying);
		assertEquals("Closing", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		screen.findViewById(R.id.pause).performClick();
		drive(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.play).performClick();
		drive(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.next).performClick();
		drive(() -> "Extra one".equals(audio.getNowPlayingText()) && audio.isPlaying());
		screen.findViewById(R.id.prev).performClick();
		drive(() -> "Closing".equals(audio.getNowPlayingText()) && audio.isPlaying());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, fromUser true, at 30000 ms; the label then
		// reads 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		drive(() -> audio.getCurrentPosition() >= 30000);
		assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
		// An error broadcast's message replaces the shown track title.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Oops"));
		drive(() -> "Oops".equals(((TextView) screen.findViewById(R.id.track_title)).getText().toString()));
		// The seek and the error broadcast start no service request.
		assertEquals(List.of("LOAD", "EXPAND", "PLAY", "PAUSE", "PLAY", "NEXT", "PREVIOUS"), actions());
	}

	@Test
	public void togglesShuffleAndCyclesRepeat() throws Exception {
		open(null);
		// The indicators act on AudioService's playlist, so it must be there first.
		drive(() -> audio.getPlaylist() != null);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		List<String> toasts = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			toasts.add(ShadowToast.getTextOfLatestToast() + " " + audio.getRepeatMode());
		}
		// Each repeat click moves one step, ONE_TRACK, ALL_TRACKS, then OFF, and the toast names
		// the new mode.
		assertEquals(List.of("Repeating the current song ONE_TRACK", "Repeating all songs ALL_TRACKS", "Repeat is off OFF"), toasts);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		// The chosen repeat mode is stored by its name in the AudioActivity preferences.
		assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	/** Audio420002 puts the album before the artist, unlike Audio419936. */
	@Test
	public void sharesTheCurrentTrackAndALongPressedOne() throws Exception {
		open(null);
		Playlist list = audio.getPlaylist();
		AudioItem opening = list.getItem(0);
		// Fields are changed in place on the service's playlist, so the share text uses them with
		// no reload.
		opening.artist = "Artist";
		opening.album = "Album";
		opening.year = "1999";
		// Makes Opening the current item, which the share menu entry reads.
		list.setCurrentIndex(0);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Opening (Album, Artist, 1999)", shared());
		list.getItem(4).artist = "Artist";
		choose(4, 4);
		// A long-pressed track is shared with only the fields it has, here the artist, followed by
		// a location.
		assertEquals("Listening to Feature (Artist) https://media.example.com/republik/feature.mp3", shared());
	}

	/** Wide enough for the refresh item to sit in the action bar. */
	@Test
	@Config(qualifiers = "w600dp")
	public void refreshesWithProgressGoesToCurrentTrackAndStops() throws Exception {
		open(null);
		drive(() -> Audio420002_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		// Clears the actions so far, leaving only those of the refresh and the stop.
		actions();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		shadowOf(Looper.getMainLooper()).idle();
		// While refreshing, the view with the refresh id is a ProgressBar; it stops being one when
		// the refresh ends.
		assertTrue(screen.findViewById(R.id.refresh) instanceof ProgressBar);
		drive(() -> !(screen.findViewById(R.id.refresh) instanceof ProgressBar));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Nothing is playing yet, so the entry only toasts.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.stop);
		// The refresh starts EXPAND; the list still has six rows after the stop.
		assertEquals(List.of("EXPAND", "STOP"), actions());
		assertEquals(6, rows().size());
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
		open(null);
		LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
		list().scrollToPosition(4);
		shadowOf(Looper.getMainLooper()).idle();
		list().findViewHolderForAdapterPosition(3).itemView.performClick();
		drive(audio::isPlaying);
		list().scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows.findLastCompletelyVisibleItemPosition());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idle();
		// After the jump, the playing row 3 is the last fully visible one.
		assertEquals(3, rows.findLastCompletelyVisibleItemPosition());
	}

	@Test
	public void nextAfterARefreshPlaysTheTrackAfterThePlayingOne() throws Exception {
		open(null);
		drive(() -> Audio420002_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		drive(audio::isPlaying);
		Playlist before = audio.getPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh gives AudioService a new Playlist object, yet next must still step from
		// Closing to Extra one.
		drive(() -> audio.getPlaylist() != before);
		screen.findViewById(R.id.next).performClick();
		drive(() -> "Extra one".equals(audio.getNowPlayingText()) && audio.isPlaying());
	}

	/** The rows of the info dialog: title, artist, stream status, description (null when hidden). */
	private String trackInfo() throws Exception {
		// Waits for the info AlertDialog to be showing, since the lookup finishes off the main
		// thread.
		drive(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String rows = text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text) + "|"
				+ text(dialog, R.id.shoutcast_text) + "|" + text(dialog, R.id.description_text);
		// Robolectric's showDialog prepares a dialog only when it creates one.
		screen.removeDialog(2);
		return rows;
	}

	private static String text(Dialog dialog, int id) {
		TextView text = dialog.findViewById(id);
		// Hidden fields give null, so a hidden field is told from an empty one.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	/** Audio420002 falls back to the list's title, and after a failed status fetch it asks again. */
	@Test
	public void showsTrackInfoOfAnAssetAFileAndAStream() throws Exception {
		saveList();
		try (AssetFileDescriptor fd = app.getAssets().openFd("Audio420002/opening.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		}
		// Reading the remote file's tags throws, so only its saved title and description show.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/feature.mp3"), new IllegalArgumentException());
		open(null);
		choose(0, 6);
		// The artist comes from the tag added above; an asset has no stream status.
		assertEquals("Opening|Artist|null|Silent", trackInfo());
		choose(1, 6);
		assertEquals("Feature|null|null|A remote file", trackInfo());
		choose(2, 6);
		// The first status request gets 503, so this lookup shows only saved fields; the next one
		// gets the page.
		assertEquals("Live|null|null|A live stream", trackInfo());
		choose(2, 6);
		assertEquals("Live\n\nArtist - Song|null|The stream is on the air\nListeners: 3 (5 unique)\nPeak listeners: 7\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbit/s|A live stream", trackInfo());
	}

	@Test
	public void setsSoundsAfterTheirPermissionSteps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// WRITE_SETTINGS is denied, so setting a sound first sends the user to the settings
		// screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open(null);
		choose(1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// The settings screen is opened for a result with request code 50.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " 50", settings.intent.getAction() + " " + settings.requestCode);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With the op now allowed, the returned result moves on to the runtime permission request
		// with code 1.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		shadowOf(app).grantPermissions(request.requestedPermissions);
		screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// The next sounds need no more steps.
		choose(1, 2);
		choose(5, 3);
		// Row 5 is a live stream, so the alarm entry is refused with a toast.
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		List<String> sounds = new ArrayList<>();
		drive(() -> true);
		for (Intent intent : started) {
			if (intent.hasExtra(P + "SetRingtoneService.RINGTONE_TYPE")) {
				sounds.add(((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title + " "
						+ intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER") + " "
						+ intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
			}
		}
		// Only two SetRingtoneService requests were started, types 1 and 2 for Closing with folder
		// Audio420002; the refused stream added none.
		assertEquals(List.of("Closing Audio420002 1", "Closing Audio420002 2"), sounds);
	}

	@Test
	public void downloadsPlaysRestartsDeletesAndCancelsThroughTheCache() throws Exception {
		saveList();
		String file = base + "/feature.mp3";
		// Reports a connected Wi-Fi network before the download is asked for.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		open(null);
		choose(1, 12);
		drive(() -> cache.getItem(file).downloaded);
		File path = new File(cache.getItemPath(file));
		// 3000 bytes, the body size the server sends for files.
		assertEquals(3000, path.length());
		// Media info for the cached file's path, so the player can prepare the track from the
		// cache.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The cache sync of the next start keeps a download whose file is there.
		controller.recreate();
		screen = controller.get();
		drive(() -> rows().size() > 0 && Audio420002_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(cache.getItem(file).downloaded);
		choose(1, 11);
		drive(() -> audio.isPlaying() && file.equals(audio.getCurrentItem().location));
		// Progress 5000 and position 20000 give the restart something to reset; both must drop to
		// near zero.
		cache.updateItemProgress(file, 5000);
		audio.seekTo(20000);
		choose(1, 18);
		drive(() -> audio.getCurrentPosition() < 1000 && cache.getItem(file).progress == 0);
		choose(1, 19);
		// Deleting removes both the file and the downloaded flag.
		drive(() -> !path.exists() && !cache.getItem(file).downloaded);
		// Clears earlier actions so only those of the last download and its cancel are checked.
		actions();
		choose(1, 12);
		choose(1, 13);
		// Waits until the item has left both the queued and the downloading states.
		drive(() -> cache.getItem(file).status != CacheItem.Status.QUEUED && cache.getItem(file).status != CacheItem.Status.DOWNLOADING);
		assertTrue(actions().contains("CANCEL"));
	}

	@Test
	public void keepsATrackInfoLookupAcrossRecreation() throws Exception {
		open(null);
		drive(() -> Audio420002_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		choose(0, 6);
		controller.recreate();
		screen = controller.get();
		// The platform shows the restored dialogs again; Robolectric leaves that to the test.
		screen.showDialog(3);
		assertEquals("Opening|null|null|A short silent track", trackInfo());
		// The last LOAD, started after recreation, must ask for a maximum age of 0.
		Intent load = started.stream().filter(intent -> String.valueOf(intent.getAction()).endsWith("LOAD")).reduce((a, b) -> b).get();
		assertEquals(0, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
	}

	@Test
	public void answersAContextActionOnATrackNotInTheListWithAToast() throws Exception {
		open(null);
		// An item made outside any row's menu names no track, so the screen answers with a toast
		// and starts no activity.
		assertTrue(screen.onContextItemSelected(new ContextMenuBuilder(screen).add(4, 99, 0, "Share")));
		assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}
}
