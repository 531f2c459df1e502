/*
 * Handles one intent at a time on the IntentService worker thread. isSaved checks the named saved
 * file, load parses it into an AudioCacheMap, and AudioCacheService.register receives the result.
 * The outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 * AudioCacheUpdater reuses isSaved and load when no cache of a name is registered.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file named by extra.FILENAME into a cache and registers it under that name, off
 * the main thread. Each broadcast carries extra.FILENAME and the extra.MERGE_AND_DELETE it was
 * given.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.";
    private static final String BROADCAST = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * True when there is a saved app file of that name that isNotFound does not flag.
     */
    static boolean isSaved(Context context, String fileName)
    {
        // A null or empty name fails before getFileStreamPath is reached. isFile also rejects a
        // folder of that name.
        return fileName != null && fileName.length() > 0 && !AudioCacheService.isNotFound(context, fileName)
                && context.getFileStreamPath(fileName).isFile();
    }

    /**
     * Reads the app file of that name, in AudioCacheMap's form.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        try (InputStream stream = new FileInputStream(context.getFileStreamPath(fileName)))
        {
            return AudioCacheMap.read(stream);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // Nothing here acts on this flag; it is only echoed back in the broadcast.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        String action = "LOADED";

        if (!isSaved(this, fileName))
            action = "FILE_NOT_FOUND";
        else
        {
            try
            {
                // A malformed line makes AudioCacheMap.read throw IOException, so nothing is
                // registered and ERROR is sent.
                AudioCacheService.register(fileName, load(this, fileName));
            }
            catch (IOException e)
            {
                action = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + action);

        // The receiving filter has to list CATEGORY_DEFAULT, because a filter must contain every
        // category the intent carries.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", mergeAndDelete);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
