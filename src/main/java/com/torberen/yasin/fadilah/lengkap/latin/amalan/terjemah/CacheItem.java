/*
 * Mutable record of one item's state. AudioCacheMap reads and writes these public fields under its
 * own lock and hands out copies.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

/**
 * One cached audio file: its status, the playback position, whether it is downloaded, and where.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;
    public int position;
    public boolean downloaded;
    /**
     * An empty string, not null, means the item has no local file.
     */
    public String localPath = "";

    /**
     * A new item that stands for "no item": ready, at position 0, not downloaded and with no path.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
