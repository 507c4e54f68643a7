/*
 * A plain record of one track's cache state, held as public fields that callers read and write
 * directly.
 */
package com.zallerel.republik;

/**
 * The cache record of one track, kept by AudioCacheMap under the track's URL.
 */
public class CacheItem {
    /**
     * Sent by name in status broadcasts and saved by name, so receivers rebuild it with valueOf.
     */
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * True while the track's file is in the cache folder under fileName.
     */
    public boolean downloaded;
    /**
     * The bare name of the track's file in the cache folder, or null before one is chosen.
     */
    public String fileName;
    /**
     * Stays NONE until a caller sets it, so a record from empty() or the constructor always starts
     * there.
     */
    public Status status = Status.NONE;
    /**
     * Set through AudioCacheService.updateItemProgress; the screens reset a track's playback
     * position here.
     */
    public int progress;

    /**
     * A new record that matches no track; returned instead of null.
     */
    public static CacheItem empty() {
        // Every call makes a fresh record, so changing one leaves other empty() results untouched.
        return new CacheItem();
    }
}
