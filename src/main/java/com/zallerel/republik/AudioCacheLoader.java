/*
 * Requests are handled one at a time on the IntentService worker thread. Each request turns a
 * saved file into a live AudioCacheMap handed to AudioCacheService.registerCache, and the result
 * word becomes the last part of the broadcast action. The MERGE_AND_DELETE flag is only carried
 * through for whoever listens; nothing here acts on it.
 */
package com.zallerel.republik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cache map from its file in the app's files folder and registers it
 * with AudioCacheService under the file name before answering LOADED. Otherwise it answers
 * FILE_NOT_FOUND, ERROR, or CANCELLED for a request with no file name. Each answer carries the
 * file name and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.app.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer at all.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        if (filename == null || filename.length() == 0) {
            result = "CANCELLED";
        }
        else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            }
            catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // Example: a corrupt file gives result "ERROR" and the action
        // "com.example.app.AudioCacheLoader.broadcast.ERROR".
        Intent answer = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // A request without the flag is echoed as false.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
