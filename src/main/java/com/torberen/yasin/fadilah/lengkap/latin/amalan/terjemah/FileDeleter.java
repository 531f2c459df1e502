/*
 * Runs File.delete on the AsyncTask executor for the first path only, then passes the boolean to
 * the listener in onPostExecute. AudioCacheMap uses it to remove the files of evicted items.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the result to its listener on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onResult(boolean result);
    }

    private final Listener listener;

    public FileDeleter(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Returns false when the file is missing or is a non-empty folder, since delete does not
        // recurse.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        listener.onResult(result);
    }
}
