/*
 * Declares the calls a bound client makes on the audio cache. Each call is keyed by a source URI
 * string: starting and deleting downloads, reading an item's state, and setting its position,
 * status and pinning.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the clients that bind to it.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        /**
         * AudioCacheMap.setStatus calls this only when the status really changes, and only after
         * it has released its lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri);

    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean isReady(String key);

    boolean isDownloaded(String key);

    void setPositionAndStatus(String key, int position, CacheItem.Status status);

    void setPosition(String key, int position);

    void setStatus(String key, CacheItem.Status status);

    void setPinned(String key, boolean pinned);

    String getDirectory();

    String getLocalPath(String key);

    String getFileName(String key);
}
