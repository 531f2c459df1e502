/*
 * Compares the external storage state with MEDIA_MOUNTED. A read-only mount reports a different
 * state and so returns false.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.os.Environment;

public final class StorageUtils
{
    private StorageUtils()
    {
    }

    /**
     * True while the external storage is mounted for reading and writing.
     */
    public static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
