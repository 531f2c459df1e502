/*
 * Tests the audio cache service's downloads against a local HTTP server started for each test,
 * which answers every path with a fixed body and content type chosen by the path's ending. Each
 * test starts work through the service held by AppHost, calls settle so queued work finishes, then
 * checks the broadcast names the host recorded, the item's status, the written file and that the
 * service left the foreground. The server and host are made fresh in setUp and closed in tearDown,
 * so no state passes from one test to the next.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import static com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AppHost.EXTRA;
import static com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AppHost.PKG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 2 and 8: downloads over HTTP from a server on this machine, and one that ends after a switch.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * The body served for any path ending in .mp3; the first test compares the downloaded file
     * with it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes".getBytes();

    private HttpServer server;
    private String base;
    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; base reads back the port actually bound, so
        // parallel runs cannot clash on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();

            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The status is chosen apart from the body, so /missing.mp3 answers 404 while still
            // sending audio bytes and an audio/mpeg type; that error can only come from the status
            // code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);

            // Closing the response body ends the exchange; without it the client would wait for
            // more bytes.
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.close();
        // A delay of 0 stops the server at once rather than waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThere() throws Exception
    {
        String key = base + "a.mp3";
        // This pending intent broadcasts the action "play", which the test later finds among the
        // app's broadcasts to show that autoplay fired after the download.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(PKG + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);

        host.service.onStartCommand(intent, 0, 1);
        host.settle();

        // The expected order is two status changes, DOWNLOADING, one more status change, then
        // DOWNLOADED; any extra or reordered broadcast fails the test.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.names());
        String path = host.service.getLocalPath(key);
        assertTrue(path.startsWith(host.service.getDirectory() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(path)));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(key).status);
        assertTrue(host.service.isDownloaded(key));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // Clearing the broadcasts here means the next check sees only what the second request for
        // the same key sends.
        host.broadcasts.clear();
        // A second request for a key already on disk still returns true, but sends
        // ALREADY_IN_CACHE and marks the item READY instead of DOWNLOADED.
        assertTrue(host.service.download(key));
        host.settle();

        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.names());
        assertEquals(CacheItem.Status.READY, host.service.getItem(key).status);
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aMissingFileOrARefusedTypeIsAnError() throws Exception
    {
        // "missing.mp3" gets a 404 from the server, while "page.html" gets a 200 with a text/html
        // type; each must end as an ERROR broadcast whose FILE extra names that cause.
        for (String name : new String[] {"missing.mp3", "page.html"})
        {
            host.broadcasts.clear();
            host.service.download(base + name);
            host.settle();

            Intent error = host.broadcasts.get(host.broadcasts.size() - 1);
            assertEquals(PKG + "AudioCache.broadcast.ERROR", error.getAction());
            assertTrue(error.getStringExtra(EXTRA + "FILE"), error.getStringExtra(EXTRA + "FILE").contains(name.endsWith(".mp3") ? "404" : "text/html"));
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(base + name).status);
            assertFalse(host.service.isDownloaded(base + name));
        }
    }

    @Test
    public void anEmptyKeyOrUnwritableStorageLeavesTheNextDownloadWhole() throws Exception
    {
        // An empty key and a download asked for while storage is unmounted are both refused with
        // false before any work is queued.
        assertFalse(host.service.download(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(host.service.download(base + "b.mp3"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.settle();

        // A normal download after the two refusals must still complete and leave the foreground,
        // so the refused calls left nothing half started.
        host.service.download(base + "a.mp3");
        host.settle();

        assertTrue(host.service.isDownloaded(base + "a.mp3"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception
    {
        String key = base + "a.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        host.service.switchTo("a8.cache", false);
        host.settle();
        host.service.downloadFile(key, false, true, autoplay);
        // The local path is read while a8.cache is still current, so the saved line can be
        // compared with it after the switch.
        String path = host.service.getLocalPath(key);
        // Switching before settle makes the download finish only after b8.cache is current; its
        // result must still go into a8.cache and not into the new cache.
        host.service.switchTo("b8.cache", false);
        host.broadcasts.clear();
        host.settle();

        assertFalse(host.service.isReady(key));
        assertEquals(1, Collections.frequency(host.names(), "DOWNLOADED"));
        // a8.cache must hold exactly one tab-separated line for the key, with its DOWNLOADED
        // status and the local path read above.
        assertEquals(key + "\tDOWNLOADED\t0\t1\t" + path + "\n",
                new String(Files.readAllBytes(host.app.getFileStreamPath("a8.cache").toPath())));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void anUpdaterWithNoCacheOrNoFileToWriteEndsTheDownloadUnrecorded() throws Exception
    {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PKG + "AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction(PKG + "AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the text after the last dot, so an action ending in
                // ".broadcast.ERROR" is recorded as "ERROR".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // Makes folder8.cache a directory with an entry inside, so no cache file can be written at
        // that path.
        assertTrue(new File(host.app.getFileStreamPath("folder8.cache"), "inside").mkdirs());

        for (String fileName : new String[] {"gone8.cache", "folder8.cache"})
        {
            host.service.switchTo(fileName, false);
            host.settle();
            // Registers null under gone8.cache before each download; the first pass, which
            // switched to gone8.cache, is expected to end CANCELLED, and the second, whose file is
            // the directory above, ERROR.
            AudioCacheService.register("gone8.cache", null);
            host.service.download(base + fileName + ".mp3");
            host.service.switchTo("other8.cache", false);
            host.broadcasts.clear();
            host.settle();

            assertFalse(host.names().contains("DOWNLOADED"));
            assertFalse(host.service.isPending(base + fileName + ".mp3"));
            assertTrue(shadowOf(host.service).isForegroundStopped());
        }

        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // One updater broadcast per pass, in pass order: CANCELLED for gone8.cache, then ERROR for
        // folder8.cache.
        assertEquals(Arrays.asList("CANCELLED", "ERROR"), results);
    }
}
