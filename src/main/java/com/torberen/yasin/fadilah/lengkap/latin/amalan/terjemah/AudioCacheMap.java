/*
 * Holds per-URI cache items in an access-ordered LinkedHashMap. Every get or put through item(),
 * getItem, isDownloaded or getLocalPath moves that key to the most recently used end; contains
 * does not. Setters create a missing item on first use, which can push the map past capacity and
 * evict the eldest entry; that entry's file is then deleted on a FileDeleter task. The map's own
 * monitor guards items, while the volatile listeners are called outside that lock. write and read
 * turn the whole map into and out of its line format, and mergeFrom copies another map's items in.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by source URI, least recently used first. Past its capacity the least recently used
 * item is dropped, and its downloaded file deleted and reported to the delete listener.
 *
 * The saved form, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, is UTF-8
 * text with one item a line, least recently used first:
 * key TAB status TAB position TAB downloaded (0 or 1) TAB local path.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, removeEldestEntry drops every new entry right after it is put, so setters
     * on this shared instance leave it empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each listener is read once into a local before the null check, so a listener cleared by
     * another thread is never called through a stale null test.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;

        // The third argument, true, makes iteration follow access order with the least recently
        // used first. Eviction, write and mergeFrom all rely on that order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // LinkedHashMap calls this after each put. With capacity 3, the fourth distinct
                // key makes size 4 and drops the eldest, so at most one entry goes per put.
                if (size() <= capacity)
                    return false;

                evicted(eldest.getKey(), eldest.getValue());

                return true;
            }
        };
    }

    private void evicted(final String key, CacheItem item)
    {
        final String path = item.localPath;

        // Only a downloaded item with a non-empty path to an existing file gets a delete. Any
        // other evicted item is dropped with no listener call.
        if (!item.downloaded || path.length() <= 0 || !new File(path).exists())
            return;

        new FileDeleter(result ->
        {
            // The listener is read when the task finishes on the main thread, not at eviction
            // time.
            DeleteListener listener = deleteListener;

            if (listener != null)
                listener.onDeleted(key, path, result);
        }).execute(path);
    }

    /**
     * The item under key, added as a new ready item when there is none.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = CacheItem.empty();
            // This put can evict another key when the map is already full.
            items.put(key, item);
        }

        return item;
    }

    /**
     * Callers get copies, so changes to a returned item never reach the map outside its lock.
     */
    private static CacheItem copy(CacheItem item)
    {
        CacheItem result = CacheItem.empty();

        result.status = item.status;
        result.position = item.position;
        result.downloaded = item.downloaded;
        result.localPath = item.localPath;

        return result;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /**
     * A copy of the item under key, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);

        // Unlike the setters, a missing key is not added here.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);

        return item != null && item.downloaded;
    }

    public synchronized String getLocalPath(String key)
    {
        CacheItem item = items.get(key);

        // Returns an empty string rather than null for a missing key.
        return item != null ? item.localPath : "";
    }

    public String getFileName(String key)
    {
        String path = getLocalPath(key);

        // getName takes the last path segment, so ".../AudioCache/x_a.mp3" yields "x_a.mp3". An
        // empty path yields an empty name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public String getDirectory()
    {
        // Not synchronized, because it reads no map state, only the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that no other download has, ending in the last segment of the key.
     */
    public String newLocalPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();

        if (name == null || name.length() <= 0)
            name = "audio";

        // Every character other than an ASCII letter, digit, underscore, dot or hyphen becomes an
        // underscore, so "a b.mp3" becomes "<uuid>_a_b.mp3". The random prefix keeps two downloads
        // of the same name apart.
        name = UUID.randomUUID() + "_" + name.replaceAll("[^\\w.-]", "_");

        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        CacheItem.Status previous;

        // Only the read and swap are locked. The listener runs after the lock is released, so a
        // listener that calls back into this map or blocks does not hold it.
        synchronized (this)
        {
            CacheItem item = item(key);

            previous = item.status;
            item.status = status;
        }

        AudioCacheApi.StatusListener listener = statusListener;

        // Setting the same status twice notifies once. For example, ERROR then ERROR gives a
        // single call.
        if (listener != null && previous != status)
            listener.onStatusChanged(key, status);
    }

    public void setPositionAndStatus(String key, int position, CacheItem.Status status)
    {
        // These are two separately locked steps, so another thread can see the new position with
        // the old status in between.
        setPosition(key, position);
        setStatus(key, status);
    }

    public synchronized void setPosition(String key, int position)
    {
        item(key).position = position;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    public synchronized void setLocalPath(String key, String path)
    {
        item(key).localPath = path != null ? path : "";
    }

    /**
     * Puts the other map's items in, least recently used first. Where both hold a key, the other
     * map's item wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Copies are taken under other's lock and put in under this one, and the two locks are
        // never held together. Two maps merging into each other therefore cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();

        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), copy(entry.getValue()));
        }

        synchronized (this)
        {
            // putAll follows the other map's order, so its newest key ends newest here. With
            // capacity 2, mine {a,b} merged with {b,c} re-puts b, then adds c, making three items
            // and evicting a.
            items.putAll(copies);
        }
    }

    public synchronized void write(OutputStream stream) throws IOException
    {
        // The writer is flushed but not closed, so the stream stays open for the caller to close.
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();

            writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.position + "\t"
                    + (item.downloaded ? "1" : "0") + "\t" + item.localPath + "\n");
        }

        writer.flush();
    }

    /**
     * Reads what write wrote into a new map of the service's capacity, with no listeners.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException
    {
        // A file with more lines than the capacity keeps only its last lines. Each dropped item
        // still goes through evicted, which deletes its file if it is downloaded.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;

        while ((line = reader.readLine()) != null)
        {
            // The limit -1 keeps trailing empty fields, so a line with an empty local path still
            // splits into five.
            String[] fields = line.split("\t", -1);

            if (fields.length != 5)
                throw new IOException("Unreadable cache line: " + line);

            CacheItem item = CacheItem.empty();

            try
            {
                // valueOf and parseInt both throw IllegalArgumentException subclasses
                // (NumberFormatException is one). These are rethrown as IOException so callers
                // handle a single type.
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.position = Integer.parseInt(fields[2]);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Unreadable cache line: " + line, e);
            }

            // Any value other than "1" reads as not downloaded.
            item.downloaded = fields[3].equals("1");
            item.localPath = fields[4];

            // Putting items in file order rebuilds the saved least-recently-used order.
            cache.items.put(fields[0], item);
        }

        return cache;
    }
}
