package com.zallerel.republik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the current AudioCacheMap and coordinates the loader, saver, updater and downloader
 * services through local broadcasts. It stays in the foreground while at least one download it
 * counted is outstanding.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    public static final String ACTION_DOWNLOADED = "com.example.app.AudioCache.broadcast.DOWNLOADED";
    
    /**
     * Handles AudioCacheUpdater results for downloads that finished after their cache stopped
     * being current. Completion is broadcast whether or not this service counted the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    // Perform requested action (if any.)
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }
                    // Was this file download requested through this service?
                    if (isPendingDownload(key)) {
                        // Yes. We've downloaded a file.
                        if (pendingUrls != null) {
                            // This key is no longer pending.
                            pendingUrls.remove(key);
                            // The set is nulled when it becomes empty. isPendingDownload treats
                            // null as "nothing pending".
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Broadcast that downloading is complete.
                        broadcastDownloaded(key, path);
                        // Deregister a pending download.
                        activeDownloads--;
                        // The count is clamped at zero so that extra completions cannot drive it
                        // negative. The cache is saved before the service leaves the foreground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if needed and leave the foreground.
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        // No. Broadcast that downloading is complete anyway.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Was this file download requested through this service?
                    if (isPendingDownload(key)) {
                        // Deregister from pending callback requests.
                        if (pendingUrls != null) {
                            // This key is no longer pending.
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Deregister a pending download.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if needed and leave the foreground.
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Was this file download requested through this service?
                    if (isPendingDownload(key)) {
                        // Deregister from pending callback requests.
                        if (pendingUrls != null) {
                            // This key is no longer pending.
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Deregister a pending download.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if needed and leave the foreground.
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Intents supported by this service.

    /**
     * Sent to start the service.
     */
    public static final String ACTION_START = "com.example.app.AudioCache.action.START";

    // ......................................................................
    /**
     * Sent to save the current cache.
     */
    public static final String ACTION_SAVE_CACHE = "com.example.app.AudioCache.action.SAVE_CACHE";

    /**
     * Optional string Intent extra expressing the cache filename.
     * If it is omitted, then the current cache filename is used.
     */
    public static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";

    /**
     * Optional boolean Intent extra to indicate that the cache should only be saved provided that the cache has changed.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.app.extra.ONLY_IF_CHANGED";

    // ......................................................................
    /**
     * Sent to load a saved cache.
     * If the filename is omitted, then the current cache filename is used.
     */
    public static final String ACTION_LOAD_CACHE = "com.example.app.AudioCache.action.LOAD_CACHE";

    // ......................................................................
    /**
     * Sent to download (and store) a cached item to local storage.
     */
    public static final String ACTION_DOWNLOAD = "com.zallerel.republik.AudioCache.action.DOWNLOAD";

    /**
     * Sent to delete a cached download.
     */
    public static final String ACTION_DELETE = "com.zallerel.republik.AudioCache.action.DELETE";

    // ......................................................................
    /**
     * Accepted by the service, but currently ignored.
     */
    public static final String ACTION_SET_ITEM = "com.example.app.AudioCache.action.SET_ITEM";

    /**
     * URL string extra, required of {@link #ACTION_DOWNLOAD} and {@link #ACTION_DELETE}.
     */
    public static final String EXTRA_FROM_URI = "com.zallerel.republik.extra.FROM_URI";
    /**
     * Local path string extra of a cached file.
     */
    public static final String EXTRA_TO_PATH = "com.example.app.extra.TO_PATH";
    /**
     * Boolean Intent extra; accompanies a {@link #ACTION_DOWNLOAD} request.
     */
    public static final String EXTRA_AUTOPLAY = "com.zallerel.republik.extra.AUTOPLAY";
    /**
     * PendingIntent Intent extra; accompanies a {@link #ACTION_DOWNLOAD} request.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.zallerel.republik.extra.AUTOPLAY_INTENT";
    /**
     * Boolean Intent extra; accompanies a {@link #ACTION_DOWNLOAD} request.
     */
    public static final String EXTRA_OVERWRITE = "com.example.app.extra.OVERWRITE";

    // Broadcast notifications sent by this service.
    /**
     * Broadcast notification indicating that a requested download is already in the cache.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Broadcast notification emitted when a given cached file has been deleted.
     */
    public static final String ACTION_DELETED = "com.example.app.AudioCache.broadcast.DELETED";
    /**
     * Broadcast notification emitted when an error has occurred.
     */
    public static final String ACTION_ERROR = "com.example.app.AudioCache.broadcast.ERROR";

    /**
     * String extra accompanying some ACTION_ERROR broadcasts with the error message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.example.app.extra.ERROR_MESSAGE";

    /**
     * Broadcast notification sent after a cache has been saved.
     */
    public static final String ACTION_SAVED = "com.example.app.AudioCache.broadcast.SAVED";

    /**
     * Broadcast notification sent after saving or loading a cache was cancelled.
     */
    public static final String ACTION_CANCELLED = "com.example.app.AudioCache.broadcast.CANCELLED";

    /**
     * Broadcast notification sent after a cache has been loaded.
     */
    public static final String ACTION_LOADED = "com.example.app.AudioCache.broadcast.LOADED";

    /**
     * String extra expressing the file that a broadcast refers to.
     */
    public static final String EXTRA_FILE = "com.example.app.extra.FILE";

    /**
     * Broadcast notification sent when the cache status of an item has changed.
     * Each broadcast contains the new cache Status value.
     */
    public static final String ACTION_STATUS_CHANGE = "com.example.app.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * String extra expressing the new Status name.
     */
    public static final String EXTRA_STATUS = "com.example.app.extra.STATUS";

    /**
     * Broadcast notification sent when a cached item has started downloading.
     */
    public static final String ACTION_DOWNLOADING = "com.example.app.AudioCache.broadcast.DOWNLOADING";

    /**
     * An empty string means no named cache is selected. Saving and load completion then do nothing
     * for the current cache.
     */
    private String currentFilename = "";
    /**
     * Holds the filename of the save in progress, or empty. It stops duplicate saves and is used
     * to match the saver's result broadcasts.
     */
    private String savingFilename;
    /**
     * Holds the filename of the plain load in progress, or empty. It is matched against CANCELLED,
     * FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String loadingFilename;
    /**
     * A load to start once the current save finishes. Empty means none.
     */
    private String queuedFilename = "";

    /**
     * Both start at 0, so a new service reports no changes until a status change is seen.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Keys whose completion broadcast is still awaited. Null whenever empty.
     */
    private Set<String> pendingUrls;

    /**
     * Never kept below zero. When it reaches zero, the cache is persisted and the service leaves
     * the foreground.
     */
    private int activeDownloads;

    /**
     * Turns the map's file deletions into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean flagSuccess) {
            if (flagSuccess) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    private AudioCacheManager.StatusListener listener;

    /**
     * Every item status change marks the cache as changed, broadcasts, and then forwards to the
     * optional external listener.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast to any active activity receiver.
            broadcastStatusChange(url, status);
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    };

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    android.support.v4.content.LocalBroadcastManager broadcaster;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static registry of maps by cache filename, shared across service instances. startSaver
     * relies on it so the saver can find a map by name.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Builds the notification channel and the cache, then registers the receivers. Each
        // receiver is registered only while its field is null, so a second onCreate on the same
        // instance does not register it twice.
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Create a notification manager and create a notification channel.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the one in getNotificationBuilder. Channels exist only on Android
            // O and later.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create a cache unless a usable one is already set.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;

        // Register FileDownloader broadcast notification receivers that this service is interested in,
        // DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED, ERROR
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Register AudioCacheSaver broadcast notification receivers that this service is interested in,
        // SAVED, CANCELLED, ERROR
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress.
                savingFilename = "";
            }
        }

        // Register AudioCacheLoader broadcast notification receivers that this service is interested in,
        // LOADED, FILE_NOT_FOUND, CANCELLED, ERROR
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in progress.
                loadingFilename = "";
            }
        }

        // Register AudioCacheUpdater broadcast notification receivers that this service is interested in,
        // SAVED, CANCELLED, ERROR
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the receivers.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Before we destroy the cache, save the current cache if it has changed.
        persistCurrentCache();
        // Delete the in-memory cache.
        if (cache != null) {
            // Detach the listeners from the cache.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each request is handled once. START_NOT_STICKY keeps the system from restarting the
        // service after it is killed.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Fall back onto the current cache if none has been specified.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // if only saving if changed is requested, ensure that the cache has been changed.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isCacheChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Fall back onto the current cache if none has been specified.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Optional intent to send once the file has been downloaded.
            PendingIntent intentAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(url, overwrite, autoplay, intentAutoplay);
        }
        else if (action.equals(ACTION_DELETE)) {
            // The URL of the item to delete is read from EXTRA_FROM_URI.
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedItem(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go through onRebind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves under currentFilename only when something changed since the last save. With no current
     * filename, nothing is saved.
     */
    private void persistCurrentCache() {
        // If the cache has changed, then quietly save it.
        if (isCacheChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * For example, a change at 1300 after a save at 1200 counts as changed, while a change at 1000
     * does not.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    // Remember that this cache file doesn't exist, so that no attempt is made to load it again.
    private static void markNotFound(Context context, String filename) {
        // Must use the same "notfound_" key prefix as loadCacheIfNeeded. apply writes in the
        // background.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forward FileDownloader notifications to any interested activity receivers.
            String action = intent.getAction();
            // Check to see if this download request was for the currently selected cache.
            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // download() puts currentFilename into this extra. A match means the request came from
            // this cache even if the key is not in the map yet.
            boolean isForCurrentCache = (filename != null && filename.equals(currentFilename));

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Events for keys neither in the current map nor sent for the current cache
                    // are ignored.
                    if (isForCurrentCache || cache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Update the cache with the item's status.
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Register that this item is pending a completion callback.
                        addPendingUrl(key);
                        // Broadcast locally to any activity that is registered for cached file downloads.
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || cache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Update the cache with the downloaded item's flag and Status.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Send the autoplay intent if one was requested.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent intentAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignored ...
                                }
                            }
                        }
                        // Was this file download requested through this service?
                        boolean isPendingDownload = isForCurrentCache || isPendingDownload(key);
                        if (isPendingDownload) {
                            // This key is no longer pending.
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            // Broadcast that file downloading is complete.
                            broadcastDownloaded(key, path);
                            // Deregister the pending download.
                            activeDownloads--;
                        }
                        else {
                            // Broadcast that file downloading is complete.
                            broadcastDownloaded(key, path);
                        }
                        // The count is clamped at zero because a current-cache event can arrive
                        // for a download this service never counted.
                        if (isPendingDownload) {
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache if needed and leave the foreground.
                                persistCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the key is not in the current map, because the item belongs
                    // to another cache file.
                    if (!isForCurrentCache) {
                        // Let the updater record the download in the cache file that it belongs to.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent intentNext = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including the autoplay extras, before
                            // the explicit keys below override them.
                            if (intent != null)
                                intentNext.putExtras(intent.getExtras());
                            intentNext.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
                            intentNext.putExtra("com.example.app.extra.KEY", key);
                            intentNext.putExtra("com.example.app.extra.PATH", path);
                            // AudioCacheUpdaterReceiver receives the updater's outcome for this
                            // download.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intentNext);
                        }
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || cache.contains(key)) {
                        long downloaded = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                        // Update the progress notification.
                        // Use the downloaded filename only in the notification.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows only the file name. For example, "/cache/audio/a.mp3" becomes
                        // "a.mp3". A path without '/' is split on '\\', and a path with neither is
                        // shown whole.
                        if (path != null) {
                            filename = path;
                            int index = filename.lastIndexOf('/');
                            if (index < 0)
                                index = filename.lastIndexOf('\\');
                            if (index >= 0)
                                filename = filename.substring(index + 1);
                        }
                        else {
                            filename = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)length, (int)downloaded, false)
                                .build();
                        // Updates the same notification id used by startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || cache.contains(key)) {
                        // Update the cache of the download cancellation.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        // The pending entry and the count are released the same way as on
                        // completion, so cancelled downloads do not keep the service in the
                        // foreground.
                        if (isForCurrentCache || isPendingDownload(key)) {
                            // This key is no longer pending.
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache if needed and leave the foreground.
                                persistCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || cache.contains(key)) {
                        // Update the cache of the download error.
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // Broadcast notification of the error with its message.
                        if (message != null && message.length() > 0) {
                            Intent intentError = new Intent();
                            intentError.setAction(ACTION_ERROR);
                            intentError.addCategory(Intent.CATEGORY_DEFAULT);
                            intentError.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcaster.sendBroadcast(intentError);
                        }
                        else
                            broadcastError();
                        // Failed downloads release their pending entry and count the same way as
                        // cancelled ones.
                        if (isForCurrentCache || isPendingDownload(key)) {
                            // This key is no longer pending.
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache if needed and leave the foreground.
                                persistCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service started is acted on. Results for any other filename
                // are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Mark this time as being the last time the cache was saved.
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast to any active activity receiver.
                    broadcastSaved(filename);
                    // No longer saving.
                    savingFilename = "";
                    // Start the queued load, if any.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast to any active activity receiver.
                    broadcastCancelled(filename);
                    // No longer saving.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast to any active activity receiver.
                    broadcastError();
                    // No longer saving.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    // Merge the loaded cache into the current one and delete its file.
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = findCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cache) {
                                        if (cache != null)
                                            map.mergeFrom(cache);
                                    }
                                    // The loaded map becomes current, with the previous current
                                    // cache merged into it. It is then registered under
                                    // currentFilename, not under the loaded file's name. If
                                    // currentFilename is empty, registerCache ignores it.
                                    cache = map;
                                    registerCache(currentFilename, cache);
                                }
                                // Delete the cache file.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean flagSuccess) {
                                        }
                                    }).execute(path);
                                }
                                // Ensure that loading this cache file is never attempted again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && sCacheMaps != null) {
                                    // The loaded file's contents now live under currentFilename,
                                    // so its own registry entry is dropped.
                                    sCacheMaps.remove(filename);
                                }
                                // Mark this time as being the last time the cache was changed.
                                lastChangeTime = System.currentTimeMillis();
                                // Merge loads are not started through startLoader, so
                                // loadingFilename is left unchanged here.
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // currentFilename already equals filename, so this picks up whatever map
                        // is now registered under it. If that map differs from the in-memory one,
                        // the in-memory one is merged into it.
                        switchCache(filename, true);
                        // The queued load is no longer needed.
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        // Mark this time as being the last time the cache was changed.
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast to any active activity receiver.
                        broadcastLoaded(filename);
                        // No longer loading.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    // Broadcast to any active activity receiver.
                    broadcastCancelled(filename);
                    // No longer loading.
                    loadingFilename = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    // A merge file that does not exist is marked so that loadCacheIfNeeded never
                    // asks for it again.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    // The cache file does not exist.
                    broadcastError();
                    // No longer loading.
                    loadingFilename = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently, and loadingFilename is not
                // involved in them.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    // AudioCache registry functions
    // ======================================
    public static void registerCache(String filename, AudioCacheMap map) {
        // Empty names are ignored. A null map removes the entry.
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null)
                sCacheMaps = new ConcurrentHashMap<>();
            if (sCacheMaps != null) {
                if (map != null)
                    sCacheMaps.put(filename, map);
                else
                    sCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or when nothing is registered.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps != null)
                return sCacheMaps.get(filename);
            else
                return null;
        }
        else {
            return null;
        }
    }

    // AudioCache file access functions
    // =================================
    public final void selectCache(String filename) {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            if (cache != null) {
                // Reselecting the current cache does nothing.
                if (filename.equals(currentFilename))
                    return;
                else if (currentFilename != null && currentFilename.length() > 0) {
                    // Keep the active cache registered and save it.
                    registerCache(currentFilename, cache);
                    // The outgoing cache stays registered, so a later switch back resumes it
                    // without reloading. Switching away from it does not merge.
                    saveCache(currentFilename);
                }
                else {
                    // No current cache yet, so merge it into the selected one.
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    public final void loadCacheIfNeeded(String filename) {
        // filename must not be null.
        if (filename.length() > 0) {
            // Only attempt to load the cache if:
            //   1. The specified cache isn't an empty string
            //   2. The file hasn't already been marked as not existing
            //   3. It differs from the current cache
            boolean flagNotFound;
            if (filename != null && filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                    flagNotFound = preferences.getBoolean("notfound_" + filename, false);
                else
                    flagNotFound = false;
            }
            else {
                flagNotFound = false;
            }
            // The file is loaded only to be merged into the current cache and deleted. See the
            // MERGE_AND_DELETE handling in AudioCacheLoaderReceiver.
            if (!flagNotFound && !filename.equals(currentFilename)) {
                // Load the file and merge it into the current cache, then delete it.
                Intent intentLoadCache = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intentLoadCache.putExtra(EXTRA_FILENAME, filename);
                intentLoadCache.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                startService(intentLoadCache);
            }
        }
    }

    // AudioCache cache access functions
    // ==================================
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    public final void updateItemStatus(String url, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    public final void updateItemProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    public final void setItemFlag(String url, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(url, downloaded);
    }

    // AudioCache Support Functions
    // =============================
    private void switchCache(String filename, boolean mergeCurrent) {
        // Resume an existing cache, if one exists, or create a new cache and start loading its file.
        AudioCacheMap map = findCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merges only when requested and when the maps differ, so a map is never merged into
            // itself.
            if (mergeCurrent && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        currentFilename = filename;
    }

    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // A save of the same file already in progress is not started again.
                if (!filename.equals(savingFilename)) {
                    Intent intentSave = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The saver looks the cache up by its filename.
                    registerCache(filename, map);
                    intentSave.putExtra(EXTRA_FILENAME, filename);
                    // Save off the filename currently being saved.
                    savingFilename = filename;
                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intentSave);
                }
            }
        }
    }

    private void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load of the same file already in progress is not started again. Starting a load
            // also clears a matching queued load.
            if (!filename.equals(loadingFilename)) {
                Intent intentLoader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intentLoader.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intentLoader);
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    // Notifications
    // ==============
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared by all notifications. setContentText changes it for later builds,
        // and setOnlyAlertOnce keeps progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Broadcasts
    // ===========
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An error that refers to no particular file.
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String url, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, url);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by name, so receivers can rebuild it with CacheItem.Status.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, url);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String url) {
        // Returns false for null and when nothing is pending.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    void addPendingUrl(String url) {
        // Created lazily and set back to null by the receivers when it empties.
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(url);
    }

    // Public functions
    // ==================================
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntentAutoplay) {
        // If this key is already pending a response, there is nothing more to do.
        if (isPendingDownload(url))
            return true;
        // Run as a foreground service while downloading.
        Notification notification = getNotificationBuilder()
                                        .setContentText("")
                                        .build();
        // One count per call that is not already pending. The DOWNLOADED, CANCELLED and ERROR
        // handlers decrement it, and so do the updater's SAVED, CANCELLED and ERROR handlers and
        // the early returns below.
        activeDownloads++;
        // Shares its notification id with the progress updates, so later notify calls replace this
        // foreground notification.
        startForeground(R.id.audio_download_notification, notification);
        // If the URL and cache is valid ...
        if (cache != null && url != null && url.length() > 0) {
            // Unless overwriting, check whether the item has already been downloaded and its file still exists.
            if (!overwrite && cache.isDownloaded(url)) {
                String path = cache.getPath(url);
                // If the cached item has already been downloaded ...
                if (new File(path).exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    // Notify that the item is already cached.
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, url);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(intent);
                    if (autoplay && pendingIntentAutoplay != null) {
                        try {
                            pendingIntentAutoplay.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // Ignored ...
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (NetworkUtils.isConnected()) {
                // Update the cache to indicate that a request is queued.
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // Create the cache directory if it doesn't already exist.
                File cacheDirectory = new File(cache.getDirectory());
                cacheDirectory.mkdirs();
                // Get the filename where the cache file will be saved.
                String filename = cache.makeFileName(url);
                // The file name must be set before getPath below so that the path sent to the
                // downloader includes it.
                cache.setFileName(url, filename);
                // Start the download but don't wait for it.  A notification will be sent back
                // later to the downloader receiver.
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(url));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // FileDownloaderReceiver compares this name with currentFilename when the result
                // arrives. If the cache was switched meanwhile, the result goes to
                // AudioCacheUpdater instead.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntentAutoplay != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntentAutoplay);
                }
                // The overwrite choice is made above, where the cached check is skipped. The
                // downloader is always told false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> rejectedFileTypes = new ArrayList<>();
                // Rejects HTML responses, so a page served in place of audio is not stored as the
                // cached file.
                rejectedFileTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", rejectedFileTypes);
                // Start downloading the file from its url.
                startService(intent);
                // Register that this item is pending a completion callback.
                addPendingUrl(url);
                return true;
            }
        }
        // Returned when there is no cache, the URL is null or empty, or no network is available.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    public final boolean enqueueDownload(String url) {
        // Downloads without overwriting and without autoplay.
        return download(url, false, false, null);
    }

    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            // Only attempt to cancel the download if it is actively queued or downloading.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intentCancel = new Intent("com.example.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intentCancel.putExtra(EXTRA_FROM_URI, url);
                intentCancel.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intentCancel.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Cancel the actual download.
                startService(intentCancel);
            }
        }
    }

    public final boolean deleteCachedItem(String url) {
        if (cache != null && url != null && url.length() > 0) {
            // Returns false when no network is available, even for a local file.
            if (NetworkUtils.isConnected()) {
                // If the item has been downloaded, then attempt to delete the file.
                if (cache.isDownloaded(url)) {
                    String path = cache.getPath(url);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // Deletion is asynchronous. The item is reset and DELETED is broadcast
                            // only once the file is actually gone.
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean flagSuccess) {
                                    if (flagSuccess) {
                                        // Mark the item as no longer downloaded.
                                        cache.setDownloaded(url, false);
                                        // Update the cache Status for the deleted item.
                                        cache.setStatus(url, CacheItem.Status.READY);
                                        // Broadcast the deletion.
                                        broadcastDeleted(url, path);
                                    }
                                    else {
                                        broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already gone, so just reset the item.
                            cache.setDownloaded(url, false);
                            cache.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    // Returns true for any downloaded item, even one with an empty path where
                    // nothing was deleted.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no cache, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String url) {
        if (cache != null)
            return cache.getItem(url);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cache != null)
            return cache.contains(url);
        return false;
    }

    public final boolean isItemCached(String url) {
        if (cache != null)
            return cache.isDownloaded(url);
        return false;
    }

    /**
     * With no cache, returns an empty path instead of null.
     */
    public final String getItemPath(String url) {
        if (cache != null)
            return cache.getPath(url);
        else
            return "";
    }

    /**
     * The path of a file name (not a URL) in the cache folder; empty with no cache.
     */
    public final String getCacheFilePath(String fileName) {
        return cache != null ? new File(cache.getDirectory(), fileName).getPath() : "";
    }
}
