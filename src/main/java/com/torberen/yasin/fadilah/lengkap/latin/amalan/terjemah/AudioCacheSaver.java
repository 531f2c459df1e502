/*
 * Writes one cache per intent on the IntentService worker thread. It looks up the map registered
 * under the intent's file name with AudioCacheService.getCache, writes it with save, and reports
 * SAVED, CANCELLED or ERROR by local broadcast. AudioCacheUpdater shares showForeground and save
 * and follows the same steps for a single item.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under extra.FILENAME to the app file of that name, off the main
 * thread. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.";
    private static final String BROADCAST = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the channel that
     * AudioCacheService creates, under an id that no other service of the app uses.
     */
    static void showForeground(Service service, int id)
    {
        // "audio_cache" is the channel id that the service test checks AudioCacheService creates.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false);

        // A service started with startForegroundService that does not call startForeground soon
        // enough is stopped by the system, which is why onCreate calls this first.
        service.startForeground(id, builder.build());
    }

    /**
     * Writes the cache to the app file of that name (getFileStreamPath), in AudioCacheMap's form.
     */
    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException
    {
        // The file is rewritten from its start. try-with-resources closes the stream even when
        // write throws.
        try (OutputStream stream = new FileOutputStream(context.getFileStreamPath(fileName)))
        {
            cache.write(stream);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Id 2 here and id 3 in AudioCacheUpdater keep the two foreground notifications apart.
        showForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "SAVED";

        // Null means no cache is registered under that name, so nothing is written.
        if (cache == null)
            action = "CANCELLED";
        else
        {
            try
            {
                save(this, fileName, cache);
            }
            catch (IOException | IllegalArgumentException e)
            {
                action = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
