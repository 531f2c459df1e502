package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import static com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AppHost.EXTRA;
import static com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AppHost.PKG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Job 2: downloads over HTTP from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final byte[] AUDIO = "ID3 not really audio, but bytes".getBytes();

    private HttpServer server;
    private String base;
    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();

            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);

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
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThere() throws Exception
    {
        String key = base + "a.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(PKG + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);

        host.service.onStartCommand(intent, 0, 1);
        host.settle();

        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.names());
        String path = host.service.getLocalPath(key);
        assertTrue(path.startsWith(host.service.getDirectory() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(path)));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(key).status);
        assertTrue(host.service.exists2(key));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        host.broadcasts.clear();
        assertTrue(host.service.download(key));
        host.settle();

        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.names());
        assertEquals(CacheItem.Status.READY, host.service.getItem(key).status);
    }

    @Test
    public void aMissingFileOrARefusedTypeIsAnError() throws Exception
    {
        for (String name : new String[] {"missing.mp3", "page.html"})
        {
            host.broadcasts.clear();
            host.service.download(base + name);
            host.settle();

            Intent error = host.broadcasts.get(host.broadcasts.size() - 1);
            assertEquals(PKG + "AudioCache.broadcast.ERROR", error.getAction());
            assertTrue(error.getStringExtra(EXTRA + "FILE"), error.getStringExtra(EXTRA + "FILE").contains(name.endsWith(".mp3") ? "404" : "text/html"));
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(base + name).status);
            assertFalse(host.service.exists2(base + name));
        }
    }

    @Test
    public void anEmptyKeyLeavesTheNextDownloadWhole() throws Exception
    {
        assertFalse(host.service.download(""));
        host.settle();

        host.service.download(base + "a.mp3");
        host.settle();

        assertTrue(host.service.exists2(base + "a.mp3"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
