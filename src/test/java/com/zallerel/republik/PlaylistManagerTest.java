/*
 * Checks that the three screen PlaylistManager services behave alike: each test loops over
 * MANAGERS and runs one scenario on each, reaching its static status, flags and current playlist
 * through the method references in Manager. start registers the receiver for that screen's
 * broadcasts and creates the service; run then calls onHandleIntent on the test thread, idles the
 * main looper so local broadcasts arrive, and returns them as lines of a broadcast name followed
 * by its STATUS, FILENAME and PLAYLIST_ID extras. fakeArrays replaces the resource arrays a
 * manager reads, and an HttpServer on loopback serves the M3U lists that expansion downloads.
 */
package com.zallerel.republik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The three PlaylistManager services' jobs, run through onHandleIntent as their worker thread
 * would, with their broadcasts caught by a LocalBroadcastManager receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras are this plus a key such as FILENAME; actions and broadcasts use the screen's own
	 * prefix from Manager.action.
	 */
	private static final String EXTRA = "com.zallerel.republik.PlaylistManager.extra.";
	/** Arrays the managers read when set: ids 1 to 4 give files, titles, descriptions, types. */
	private static volatile String[][] fakeArrays;

	/** One manager: its screen, creation, worker entry point and static queries. */
	private static final class Manager {
		/**
		 * The screen name, which prefixes action names and resource array names and names the
		 * asset folder.
		 */
		final String screen;
		/**
		 * Makes a new instance whose getResources goes through withFakeArrays.
		 */
		final Supplier<IntentService> create;
		/**
		 * Calls onHandleIntent directly, reachable from this package, so a job runs on whichever
		 * thread calls it.
		 */
		final BiConsumer<IntentService, Intent> handle;
		/**
		 * Audio420002 reads its status with readStatus, the others with getStatus.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Read through isLoadingOrExpanding, isSavingOrExpanding and isExpanding, so during an
		 * expand all three hold.
		 */
		final Predicate<ContextWrapper> loading, saving, expanding;
		/**
		 * Get and set the manager's static current playlist, which jobs read and replace.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;

		Manager(String screen, Supplier<IntentService> create, BiConsumer<IntentService, Intent> handle,
				Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
				Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding,
				Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
			this.screen = screen; this.create = create; this.handle = handle; this.status = status;
			this.loading = loading; this.saving = saving; this.expanding = expanding;
			this.current = current; this.setCurrent = setCurrent;
		}

		/**
		 * For example, screen Audio419936 and action.LOAD give
		 * com.zallerel.republik.Audio419936.PlaylistManager.action.LOAD.
		 */
		String action(String name) { return "com.zallerel.republik." + screen + ".PlaylistManager." + name; }
	}

	/**
	 * With fakeArrays set, every string array is read from it by id, id 1 giving fakeArrays[0], so
	 * an intent must then carry ids 1 to 4; only getStringArray is replaced.
	 */
	private static Resources withFakeArrays(Resources resources) {
		return fakeArrays == null ? resources : new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
			@Override public String[] getStringArray(int id) { return fakeArrays[id - 1]; }
		};
	}

	private static final Manager[] MANAGERS = {
		new Manager("Audio419936", () -> new Audio419936_PlaylistManager() {
				// Resources are swapped per instance, so only services made through create read
				// the fake arrays.
				@Override public Resources getResources() { return withFakeArrays(super.getResources()); }
			}, (s, i) -> ((Audio419936_PlaylistManager) s).onHandleIntent(i),
			Audio419936_PlaylistManager::getStatus, Audio419936_PlaylistManager::isLoadingOrExpanding,
			Audio419936_PlaylistManager::isSavingOrExpanding, Audio419936_PlaylistManager::isExpanding,
			Audio419936_PlaylistManager::getCurrentPlaylist, Audio419936_PlaylistManager::setCurrentPlaylist),
		new Manager("Audio419978", () -> new Audio419978_PlaylistManager() {
				@Override public Resources getResources() { return withFakeArrays(super.getResources()); }
			}, (s, i) -> ((Audio419978_PlaylistManager) s).onHandleIntent(i),
			Audio419978_PlaylistManager::getStatus, Audio419978_PlaylistManager::isLoadingOrExpanding,
			Audio419978_PlaylistManager::isSavingOrExpanding, Audio419978_PlaylistManager::isExpanding,
			Audio419978_PlaylistManager::getCurrentPlaylist, Audio419978_PlaylistManager::setCurrentPlaylist),
		new Manager("Audio420002", () -> new Audio420002_PlaylistManager() {
				@Override public Resources getResources() { return withFakeArrays(super.getResources()); }
			}, (s, i) -> ((Audio420002_PlaylistManager) s).onHandleIntent(i),
			Audio420002_PlaylistManager::readStatus, Audio420002_PlaylistManager::isLoadingOrExpanding,
			Audio420002_PlaylistManager::isSavingOrExpanding, Audio420002_PlaylistManager::isExpanding,
			Audio420002_PlaylistManager::getCurrentPlaylist, Audio420002_PlaylistManager::setCurrentPlaylist),
	};

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast lines in arrival order; run clears it before each job.
	 */
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent intent) {
			// Keeps the text after "broadcast.", which is 10 characters:
			// ...PlaylistManager.broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
			String line = intent.getAction().substring(intent.getAction().indexOf("broadcast.") + 10);
			for (String key : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
				// Extras are added in this fixed order; an absent one adds nothing, but a present
				// empty FILENAME adds a lone space, as in "ERROR ERROR_LOADING ".
				line += intent.hasExtra(EXTRA + key) ? " " + intent.getStringExtra(EXTRA + key) : "";
			}
			received.add(line);
		}
	};
	private HttpServer server;

	@After
	public void tearDown() {
		// Static, so it is reset here and the next test's managers read the real arrays.
		fakeArrays = null;
		// The receiver would otherwise stay on the shared LocalBroadcastManager into the next
		// test.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		if (server != null) {
			// Only tests that called serve have a server.
			server.stop(0);
		}
	}

	private IntentService start(Manager m) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(m.action("broadcast." + name));
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Unregistering first replaces the previous screen's filter, so only this screen's actions
		// are caught.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// onCreate runs, but jobs never go through the service's own worker; run calls
		// onHandleIntent instead.
		return IntentServiceController.of(m.create.get(), new Intent()).create().get();
	}

	private List<String> run(Manager m, IntentService service, Intent intent) {
		received.clear();
		m.handle.accept(service, intent);
		// Local broadcasts reach the receiver only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// A copy, so the next run's clear leaves it as it was.
		return new ArrayList<>(received);
	}

	private int array(Manager m, String kind) {
		// The id of the array named screen_track_kind, such as Audio419978_track_files, or 0 if
		// there is none.
		return context.getResources().getIdentifier(m.screen + "_track_" + kind, "array", context.getPackageName());
	}

	private Intent expandIntent(Manager m, int files, int titles, int descriptions, int types, String filename) {
		// SAVE_AFTER_EXPANDING makes a successful expand also save to filename, so it ends in two
		// broadcasts.
		return new Intent(m.action("action.EXPAND")).putExtra(EXTRA + "FILES_RES_ID", files)
				.putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The empty playlist a screen publishes before it asks for an expand. */
	private Playlist screenPlaylist(Manager m) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The part before the slash becomes the playlist's folder, as the expand test checks.
		builder.name = m.screen + "/playlist_" + m.screen;
		builder.id = "com.zallerel.republik." + m.screen;
		return builder.build();
	}

	@Test
	public void expandBuildsTheScreensTracksAndSavesThem() throws Exception {
		for (Manager m : MANAGERS) {
			IntentService service = start(m);
			Playlist old = screenPlaylist(m);
			m.setCurrent.accept(old);
			String file = m.screen + "_playlist.json";
			// PLAYLIST_EXPANDED carries the old playlist's id, PLAYLIST_SAVED the filename.
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + old.id, "PLAYLIST_SAVED " + file), run(m, service,
					expandIntent(m, array(m, "files"), array(m, "titles"), array(m, "descriptions"), array(m, "types"), file)));
			assertEquals(PlaylistStatus.SAVED, m.status.apply(context));
			// No job flag stays set once the job has ended.
			assertFalse(m.loading.test(context) || m.saving.test(context) || m.expanding.test(context));
			Playlist expanded = m.current.get();
			assertTrue(expanded.isSameAs(old));
			assertEquals(m.screen, expanded.folder);
			assertTrue(new File(context.getFilesDir(), file).exists());
			// Each M3U entry in the assets gives way to the two tracks it lists.
			boolean expandable = Playlist.isExpandable(context, array(m, "types"), array(m, "files"));
			// Only Audio419936's arrays hold no expandable entry.
			assertEquals(!m.screen.equals("Audio419936"), expandable);
			int entries = context.getResources().getStringArray(array(m, "files")).length;
			// One list entry gives way to its two tracks, so the size is entries + 1.
			assertEquals(entries + (expandable ? 1 : 0), expanded.size());
			int assets = 0;
			for (int i = 0; i < expanded.size(); i++) {
				AudioItem item = expanded.getItem(i);
				assertTrue(item.type != AudioItem.TrackType.EXPANDABLE_LIST);
				if (item.isAsset()) {
					assets++;
					// open throws if the asset is absent, so every asset item must exist under the
					// folder.
					context.getAssets().open(expanded.folder + "/" + item.location).close();
				}
			}
			// Two asset tracks in each screen's arrays, plus the two an expanded list adds.
			assertEquals(expandable ? 4 : 2, assets);
			assertTrue(expanded.getItem(expanded.size() - 1).type.isLiveStream());

			m.setCurrent.accept(null);
			// With no current playlist there is nothing to expand into: ERROR_EXPANDING and no
			// save.
			assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(m, service,
					expandIntent(m, array(m, "files"), array(m, "titles"), array(m, "descriptions"), array(m, "types"), file)));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.apply(context));
		}
	}

	@Test
	public void savedPlaylistLoadsBackWithItsOrderAndPosition() throws Exception {
		for (Manager m : MANAGERS) {
			IntentService service = start(m);
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).addTracks(context,
					array(m, "files"), array(m, "titles"), array(m, "descriptions"), array(m, "types"));
			builder.name = m.screen + "/playlist";
			builder.id = m.screen;
			builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			Playlist saved = builder.build();
			saved.setCurrentIndex(2);
			m.setCurrent.accept(saved);
			Intent save = new Intent(m.action("action.SAVE")).putExtra(EXTRA + "FILENAME", "list.json");
			assertEquals(Arrays.asList("PLAYLIST_SAVED list.json"), run(m, service, save));
			assertEquals(PlaylistStatus.SAVED, m.status.apply(context));

			// Cleared so the playlist can only come from the file.
			m.setCurrent.accept(null);
			Intent load = new Intent(m.action("action.LOAD")).putExtra(EXTRA + "FILENAME", "list.json");
			// PLAYLIST_LOADED names the file and the playlist's id, here the screen name.
			assertEquals(Arrays.asList("PLAYLIST_LOADED list.json " + m.screen), run(m, service, load));
			assertEquals(PlaylistStatus.FRESH, m.status.apply(context));
			assertFalse(m.loading.test(context));
			Playlist loaded = m.current.get();
			// Equal tracks and the same shuffled order.
			assertTrue(loaded.isEqualTo(saved) && loaded.sharesOrderWith(saved));
			assertEquals(2, loaded.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(saved.folder, loaded.folder);

			m.setCurrent.accept(null);
			// Saving needs a current playlist; without one it reports ERROR_SAVING with the
			// filename.
			assertEquals(Arrays.asList("ERROR ERROR_SAVING list.json"), run(m, service, save));
			assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(context));
		}
	}

	@Test
	public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
		for (Manager m : MANAGERS) {
			IntentService service = start(m);
			Playlist current = screenPlaylist(m);
			m.setCurrent.accept(current);
			// A file that was never written gives NOT_FOUND rather than an error.
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND none.json"), run(m, service,
					new Intent(m.action("action.LOAD")).putExtra(EXTRA + "FILENAME", "none.json")));
			assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(context));

			new Playlist.PlaylistLoader(current).save(context, "old.json");
			// 20 ms later the 5 ms maximum age has passed, so the file counts as STALE.
			Thread.sleep(20);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE old.json"), run(m, service,
					new Intent(m.action("action.LOAD")).putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)));
			assertEquals(PlaylistStatus.STALE, m.status.apply(context));

			// A file that is no saved playlist fails without throwing; the status stays LOADING.
			try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
				out.write("[1, 2".getBytes("UTF-8"));
			}
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING bad.json"), run(m, service,
					new Intent(m.action("action.LOAD")).putExtra(EXTRA + "FILENAME", "bad.json")));
			assertTrue(m.loading.test(context));

			// An empty filename is an error, reported with an empty FILENAME extra.
			assertEquals(Arrays.asList("ERROR ERROR_LOADING "), run(m, service,
					new Intent(m.action("action.LOAD")).putExtra(EXTRA + "FILENAME", "")));
			assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(context));
			// None of the failed loads replaced the current playlist.
			assertSame(current, m.current.get());
		}
	}

	private int serve() throws Exception {
		// Port 0 lets the system pick a free port on loopback; with no executor set, handlers run
		// on the server's own thread.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server.getAddress().getPort();
	}

	@Test
	public void cancelWhileExpandingReportsNoExpansion() throws Exception {
		int port = serve();
		for (Manager m : MANAGERS) {
			CountDownLatch requested = new CountDownLatch(1);
			CountDownLatch release = new CountDownLatch(1);
			// One path per screen, since the loop shares one server.
			server.createContext("/" + m.screen + ".m3u", exchange -> {
				requested.countDown();
				try {
					// Holds the response until the test has sent CANCEL; the timeout keeps a stuck
					// test from hanging for good.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				byte[] body = "a.mp3\nb.mp3\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			// Files, titles, descriptions and types: one m3u entry at the slow URL.
			fakeArrays = new String[][] {{"http://127.0.0.1:" + port + "/" + m.screen + ".m3u"}, {"Slow"}, {""}, {"m3u"}};
			IntentService service = start(m);
			Playlist old = screenPlaylist(m);
			m.setCurrent.accept(old);
			received.clear();
			// onHandleIntent blocks on the held response, so it runs on its own thread; the empty
			// filename gives no file to save.
			Thread worker = new Thread(() -> m.handle.accept(service, expandIntent(m, 1, 2, 3, 4, "")));
			worker.start();
			// Once the request arrives the expand is under way, so all three flags are set.
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			assertTrue(m.expanding.test(context) && m.loading.test(context) && m.saving.test(context));
			// CANCEL arrives on the test thread while the worker is still inside EXPAND.
			service.onStartCommand(new Intent(m.action("action.CANCEL")), 0, 1);
			release.countDown();
			// Releasing the response lets the worker finish; join waits up to 10 s.
			worker.join(10000);
			// Broadcasts sent from the worker thread are delivered on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING " + old.id), received);
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(context));
			// The cancelled expand kept the old playlist.
			assertSame(old, m.current.get());
			// A later EXPAND on the cancelled service reports its cancellation once.
			assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING " + old.id), run(m, service, expandIntent(m, 1, 2, 3, 4, "")));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(context));
		}
	}

	@Test
	public void listAtAnUrlExpandsToTheLocationsItNames() throws Exception {
		int port = serve();
		server.createContext("/lists/news.m3u", exchange -> {
			// An extended M3U: #EXTINF gives the next entry's title, while the blank line and the
			// # comment give no entry.
			byte[] body = "#EXTM3U\n#EXTINF:12,First news\none.mp3\n\n# note\nsub/two.mp3\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		String base = "http://127.0.0.1:" + port + "/lists/";
		// Expansion runs inside build: the m3u entry is downloaded and replaced by the entries it
		// lists.
		Playlist playlist = new Playlist.PlaylistBuilder("id", "Folder/news").addTracks(
				new String[] {"intro.wav", base + "news.m3u"}, new String[] {"Intro", "News"},
				new String[] {"", "Daily"}, new String[] {"asset", "m3u"}).build();
		// The intro asset plus the list's two entries.
		assertEquals(3, playlist.size());
		// Relative entries resolve against the folder of the list's URL, so sub/two.mp3 becomes
		// base + sub/two.mp3.
		assertEquals(base + "one.mp3", playlist.getLocation(1));
		assertEquals("First news", playlist.getItem(1).title);
		// The list entry's description carries over to the tracks it lists.
		assertEquals("Daily", playlist.getItem(1).description);
		assertEquals(base + "sub/two.mp3", playlist.getLocation(2));
		// With no #EXTINF, the title is the entry's file name.
		assertEquals("two.mp3", playlist.getItem(2).title);
		assertTrue(playlist.getItem(2).isDownloadable());

		// A list that cannot be read gives no playlist.
		assertNull(new Playlist.PlaylistBuilder("id", "news").addTracks(new String[] {base + "missing.m3u"},
				new String[] {"Missing"}, new String[] {""}, new String[] {"m3u"}).build());
		// The folder is the part of the name before the slash.
		assertEquals("Folder", playlist.folder);
	}
}
