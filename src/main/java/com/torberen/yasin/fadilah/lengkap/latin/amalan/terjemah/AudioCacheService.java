/*
 * Keeps one in-memory map of audio entries (AudioCacheMap) for the cache file named by
 * currentFile. It starts audio downloads through FileDownloader and saves or loads cache files
 * through the AudioCacheSaver and AudioCacheLoader services. Four inner receivers turn the results
 * of those services into changes to the map and into re-broadcasts over LocalBroadcastManager.
 * Several pieces of state are shared between the receivers and the public API: the savingFile,
 * loadingFile and queuedFile names, the modifiedTime/savedTime pair, the pendingDownloads set and
 * the activeDownloads counter. onCreate must run first, because it sets broadcastManager, the
 * notification channel, the status listener and every receiver.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to the cache field. Once onDestroy has cleared
 * that field, the getters return empty or false defaults.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Assigned in onCreate. Every broadcast helper and receiver sends through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the keys of downloads started by downloadFile or reported as DOWNLOADING. It is
     * created lazily and reset to null whenever it becomes empty, which is why every reader checks
     * for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Goes up by one for each showForeground call and down by one when a pending download
     * finishes, is cancelled or fails. At zero or below it is clamped to 0, changes are saved and
     * the foreground notification is removed. For example, two downloads give 2; the first
     * completion leaves 1 and the notification stays; the second gives 0 and stops it.
     */
    private int activeDownloads;

    /**
     * Name under which the cache field is registered and saved. It stays empty until switchTo
     * runs, and in that state saveIfChanged does nothing because startSave rejects empty names.
     */
    String currentFile = "";
    /**
     * Name of the save in progress, set to an empty string in onCreate. startSave refuses a second
     * save for the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;
    /**
     * Name of the load in progress, set to an empty string in onCreate. startLoad refuses to start
     * the same name twice, and CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are ignored unless
     * they match this name.
     */
    private String loadingFile;
    /**
     * A load that the saver receiver starts once the current save has ended, whether it was saved,
     * cancelled or failed. The receiver then empties this field.
     */
    private String queuedFile = "";

    /**
     * Compared by hasChanges. Status changes, loads and merges set modifiedTime, and a completed
     * save sets savedTime to saveStartTime, when that save was started.
     */
    private long modifiedTime;
    private long savedTime;
    /**
     * Because savedTime takes the start time of the save rather than its end, changes made while a
     * save is running stay unsaved. Example: a save starts at 1000, a status change sets
     * modifiedTime to 1005, and SAVED arrives at 1010. savedTime becomes 1000, 1005 > 1000, so
     * hasChanges is still true.
     */
    private long saveStartTime;

    /**
     * Static registry of caches by file name, created on the first register call.
     * ConcurrentHashMap accepts neither null keys nor null values, which is why register filters
     * out empty names and removes the entry when given a null cache.
     */
    private static Map<String, AudioCacheMap> caches;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * When not null, it receives every status change after statusListener has broadcast that
     * change.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Capacity used for every AudioCacheMap this service creates.
     */
    static int defaultCapacity()
    {
        return 1024;
    }

    /**
     * Every download bumps the counter, but all downloads share the single notification id. The
     * PROGRESS handler's notify calls use the same id, so they replace this notification in place.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads += 1;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null cache removes the entry instead of storing it, since
     * the map cannot hold null values.
     */
    public static void register(String fileName, AudioCacheMap cache)
    {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (cache != null)
            caches.put(fileName, cache);
        else
            caches.remove(fileName);
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
     * "notfound_" plus the name. An empty name, or a name never marked, gives false.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        boolean result = false;
        if (fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return result;
    }

    /**
     * The saver intent carries only the file name, so the cache is first put in the static
     * registry under that name. savingFile and saveStartTime are set before the service starts. A
     * null cache, an empty name, or a save already running for this name returns without doing
     * anything.
     */
    private void startSave(String fileName, AudioCacheMap cache)
    {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;

        if (fileName.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        register(fileName, cache);

        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME", fileName);

        savingFile = fileName;
        // The start time, not the finish time, is what the SAVED handler copies into savedTime.
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, before any register call, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || caches == null)
            return null;

        return caches.get(fileName);
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes the preference in the background and
     * reports no failure.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
            return;

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * True only when something changed after the last completed save started. For example,
     * modifiedTime 1005 and savedTime 1000 give true; equal values give false.
     */
    private boolean hasChanges()
    {
        return modifiedTime > savedTime;
    }

    /**
     * Saves the in-memory cache under currentFile. If currentFile is empty, or a save for that
     * name is already running, startSave drops the request.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
            startSave(currentFile, cache);
    }

    /**
     * Built once and reused, so callers only change the content text and progress. On API 26 and
     * later it posts to the "audio_cache" channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            Context context = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet keeps no duplicates, so a key added by both downloadFile and the DOWNLOADING
     * broadcast appears once.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Saves whatever cache is current under the given name, even when that name differs from
     * currentFile.
     */
    final void saveCache(String fileName)
    {
        startSave(fileName, cache);
    }

    /**
     * Each branch acts only when the broadcast names savingFile. It clears savingFile and then
     * starts any queued load. Only SAVED advances savedTime, so after a cancelled or failed save
     * hasChanges stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile))
                {
                    savedTime = saveStartTime;

                    Intent broadcast = new Intent();

                    broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME", fileName);

                    broadcastManager.sendBroadcast(broadcast);

                    // Cleared before the queued load starts, so that startSave accepts this name
                    // again right away.
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        // startLoad already empties queuedFile when the names match. Clearing it
                        // again below also covers the case where startLoad returned early because
                        // that name was already loading.
                        startLoad(queuedFile);

                        queuedFile = "";
                    }
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoad(queuedFile);

                        queuedFile = "";
                    }
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastError();

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoad(queuedFile);

                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes, chosen by MERGE_AND_DELETE. In merge mode, the cache loaded from
     * another file takes in the current entries, becomes the cache for currentFile, and its own
     * file is deleted and unregistered. In normal mode, the load applies only when it is for
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");

                // A broadcast without a name cannot be matched to any cache and is dropped.
                if (fileName == null || fileName.length() <= 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete)
                {
                    // Merging currentFile into itself is refused. Without this check, the steps
                    // below would delete the current file and remove the registry entry that was
                    // just set for it.
                    if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFile))
                        return;

                    // The loaded cache is looked up by name in the static registry. If nothing is
                    // registered, the broadcast is ignored.
                    AudioCacheMap cache = getCache(fileName);

                    if (cache == null)
                        return;

                    if (cache != null)
                    {
                        cache.deleteListener = deleteListener;
                        cache.statusListener = statusListener;

                        // Entries flow from the in-memory cache into the loaded one. When both are
                        // the same object, the merge is skipped.
                        if (cache != AudioCacheService.this.cache)
                        {
                            if (AudioCacheService.this.cache != null)
                                cache.mergeFrom(AudioCacheService.this.cache);
                        }

                        AudioCacheService.this.cache = cache;

                        // After this, the merged cache is registered under currentFile. The
                        // removal below then drops only the entry under the merged file's own
                        // name.
                        register(currentFile, AudioCacheService.this.cache);
                    }

                    // The merged cache file is no longer needed
                    File file = getFileStreamPath(fileName);

                    String path = file.getAbsolutePath();

                    // The FileDeleter callback ignores the result, so a failed delete is not
                    // reported.
                    if (file.exists())
                        new FileDeleter(result ->
                        {

                        }).execute(path);

                    // Marks the merged file as not found, so isNotFound returns true for it
                    // afterwards.
                    markNotFound(AudioCacheService.this, fileName);

                    if (fileName != null && fileName.length() > 0 && caches != null)
                        caches.remove(fileName);

                    // Marks the merged result as unsaved, so the next saveIfChanged writes it
                    // under currentFile.
                    modifiedTime = System.currentTimeMillis();

                    broadcastLoaded(fileName);
                }
                else
                {
                    // A LOADED broadcast for any name other than currentFile changes nothing in
                    // this branch.
                    if (fileName.equals(currentFile))
                    {
                        // At this point the loaded cache is registered, so switchTo finds it. With
                        // merge set, entries held in memory before the load are merged into it.
                        switchTo(fileName, true);

                        if (fileName.equals(queuedFile))
                            queuedFile = "";

                        // The entries merged into the loaded cache have not been written yet, so
                        // they count as a change.
                        modifiedTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        // Cleared last, so that a new startLoad for this name is accepted after
                        // the broadcast has gone out.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");

                // Only a cancel for the load in progress is reported and cleared.
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.MERGE_AND_DELETE", false);

                // In merge mode, a missing file is only recorded with markNotFound, which ignores
                // a null name. A missing file for a normal load is reported as a generic error.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (fileName != null && fileName.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }

            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.MERGE_AND_DELETE", false);

                // Errors during merge loads are ignored. Only an error for the tracked normal load
                // is broadcast and cleared.
                if (!mergeAndDelete)
                {
                    if (fileName != null && fileName.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the SAVED, CANCELLED and ERROR results that carry a KEY. For a pending key, each
     * drops the key from the set and lowers activeDownloads. When the counter reaches zero,
     * unsaved changes are saved and the foreground notification is removed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUTOPLAY", false);

                    // The autoplay PendingIntent is sent before any bookkeeping. A
                    // CanceledException is swallowed, so a dead intent does not stop the rest of
                    // the handler.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way, but only pending keys affect the counter
                    // and the foreground state.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            // An empty set goes back to null. isPending and addPending both handle
                            // null.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads = activeDownloads - 1;
                        // The counter is clamped at zero. For example, 1 becomes 0, so changes are
                        // saved and stopForeground(true) also removes the notification; a stray
                        // extra event turns 0 into -1, which is reset to 0.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcast counts as current when its AUDIO_CACHE_FILENAME equals currentFile;
     * downloadFile stamps that name when it starts a download. Each handler changes the cache
     * field only when the broadcast is current or the key is already in the cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUDIO_CACHE_FILENAME");

            // This is false for a download started under a different cache name, for example
            // before switchTo changed currentFile.
            boolean current = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

            if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    // If a broadcast from another cache name has a key the current cache already
                    // holds, it still updates that entry.
                    if (current || cache.contains(key))
                    {
                        String path = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH");

                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Registering the key here means the later DOWNLOADED, CANCELLED or ERROR
                        // broadcasts for it are treated as pending.
                        addPending(key);

                        Intent broadcast = new Intent();

                        broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI", key);
                        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (current  || cache.contains(key))
                    {
                        String path = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH");

                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Worked out before the key is removed below; after the removal, isPending
                        // would always return false.
                        boolean remove = current || isPending(key);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast for every matching completion, whether or not
                        // the key was pending.
                        broadcastDownloaded(key, path);

                        if (remove)
                        {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!current)
                    {
                        // Read again because the path read earlier only exists inside the block
                        // above.
                        String path = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH");

                        // All four values must be non-empty; otherwise nothing is forwarded and
                        // the download is not recorded for the other cache.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                key != null && !key.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updaterService = new Intent("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // The original extras are copied first, so the explicit puts that
                            // follow override any keys with the same name.
                            updaterService.putExtras(intent.getExtras());

                            updaterService.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterService.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.KEY", key);
                            updaterService.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.PATH", path);

                            // updaterReceiver listens for the SAVED, CANCELLED and ERROR actions
                            // with the AudioCacheUpdater prefix.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (current  || cache.contains(key))
                    {
                        // Both byte counts default to 0 when the downloader leaves them out.
                        long value = intent.getLongExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH");

                        if (path == null)
                            path = "";

                        // Keeps only the file name for the notification text. "/a/b/c.mp3" becomes
                        // "c.mp3"; a backslash is tried if there is no slash; a path with neither
                        // separator stays as it is.
                        int index = path.lastIndexOf('/');
                        if (index < 0)
                            index = path.lastIndexOf('\\');

                        if (index >= 0)
                            path = path.substring(index + 1);

                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)length, (int)value, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated rather than a second one added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (current  || cache.contains(key))
                    {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);

                        // Unlike DOWNLOADED, the key leaves the pending set only when the download
                        // is current or was pending.
                        boolean remove = current || isPending(key);

                        if (remove)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (current || cache.contains(key))
                    {
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.ERROR_MESSAGE");

                        // A non-empty ERROR_MESSAGE is passed on as the FILE extra of the ERROR
                        // broadcast. Without one, the generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILE", message);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                            broadcastError();

                        boolean remove = current || isPending(key);

                        if (remove)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every AudioCacheMap this service creates or adopts. A successful delete becomes
     * a DELETED broadcast; a failed one becomes an ERROR carrying a localized message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
            {
                String message = getString(R.string.unable_to_delete_file, path);

                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Java initializes fields in the order they are declared, so deleteListener above is already
     * set here. statusListener is declared below and is still null, which is why onCreate attaches
     * it later.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Each status change sets modifiedTime, which makes hasChanges true. It then broadcasts the
     * status name with the key under FILE, and finally forwards the change to listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            modifiedTime = System.currentTimeMillis();

            Intent broadcast = new Intent();

            broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.STATUS_CHANGE");

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.STATUS", status.name());
            broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILE", key);

            broadcastManager.sendBroadcast(broadcast);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    final void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An empty FILE extra marks an error that carries no file or message.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The key goes under FILE and the text under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String message)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILE", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI", key);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by downloadFile when a download is skipped because the file is already on disk.
     */
    private void broadcastAlreadyCached(String key, String path)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI", key);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI", key);
        broadcast.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Makes fileName the current cache. If nothing is registered under that name, an empty cache
     * is created, registered and loaded in the background. The LOADED broadcast later calls back
     * here and finds the registered cache. If a cache is found and merge is set, the previous
     * in-memory entries are merged into it. Both listeners are reattached either way.
     */
    final void switchTo(String fileName, boolean merge)
    {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null)
        {
            this.cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            this.cache.statusListener = statusListener;

            register(fileName, this.cache);

            startLoad(fileName);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            if (merge && this.cache != null)
                if (cache != this.cache)
                    cache.mergeFrom(this.cache);

            this.cache = cache;
        }

        // Set on both paths. The LOADED handler acts only when the loaded name equals currentFile,
        // so this must hold the new name before that broadcast arrives.
        currentFile = fileName;
    }

    /**
     * Null, empty or already-loading names are ignored. Only one name is tracked, so starting a
     * different name replaces loadingFile; CANCELLED, FILE_NOT_FOUND and ERROR for the earlier
     * name are then ignored.
     */
    final void startLoad(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME", fileName);

        // Set before the service starts, so that a broadcast arriving immediately still matches.
        loadingFile = fileName;

        startService(intent);

        if (fileName.equals(queuedFile)) queuedFile = "";
    }

    /**
     * Safe to call with a null key or before any download has been added.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low-importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally provides a cache already; a null or EMPTY one is
        // replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);

        // Attached here because the status listener did not exist yet when the field initializer
        // created the cache.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);

            // Reset to an empty string so the equals checks in the receivers compare against a
            // non-null value.
            savingFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);

            loadingFile = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // All receivers are unregistered before the final save. That save's SAVED broadcast
        // therefore never reaches this instance, and savedTime is not updated.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Saves only when changes exist and currentFile is not empty.
        saveIfChanged();

        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here on, the AudioCacheApi methods return their defaults. Because caches is static,
        // any cache registered there outlives this instance.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string. Every branch returns START_NOT_STICKY, so Android does
        // not recreate the service after killing it unless new start intents arrive. START and
        // SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();

        if (action.equals("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.action.START"))
        {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");

            // With no name given, the save falls back to currentFile. If both are empty, startSave
            // rejects the request.
            if (fileName == null || fileName.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;

            boolean shouldSave = true;

            boolean onlyIfChanged = intent.getBooleanExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.ONLY_IF_CHANGED", false);

            // When ONLY_IF_CHANGED is set, the save happens only if hasChanges is true; otherwise
            // the service saves unconditionally.
            if (onlyIfChanged)
                shouldSave = hasChanges();

            if (shouldSave)
                saveCache(fileName);

            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FILENAME");

            if (fileName == null || fileName.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;

            // Calls startLoad, not switchTo, so currentFile stays the same. The resulting LOADED
            // broadcast is applied only if this name is already current.
            startLoad(fileName);

            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.action.SET_ITEM"))
        {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUTOPLAY_INTENT");

            downloadFile(key, overwrite, autoplay, autoplayIntent);

            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI");

            deleteCachedFile(key);

            return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // All clients have unbound with unbindService()
        return true;
    }



    /**
     * Downloads the key without overwriting, without autoplay and without a PendingIntent.
     */
    @Override
    public final boolean download(String fromUri)
    {
        return downloadFile(fromUri, false, false, null);
    }

    @Override
    public final boolean downloadFile(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key already pending returns true without sending a second request, so repeated
        // requests collapse into one.
        if (isPending(key))
            return true;

        if (cache == null || key == null || key.length() <= 0)
            return false;

        if (!overwrite)
        {
            // A key marked downloaded whose file still exists is reported as READY and
            // ALREADY_IN_CACHE, and no download starts. If the flag is set but the file is gone,
            // the code falls through and downloads again.
            if (cache.isDownloaded(key))
            {
                String path = cache.getLocalPath(key);

                File file = new File(path);
                if (file.exists())
                {
                    cache.setStatus(key, CacheItem.Status.READY);

                    broadcastAlreadyCached(key, path);

                    return true;
                }
            }
        }

        if (!StorageUtils.isWritable())
            return false;

        Notification notification = getNotificationBuilder().setContentText("").build();

        // Raises activeDownloads and enters the foreground before the downloader starts. Every
        // path from here returns true, so each counted download is expected to end in a
        // completion, cancel or error broadcast.
        showForeground(notification);

        cache.setStatus(key, CacheItem.Status.QUEUED);

        File directory = new File(cache.getDirectory());

        directory.mkdirs();

        // A fresh local path is generated and stored before the intent is built, so TO_PATH and
        // the cache entry always agree.
        String path = cache.newLocalPath(key);

        cache.setLocalPath(key, path);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.FROM_URI", key);
        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TO_PATH", cache.getLocalPath(key));
        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUTOPLAY", autoplay);

        // The receivers compare this name with currentFile to tell whether the result belongs to
        // the cache that is current when it arrives.
        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.AUTOPLAY_INTENT", autoplayIntent);

        // The downloader is always asked with OVERWRITE false. The overwrite argument only decides
        // whether the already-cached check above is skipped.
        intent.putExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.OVERWRITE", false);

        ArrayList<String> mimes = new ArrayList<>();

        mimes.add("text/html");

        // text/html is passed to the downloader as an unacceptable MIME type.
        intent.putStringArrayListExtra("com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.UNACCEPTABLE_MIME_TYPES", mimes);

        startService(intent);

        // Added after the request is sent. If DOWNLOADING arrives first, ArraySet keeps the key
        // only once.
        addPending(key);

        return true;
    }

    /**
     * Returns false when there is no cache, the key is empty, storage is not writable, or the key
     * is not marked downloaded. An empty local path returns true and changes nothing.
     */
    @Override
    public final boolean deleteCachedFile(final String key)
    {
        if (cache == null || key == null || key.length() <= 0)
            return false;

        if (!StorageUtils.isWritable())
            return false;

        if (!cache.isDownloaded(key))
            return false;

        final String path = cache.getLocalPath(key);

        if (path == null || path.length() <= 0)
            return true;

        File file = new File(path);
        // An existing file is deleted by FileDeleter. The downloaded flag is cleared and DELETED
        // is sent only if the delete succeeds; on failure an error message with the path is sent
        // instead.
        if (file.exists())
            new FileDeleter(result ->
            {
                if (result)
                {
                    cache.setDownloaded(key, false);

                    cache.setStatus(key, CacheItem.Status.READY);

                    broadcastDeleted(key, path);
                }
                else
                {
                    String message = getString(R.string.unable_to_delete_file, path);

                    broadcastErrorMessage(key, message);
                }
            }).execute(path);
        else
        {
            // When the file is already missing, the entry is reset with no broadcast apart from
            // whatever setStatus triggers.
            cache.setDownloaded(key, false);

            cache.setStatus(key, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the cache.
     */
    @Override
    public final CacheItem getItem(String key)
    {
        if (cache != null)
            return cache.getItem(key);

        return CacheItem.empty();
    }

    @Override
    public final boolean isReady(String key)
    {
        // Ready here means only that the key is in the current cache; whether its file is
        // downloaded is not checked.
        return cache != null && cache.contains(key);
    }

    @Override
    public final boolean isDownloaded(String key)
    {
        return cache != null && cache.isDownloaded(key);
    }

    @Override
    public final void setPositionAndStatus(String key, int position, CacheItem.Status status)
    {
        if (cache != null)
            cache.setPositionAndStatus(key, position, status);
    }

    @Override
    public final void setPosition(String key, int position)
    {
        if (cache != null)
            cache.setPosition(key, position);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final void setPinned(String key, boolean pinned)
    {
        // Pinning is stored as the downloaded flag of the entry.
        if (cache != null)
            cache.setDownloaded(key, pinned);
    }

    @Override
    public final String getDirectory()
    {
        // Returns an empty string after onDestroy. downloadFile builds its target directory from
        // the value of this getter.
        if (cache != null)
            return cache.getDirectory();

        return "";
    }

    @Override
    public final String getLocalPath(String key)
    {
        if (cache != null)
            return cache.getLocalPath(key);

        return "";
    }

    @Override
    public final String getFileName(String key)
    {
        if (cache != null)
            return cache.getFileName(key);

        return "";
    }
}
