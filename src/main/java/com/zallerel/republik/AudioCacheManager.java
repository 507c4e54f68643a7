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
         * url is the item's key.
         */
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
