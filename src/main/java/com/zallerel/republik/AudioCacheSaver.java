/*
 * Writes a registered cache map to disk on request and reports the outcome by local broadcast. The
 * map is looked up by file name when each request is handled, so the file gets the map's state at
 * that moment. The IntentService runs requests one after another on its worker thread, so two
 * saves are never written at the same time.
 */
package com.zallerel.republik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Foreground IntentService that writes the cache map registered under a file name (see
 * AudioCacheService.registerCache) to that file in the app's files folder. It answers SAVED,
 * CANCELLED when no map is registered under the name, or ERROR, each with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // With no map under the name, nothing is written and the answer is CANCELLED.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                // save writes to "<filename>.part" and renames it over the file, so a failed save
                // leaves the previous file in place.
                map.save(this, filename);
            }
            catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // Example: a successful save sends the action
        // "com.example.app.AudioCacheSaver.broadcast.SAVED".
        Intent answer = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
