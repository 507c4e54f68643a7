package com.zallerel.republik;

/**
 * The cache of downloaded tracks, as AudioCacheService offers it.
 */
public interface AudioCacheManager {
    /**
     * Told of every status an item of the cache is given.
     */
    interface StatusListener {
        /**
         * filename is the item's key, its URL.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
