/*
 * Test fixture that plays the Android system's part around AudioCacheService under Robolectric.
 * The constructor mounts storage, registers a recorder for each action in BROADCASTS, and creates
 * the service. send calls onStartCommand directly, and settle keeps draining the main looper,
 * started services and the AsyncTask queue. Robolectric only records started services, so run
 * builds each one from its intent and drives its IntentService looper by hand. Every test must
 * call close.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/**
 * The host's part, for the runner and the tests: external storage mounted, AudioCacheService
 * created, each service that the app starts run until it is done, background work and the main
 * looper run until quiet, and the local AudioCache broadcasts recorded as they arrive.
 */
final class AppHost
{
    static final String PKG = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.";
    static final String EXTRA = PKG + "extra.";
    static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
            "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;

    private final BroadcastReceiver recorder;

    AppHost(Consumer<Intent> onBroadcast)
    {
        // Set before the service is created, so StorageUtils.isWritable returns true from then on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        recorder = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
                onBroadcast.accept(intent);
            }
        };

        IntentFilter filter = new IntentFilter();

        for (String name : BROADCASTS)
            filter.addAction(PKG + "AudioCache.broadcast." + name);

        // Required because every sender adds CATEGORY_DEFAULT, and a filter must list each
        // category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    AppHost()
    {
        this(intent -> { });
    }

    /**
     * Sends the service an AudioCache.action with one string extra (none where name is null).
     */
    void send(String action, String name, String value)
    {
        Intent intent = new Intent(PKG + "AudioCache.action." + action);

        if (name != null)
            intent.putExtra(EXTRA + name, value);

        // Start id 1 bypasses startService, so onStartCommand has already run when send returns;
        // any work it posts still needs settle.
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Runs started services, background tasks and the main looper until nothing is left to do.
     */
    void settle() throws Exception
    {
        while (true)
        {
            // Idling first lets posted work and broadcasts start their services before the
            // started-service queue is read.
            shadowOf(Looper.getMainLooper()).idle();

            // getNextStartedService removes the intent from the queue, so each one runs once.
            Intent next = shadowOf(app).getNextStartedService();

            if (next != null)
            {
                run(next);
                continue;
            }

            // AsyncTask runs its tasks one after another: this one ends after those queued before it.
            FutureTask<Void> barrier = new FutureTask<>(() -> null);

            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            // get blocks until the barrier itself has run, so every FileDeleter queued earlier has
            // finished doInBackground. The idle that follows then delivers their onPostExecute.
            barrier.get();

            shadowOf(Looper.getMainLooper()).idle();

            // peek leaves the intent queued, so the next pass of the loop runs it.
            if (shadowOf(app).peekNextStartedService() == null)
                return;
        }
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) throws Exception
    {
        // The intent must name an explicit component; an implicit one makes getComponent return
        // null and this line throw.
        Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create().startCommand(0, 1);

        // An IntentService queues the intent on the looper held in its mServiceLooper field, and
        // idling that looper runs onHandleIntent.
        if (started.get() instanceof IntentService)
            shadowOf((Looper)ReflectionHelpers.getField(started.get(), "mServiceLooper")).idle();

        // destroy calls onDestroy, which for FileDownloader also sets cancelled.
        started.destroy();
    }

    /**
     * Stops the service and the recording; the broadcast manager outlives a test.
     */
    void close()
    {
        if (service.cache != null)
            controller.destroy();

        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * The suffixes of the recorded broadcasts' actions, in order.
     */
    List<String> names()
    {
        List<String> names = new ArrayList<>();

        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));

        return names;
    }
}
