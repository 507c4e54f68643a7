/*
 * Runs AudioCacheService against real HTTP downloads and checks what it reports for each: the
 * local broadcasts it sends, the items and statuses it keeps, the files left in the cache
 * directory, and whether it has left the foreground. Tests drive it three ways: through start
 * intents, through the object returned by onBind, and through direct calls. The await helper is
 * the one place where time passes. It delivers any service intents the code has started, runs the
 * main looper and sleeps, so every check after an action is wrapped in await. setUp builds three
 * endpoints: a fixed 3000-byte track, a slow stream, and a path with no handler.
 */
package com.zallerel.republik;

import static com.zallerel.republik.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with its real helper services, driven the way the system would drive them:
 * every service intent the code starts is handed to one running instance of its service, and the
 * main looper runs the local broadcasts. Tracks come from an HttpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /** The prefix of the action and extra names the screens send. */
    private static final String SCREEN = "com.zallerel.republik.";
    private Application app;
    /**
     * Every local broadcast the receiver sees, in arrival order; tests clear it when an earlier
     * broadcast of the same action would satisfy a later wait.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Helper services started by the code under test, keyed by class name, so each class gets one
     * controller that receives all of its intents.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String track, slow, missing;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back when the URLs are built;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A declared length of 3000 bytes is the size that assertDownloaded expects to find on
            // disk.
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes the response chunked, so the client cannot know the size; 100 writes
            // of 1 KiB with 50 ms sleeps take about five seconds, which is long enough to cancel
            // the download partway through.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++, Thread.sleep(50))
                    out.write(new byte[1024]);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        track = base + "/track.mp3";
        slow = base + "/slow.mp3";
        // No context serves this path, so HttpServer answers 404, which the failure test expects
        // to see as "HTTP 404".
        missing = base + "/missing.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {ACTION_DOWNLOADING, ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE, ACTION_DELETED,
                ACTION_ERROR, ACTION_SAVED, ACTION_LOADED, ACTION_STATUS_CHANGE})
            filter.addAction(action);
        // An intent matches only if the filter holds all of the intent's categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() is called here; each test sends its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Services left running would answer the next test's broadcasts. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> started : running.values())
            started.destroy();
        if (controller != null)
            controller.destroy();
        server.stop(0);
    }

    /** Runs started services and the main looper until the condition holds (at most 10 s). */
    private void await(BooleanSupplier condition) throws Exception {
        // 1000 rounds with a 10 ms sleep give roughly the 10 s limit. The condition is tested
        // before each round, so one that already holds costs nothing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Drains every intent started since the last round. The first intent for a class
            // builds and creates its service, and later intents reuse that instance.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name))
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                // The start id is the round number plus one, so it is always at least 1; intents
                // delivered in the same round share an id.
                running.get(name).withIntent(intent).startCommand(0, i + 1);
            }
            // Runs queued main-thread work, which includes LocalBroadcastManager deliveries; the
            // sleep afterwards gives download threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A null url matches the action with any URL, or with none, in EXTRA_FROM_URI.
     */
    private boolean received(String action, String url) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action) && (url == null || url.equals(intent.getStringExtra(EXTRA_FROM_URI))))
                return true;
        return false;
    }

    /**
     * Status broadcasts are matched by the URL in EXTRA_FILE and by the enum's name in
     * EXTRA_STATUS.
     */
    private boolean receivedStatus(String url, CacheItem.Status status) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(ACTION_STATUS_CHANGE) && url.equals(intent.getStringExtra(EXTRA_FILE))
                    && status.name().equals(intent.getStringExtra(EXTRA_STATUS)))
                return true;
        return false;
    }

    /**
     * Waits for the DOWNLOADED broadcast, then checks the whole end state: the earlier DOWNLOADING
     * broadcast and status change, the item flags, a 3000-byte file directly under cacheDir/audio,
     * and the foreground released.
     */
    private void assertDownloaded(String url) throws Exception {
        await(() -> received(ACTION_DOWNLOADED, url));
        assertTrue(received(ACTION_DOWNLOADING, url));
        assertTrue(receivedStatus(url, CacheItem.Status.DOWNLOADED));
        assertTrue(service.getItem(url).downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        File file = new File(service.getItemPath(url));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(3000, file.length());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsTrackByIntentAndByBoundCall() throws Exception {
        // Names are spelled out from SCREEN instead of using the class constants, so the test
        // fails if the strings the service accepts drift from the ones the screens send.
        controller.withIntent(new Intent(SCREEN + "AudioCache.action.DOWNLOAD").putExtra(SCREEN + "extra.FROM_URI", track)).startCommand(0, 1);
        assertDownloaded(track);
        // The query string makes a separate item, so the bound call must download afresh and not
        // report it as already cached.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceRef.get();
        assertTrue(bound.download(track + "?copy=2", false, false, null));
        assertDownloaded(track + "?copy=2");
    }

    @Test
    public void autoplaySendsIntentWhenReadyAndWhenAlreadyCached() throws Exception {
        // This PendingIntent goes out as a normal app broadcast, recorded by the application
        // shadow and not by the local receiver.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(SCREEN + "AudioCache.action.DOWNLOAD").putExtra(SCREEN + "extra.FROM_URI", track)
                .putExtra(SCREEN + "extra.AUTOPLAY", true).putExtra(SCREEN + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        assertDownloaded(track);
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Cleared so the next check sees only the send caused by the second request.
        shadowOf(app).clearBroadcastIntents();
        // For a track already on disk, the expected result is ALREADY_IN_CACHE and PLAY sent
        // again, with no helper service started and the foreground released.
        assertTrue(service.download(track, false, true, play));
        await(() -> received(ACTION_ALREADY_IN_CACHE, track));
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        service.enqueueDownload(slow);
        await(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // The path is read while the item still exists, so the file and its ".part" twin can be
        // checked after the cancel.
        String path = service.getItemPath(slow);
        service.cancelDownload(slow);
        await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertTrue(receivedStatus(slow, CacheItem.Status.CANCELLED));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesDownloadByIntentAndByBoundCall() throws Exception {
        // Round 0 deletes through a start intent and round 1 through a direct call; round 1 also
        // shows that a deleted track downloads again.
        for (int i = 0; i < 2; i++) {
            service.enqueueDownload(track);
            assertDownloaded(track);
            String path = service.getItemPath(track);
            // Without this clear, the next round's DELETED wait and the DOWNLOADED wait in
            // assertDownloaded would pass on the previous round's broadcasts.
            broadcasts.clear();
            if (i == 0)
                controller.withIntent(new Intent(SCREEN + "AudioCache.action.DELETE").putExtra(SCREEN + "extra.FROM_URI", track)).startCommand(0, 2);
            else
                assertTrue(service.deleteCachedItem(track));
            await(() -> received(ACTION_DELETED, track));
            assertFalse(new File(path).exists());
            assertFalse(service.getItem(track).downloaded);
            // Deleting keeps the item in the cache, marked not downloaded and READY.
            assertEquals(CacheItem.Status.READY, service.getItem(track).status);
        }
    }

    @Test
    public void failedDownloadBroadcastsErrorAndReleasesForeground() throws Exception {
        service.enqueueDownload(missing);
        await(() -> received(ACTION_ERROR, null));
        // Reads the newest broadcast, so the message is expected to belong to the error that ended
        // the wait.
        assertEquals("HTTP 404", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(new File(service.getItemPath(missing)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackInNewService() throws Exception {
        service.selectCache("a.dat");
        service.enqueueDownload(track);
        assertDownloaded(track);
        // The finished download saved the cache once already.
        await(() -> received(ACTION_SAVED, null));
        // Set after the first save, so PAUSED can reach a later service only through the explicit
        // save that follows.
        service.updateItemStatus(track, CacheItem.Status.PAUSED);
        // Each new service stands for a new process, whose registry lacks the saved map. The
        // first merges the old cache file into its own cache; the second loads that one back.
        for (String[] files : new String[][] {{"a.dat", "b.dat"}, {"b.dat", "b.dat"}}) {
            broadcasts.clear();
            controller.withIntent(new Intent(ACTION_SAVE_CACHE)).startCommand(0, 2);
            await(() -> received(ACTION_SAVED, null));
            controller.destroy();
            // Clears the registry entry for the file about to be loaded.
            AudioCacheService.registerCache(files[0], null);
            controller = Robolectric.buildService(AudioCacheService.class).create();
            service = controller.get();
            service.selectCache(files[1]);
            service.loadCacheIfNeeded(files[0]);
            await(() -> received(ACTION_LOADED, null) && service.hasItem(track));
            assertTrue(service.getItem(track).downloaded);
            assertEquals(CacheItem.Status.PAUSED, service.getItem(track).status);
            // The path is rebuilt from the stored fileName under cacheDir/audio, not copied from
            // the old service.
            assertEquals(new File(app.getCacheDir(), "audio/" + service.getItem(track).fileName).getPath(), service.getItemPath(track));
        }
        // Once a.dat has been merged into b.dat, its file in the files directory is expected to
        // disappear.
        await(() -> !app.getFileStreamPath("a.dat").exists());
    }

    @Test
    public void emptyUrlIsRefused() throws Exception {
        // The refusal must neither start a helper service nor leave the service in the foreground,
        // and the download that follows must still work.
        assertFalse(service.download("", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        service.enqueueDownload(track);
        assertDownloaded(track);
    }
}
