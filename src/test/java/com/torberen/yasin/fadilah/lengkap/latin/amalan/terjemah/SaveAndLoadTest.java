/*
 * Tests that the audio cache is saved, switched to and loaded, merged from another file and saved
 * on stop. Each test gets a fresh AppHost, drives the service directly or by intent, calls settle
 * so queued work finishes, then checks the recorded broadcast names and the saved files in the
 * app's private storage. A saved file holds one tab-separated line per entry, and the tests
 * compare it whole.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import static com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AppHost.EXTRA;
import static com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Jobs 5, 6, 7 and 10: save, switch and load, merge, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveAndLoadTest
{
    /**
     * JUnit makes a new instance for every test method, so each test gets its own host and service
     * from these initializers.
     */
    private final AppHost host = new AppHost();
    private final AudioCacheService service = host.service;

    @After
    public void tearDown()
    {
        host.close();
    }

    private String read(String fileName) throws Exception
    {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(fileName).toPath()));
    }

    @Test
    public void saveWritesTheCacheUnlessNothingChanged() throws Exception
    {
        service.setPositionAndStatus("http://h/a.mp3", 5, CacheItem.Status.DOWNLOADED);
        host.send("SAVE_CACHE", "FILENAME", "save.cache");
        host.settle();

        // The STATUS_CHANGE comes from setPositionAndStatus; SAVED follows once the file is
        // written and carries the file name as an extra.
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED"), host.names());
        assertEquals("save.cache", host.broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("http://h/a.mp3\tDOWNLOADED\t5\t0\t\n", read("save.cache"));

        // The file is deleted and saved again with ONLY_IF_CHANGED; since nothing changed, no file
        // is written and the broadcast count stays at 2.
        assertTrue(host.app.getFileStreamPath("save.cache").delete());
        service.onStartCommand(new Intent(PKG + "AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        host.settle();

        assertFalse(host.app.getFileStreamPath("save.cache").exists());
        assertEquals(2, host.broadcasts.size());
    }

    @Test
    public void switchToLoadsTheSavedFileAndKeepsWhatWasAddedMeanwhile() throws Exception
    {
        service.setPinned("http://h/a.mp3", true);
        service.cache.setLocalPath("http://h/a.mp3", "/audio/a.mp3");
        service.saveCache("load.cache");
        host.settle();
        // Registers null under load.cache before the switch, so the values checked below come from
        // the file saved just above.
        AudioCacheService.register("load.cache", null);

        service.switchTo("load.cache", false);
        // Right after switchTo, before settle, the saved entry is not yet ready, so the load
        // finishes only during settle.
        assertFalse(service.isReady("http://h/a.mp3"));
        // This entry is added between the switch and the end of the load, and the check on
        // position 3 shows the load keeps it.
        service.setPosition("http://h/added.mp3", 3);
        host.settle();

        assertEquals("LOADED", host.names().get(host.names().size() - 1));
        CacheItem item = service.getItem("http://h/a.mp3");
        assertTrue(item.downloaded);
        assertEquals("/audio/a.mp3", item.localPath);
        assertEquals(3, service.getItem("http://h/added.mp3").position);
        assertSame(service.cache, AudioCacheService.getCache("load.cache"));
    }

    @Test
    public void aMissingOrUnreadableFileIsAnError() throws Exception
    {
        // A directory named folder.cache makes the save fail. The missing never.cache and the
        // malformed bad.cache fail too, giving the three ERROR broadcasts after the one
        // STATUS_CHANGE from setStatus.
        assertTrue(new File(host.app.getFileStreamPath("folder.cache"), "inside").mkdirs());
        service.setStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        service.saveCache("folder.cache");
        host.settle();
        Files.write(host.app.getFileStreamPath("bad.cache").toPath(), "not\ta cache\n".getBytes());

        for (String fileName : new String[] {"never.cache", "bad.cache"})
        {
            service.switchTo(fileName, false);
            host.settle();
        }

        assertEquals(Arrays.asList("STATUS_CHANGE", "ERROR", "ERROR", "ERROR"), host.names());
    }

    @Test
    public void aMergeTakesInTheCurrentEntriesAndDeletesItsFile() throws Exception
    {
        service.switchTo("current.cache", false);
        host.settle();
        service.setPosition("http://h/mine.mp3", 1);

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPosition("http://h/theirs.mp3", 2);
        AudioCacheSaver.save(host.app, "other.cache", other);

        // Starts the loader with MERGE_AND_DELETE. The other file's entries join the current
        // cache, current.cache stays the registered cache, and other.cache is deleted,
        // unregistered and reported as not found.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();

        assertEquals("LOADED", host.names().get(host.names().size() - 1));
        assertTrue(service.isReady("http://h/mine.mp3") && service.isReady("http://h/theirs.mp3"));
        assertSame(service.cache, AudioCacheService.getCache("current.cache"));
        assertNull(AudioCacheService.getCache("other.cache"));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "other.cache"));
    }

    @Test
    public void stopSavesUnsavedChangesAndListensNoMore() throws Exception
    {
        service.switchTo("stop.cache", false);
        host.settle();
        host.broadcasts.clear();
        service.setStatus("http://h/a.mp3", CacheItem.Status.QUEUED);

        // Destroying the service must write the unsaved QUEUED entry to stop.cache without sending
        // any broadcast beyond the status change from setStatus.
        host.controller.destroy();
        host.settle();

        assertEquals(Collections.singletonList("STATUS_CHANGE"), host.names());
        assertEquals("http://h/a.mp3\tQUEUED\t0\t0\t\n", read("stop.cache"));
    }
}
