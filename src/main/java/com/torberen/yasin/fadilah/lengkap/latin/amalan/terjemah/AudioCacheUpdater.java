/*
 * Handles one SET_DOWNLOADED request per intent on the IntentService worker thread. It takes the
 * cache named by AUDIO_CACHE_FILENAME from AudioCacheService.getCache, or loads the saved file
 * when none is registered. It then marks KEY as downloaded at PATH with status DOWNLOADED and
 * writes the whole map back with AudioCacheSaver.save. The broadcast that follows echoes the
 * request's extras.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that ended after a switch in the cache of the file it was tagged with: the
 * registered cache of that name, else the one read from its saved file. Writes that file, off the
 * main thread. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.";
    private static final String BROADCAST = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        AudioCacheSaver.showForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An intent with any other action is dropped with no broadcast at all.
        if (intent == null || !"com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "SAVED";

        try
        {
            // A map loaded here is only updated and saved; it is not registered with the service.
            if (cache == null && AudioCacheLoader.isSaved(this, fileName))
                cache = AudioCacheLoader.load(this, fileName);

            if (cache == null)
                action = "CANCELLED";
            else
            {
                // The flag and path are set before the status, so a status listener on a
                // registered map already sees the finished item.
                cache.setDownloaded(key, true);
                cache.setLocalPath(key, path);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                AudioCacheSaver.save(this, fileName, cache);
            }
        }
        catch (IOException e)
        {
            action = "ERROR";
        }

        // The request's extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        Intent broadcast = new Intent(BROADCAST + action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
