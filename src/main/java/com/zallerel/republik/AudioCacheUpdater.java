/*
 * Marks one key as downloaded in a cache map and then saves that whole map to its file. A map
 * registered under the file name is changed in place, so its own listeners hear the DOWNLOADED
 * status. Otherwise the saved map is loaded, or a new empty one is started when no file exists.
 * The answer broadcast returns all of the request's extras, which lets the sender tell which key
 * and path it is about.
 */
package com.zallerel.republik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground IntentService that records a download finished for a cache that is no longer the
 * current one (SET_DOWNLOADED): in the map registered under AUDIO_CACHE_FILENAME, or else the one
 * in that file, KEY is marked downloaded to PATH, and the map is saved to the file. It answers
 * SAVED, CANCELLED for a request lacking an extra, or ERROR, each echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Any other action is answered CANCELLED.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        String result = "SAVED";
        // All three extras have to be present and non-empty; for example, a request with an empty
        // PATH is CANCELLED and touches no file.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = "CANCELLED";
        }
        else {
            try {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    try {
                        // A loaded map has no listeners, so the status change below is reported to
                        // nobody.
                        map = AudioCacheMap.load(this, filename);
                    }
                    catch (FileNotFoundException e) {
                        // A missing file starts an empty map, which is then saved as a new file
                        // holding only this key.
                        map = new AudioCacheMap(null);
                    }
                }
                map.setDownloaded(key, true);
                // Only the last name part is kept, because getPath joins it back onto the cache
                // folder: ".../audio/x.mp3" is stored as "x.mp3".
                map.setFileName(key, new File(path).getName());
                // Set last, so a status listener that reads the item already sees the downloaded
                // flag and the file name.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result);
        // Copies the extras only; the request's action is not carried.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
