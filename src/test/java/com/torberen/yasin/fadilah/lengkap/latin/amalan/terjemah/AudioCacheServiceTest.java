/*
 * Robolectric tests that drive AudioCacheService through a fresh AppHost per test, closed in
 * tearDown. Each test builds state through the service's cache and setters and acts by intent or
 * through the bound API. It then calls settle so that started services and background deletes
 * finish. Finally it checks files on disk, item state and the ordered broadcast names.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import static com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AppHost.EXTRA;
import static com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Jobs 1, 3, 4 and 9: start and bind, delete, item state, eviction; and the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final AppHost host = new AppHost();
    private final AudioCacheService service = host.service;

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * A downloaded item whose local path is a new file, or a folder holding a file that no plain
     * delete removes.
     */
    private File downloaded(String key, boolean deletable) throws Exception
    {
        // The name comes from the key's hash, so each key maps to a fixed file under the service's
        // directory.
        File file = new File(service.getDirectory(), "file" + key.hashCode());

        if (deletable)
            assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        else
            assertTrue(new File(file, "inside").mkdirs());

        service.cache.setLocalPath(key, file.getPath());
        // isDownloaded is asserted true after this helper, so the tests rely on setPinned(key,
        // true) to mark the item downloaded.
        service.setPinned(key, true);

        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startMakesTheChannelRegistersTheReceiversAndBinds() throws Exception
    {
        host.send("START", null, null);

        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertSame(service, ((LocalBinder<AudioCacheService>)service.onBind(new Intent())).getService());

        // Sends a DOWNLOADING broadcast in FileDownloader's form. The recorded STATUS_CHANGE and
        // DOWNLOADING show that START registered the service's receiver for it.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(PKG + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "http://h/a.mp3").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        host.settle();

        assertEquals(Arrays.asList("STATUS_CHANGE", "DOWNLOADING"), host.names());
    }

    @Test
    public void deleteRemovesTheFileAndReportsIt() throws Exception
    {
        File file = downloaded("http://h/a.mp3", true);

        host.send("DELETE", "FROM_URI", "http://h/a.mp3");
        host.settle();

        assertFalse(file.exists());
        // After a delete the item stays in the cache but is READY and not downloaded.
        assertFalse(service.isDownloaded("http://h/a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/a.mp3").status);
        assertEquals(Collections.singletonList("DELETED"), host.names());
        // The DELETED broadcast carries the removed path as TO_PATH.
        assertEquals(file.getPath(), host.broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aKeyNeverDownloadedOrAFileThatStaysIsNotDeleted() throws Exception
    {
        // A key with no item returns false and broadcasts nothing, so the single recorded name
        // comes from the folder delete.
        assertFalse(service.deleteCachedFile("http://h/never.mp3"));

        File folder = downloaded("http://h/b.mp3", false);

        // true only means the delete was started; the failure arrives later as an ERROR broadcast.
        assertTrue(service.deleteCachedFile("http://h/b.mp3"));
        host.settle();

        assertTrue(folder.exists());
        assertTrue(service.isDownloaded("http://h/b.mp3"));
        assertEquals(Collections.singletonList("ERROR"), host.names());
        assertEquals("Unable to delete file " + folder.getPath(), host.broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void itemStateThroughTheBoundService() throws Exception
    {
        AudioCacheApi api = ((LocalBinder<AudioCacheService>)service.onBind(new Intent())).getService();

        // isReady is false for an unknown key. The later assert shows it is true once an item
        // exists, even with status ERROR.
        assertFalse(api.isReady("http://h/a.mp3"));
        api.setPositionAndStatus("http://h/a.mp3", 42, CacheItem.Status.QUEUED);
        api.setPosition("http://h/a.mp3", 43);
        api.setStatus("http://h/a.mp3", CacheItem.Status.ERROR);
        // The repeated ERROR changes nothing, so exactly two STATUS_CHANGE broadcasts follow:
        // QUEUED, then ERROR.
        api.setStatus("http://h/a.mp3", CacheItem.Status.ERROR);
        host.settle();

        CacheItem item = api.getItem("http://h/a.mp3");
        assertEquals(43, item.position);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(api.isReady("http://h/a.mp3"));
        assertFalse(api.isDownloaded("http://h/a.mp3"));
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), host.names());
        assertEquals("ERROR", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://h/a.mp3", host.broadcasts.get(1).getStringExtra(EXTRA + "FILE"));

        File file = downloaded("http://h/a.mp3", true);
        assertTrue(api.isDownloaded("http://h/a.mp3"));
        assertEquals(file.getPath(), api.getLocalPath("http://h/a.mp3"));
        assertEquals(file.getName(), api.getFileName("http://h/a.mp3"));
        // A key with no item gives an empty file name and a READY placeholder.
        assertEquals("", api.getFileName("http://h/none.mp3"));
        assertEquals(CacheItem.Status.READY, api.getItem("http://h/none.mp3").status);
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedPastTheCapacity() throws Exception
    {
        // Keys 0 to 2 are downloaded, and the loop fills keys 3 to capacity-1, so the map is
        // exactly full.
        File kept = downloaded("http://h/0", true);
        File dropped = downloaded("http://h/1", true);
        File stays = downloaded("http://h/2", false);

        for (int i = 3; i < AudioCacheService.defaultCapacity(); i++)
            service.setPosition("http://h/" + i, i);

        // Touching key 0 moves it to the newest end, leaving the order 1, 2, ..., capacity-1, 0.
        // new1 then evicts key 1, whose file is removed, and new2 evicts key 2, whose folder
        // stays.
        service.getItem("http://h/0");
        service.setPosition("http://h/new1", 1);
        service.setPosition("http://h/new2", 2);
        host.settle();

        assertTrue(service.isReady("http://h/0") && kept.exists());
        assertFalse(service.isReady("http://h/1") || dropped.exists());
        assertFalse(service.isReady("http://h/2"));
        assertTrue(stays.exists());
        // DELETED for key 1 comes before ERROR for key 2, because the FileDeleter tasks run one
        // after another in eviction order.
        assertEquals(Arrays.asList("DELETED", "ERROR"), host.names());
        assertEquals("Unable to delete file " + stays.getPath(), host.broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void mergeFromPutsTheOtherItemsInAndTheOtherWins()
    {
        AudioCacheMap mine = new AudioCacheMap(2, null);
        AudioCacheMap other = new AudioCacheMap(2, null);

        // With capacity 2, mine holds a and b. The merge re-puts b as the newest, then adds c,
        // which evicts a.
        mine.setPosition("a", 1);
        mine.setPosition("b", 1);
        other.setPosition("b", 2);
        other.setPosition("c", 2);

        mine.mergeFrom(other);

        assertFalse(mine.contains("a"));
        assertEquals(2, mine.getItem("b").position);
        assertEquals(2, mine.getItem("c").position);
    }
}
