/*
 * Keeps one CacheItem per URL (status, downloaded flag, progress and file name) in a single
 * HashMap guarded by the map's own lock. Setters create a record on first use, and getters treat
 * an unknown key as an empty record. save and load turn the records into a JSON object keyed by
 * URL and back. Status changes go to statusListener and the deletions mergeFrom starts go to
 * deleteListener; both callbacks run outside the lock.
 */
package com.zallerel.republik;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of tracks, keyed by track URL. Their files are in the "audio" folder of the
 * app's cache folder. The saver reads a map on its worker thread while the service and the
 * screens' tasks change it, hence the locking.
 */
public class AudioCacheMap {
    /**
     * Told when the map itself deletes a file; url is the item's key.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean flagSuccess);
    }

    /**
     * Stands for "no cache"; it is never made the live cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * setStatus copies it into a local before calling it, so a reassignment to null between the
     * check and the call does no harm there.
     */
    public AudioCacheManager.StatusListener statusListener;
    public FileDeleteListener deleteListener;

    /**
     * getOrCreate takes no lock, so each caller either holds the lock or, like load, owns a map
     * that no other thread sees yet.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Creates the item when it is missing, then tells the status listener, even of an unchanged
     * status.
     */
    public void setStatus(String key, CacheItem.Status status) {
        // Only the write is locked. The listener is called after the lock is released, so other
        // threads' map calls are not held up while it runs.
        synchronized (this) {
            getOrCreate(key).status = status;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * NONE for an unknown key.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Unlike setStatus, this setter and the two below tell no listener.
     */
    public synchronized void setDownloaded(String key, boolean flag) {
        getOrCreate(key).downloaded = flag;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    public synchronized void setFileName(String key, String name) {
        getOrCreate(key).fileName = name;
    }

    /**
     * The item's file in the cache folder; empty when the item has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Example: fileName "x.mp3" gives "<cache folder>/audio/x.mp3". An item without a file
        // name gives "".
        return item != null && item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public String getDirectory() {
        // Not synchronized, since it reads no map state.
        return new File(NetworkUtils.getAppContext().getCacheDir(), "audio").getPath();
    }

    /**
     * The URL's own file name behind a hash of the whole URL, so each URL has a file of its own:
     * "http://host/a/b.mp3?x=1" gives "1a2b3c4d-b.mp3".
     */
    public String makeFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // "my song.mp3" becomes "my_song.mp3". %08x prints a negative hash as its eight-digit
        // two's-complement hex form.
        return String.format("%08x-%s", key.hashCode(), name != null ? name.replaceAll("[^\\w.-]", "_") : "audio");
    }

    /**
     * Never null: an unknown key gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes in the items of other. Where both maps hold a key, the item of other wins; a file of
     * this map's item that the winner does not use is deleted. Changed statuses are told.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        synchronized (other) {
            // Other's entries are copied under other's lock and the rest works from the copy, so
            // the two maps' locks are never held together. The copy shares the same CacheItem
            // objects, so afterwards both maps refer to them.
            merged = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : merged.entrySet()) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem old;
            final String oldPath;
            synchronized (this) {
                // The old path has to be read before put, while the key still maps to the old
                // item; after put, getPath would give the new item's file.
                oldPath = getPath(key);
                old = items.put(key, item);
            }
            // Example: old "a.mp3" against new "b.mp3" deletes a.mp3 if it exists; both named
            // "a.mp3" keep it, and an old item that is not downloaded never loses a file here.
            if (old != null && old.downloaded && old.fileName != null && !old.fileName.equals(item.fileName) && new File(oldPath).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean flagSuccess) {
                        // deleteListener is read when the deletion reports back, not when it
                        // starts.
                        if (deleteListener != null)
                            deleteListener.onFileDeleted(key, oldPath, flagSuccess);
                    }
                }).execute(oldPath);
            }
            // A key that is new here, or one whose status changed, is reported; an equal status on
            // an existing key is not.
            if ((old == null || old.status != item.status) && statusListener != null)
                statusListener.onStatusChanged(key, item.status);
        }
    }

    /**
     * Writes the map as JSON to the file of that name in the app's files folder. The file is
     * replaced whole, so a loader reading it at the same time never sees half of it.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        // The JSON is built under the lock and the file write happens after the lock is released.
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Record format: downloaded, fileName, status as the enum name, and progress. A
                // null fileName is left out by JSONObject.put, and load reads the missing key back
                // as null.
                json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded).put("fileName", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        }
        // The bytes go to "<filename>.part" first; the rename below puts them in place.
        try (OutputStream out = context.openFileOutput(filename + ".part", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!context.getFileStreamPath(filename + ".part").renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to write " + filename);
    }

    /**
     * Reads a map written by save; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read reports no more bytes.
            for (int count; (count = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, count);
        }
        // UTF-8, the same charset save writes with.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // A loaded map has no listeners; whoever registers it must set them.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A value that is not a JSON object throws JSONException.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.getOrCreate(key);
            item.downloaded = value.optBoolean("downloaded");
            item.fileName = value.optString("fileName", null);
            // A missing status becomes NONE, and an unknown name makes valueOf throw
            // IllegalArgumentException, which the loader and updater catch.
            item.status = CacheItem.Status.valueOf(value.optString("status", "NONE"));
            // Missing progress reads as 0, and a missing downloaded flag above reads as false.
            item.progress = value.optInt("progress");
        }
        return map;
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
