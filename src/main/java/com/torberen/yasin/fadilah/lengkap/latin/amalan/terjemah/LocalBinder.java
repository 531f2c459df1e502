/*
 * A client bound in the same process casts the IBinder it receives and calls getService to reach
 * the service object directly, with no IPC.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.os.Binder;

/**
 * Hands a bound client the service itself, in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
