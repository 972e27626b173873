/*
 * Each test starts the stub media server, creates a Host and takes its AudioCacheService. It
 * drives the service with startService intents and settles them before asserting on cacheMap, the
 * files on disk and the saved cache files. Most tests call host.open first, but
 * bindingMergesTheScreensOwnCacheFileOnce writes its file before that call. The download and
 * cacheAction helpers send one action and settle, so each assertion sees the finished work.
 */
package com.Wellano.newsongs;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache: downloads, deletes, saving and loading, the screen's binding and the sync of
 * the list's entries with storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Served by the stub server with the same bytes as src/main/assets/morning_tune.wav, which the
     * length check below relies on.
     */
    private static final String SONG = "http://localhost:8000/morning_tune.wav";

    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp()
    {
        Host.startMediaServer();
        host = new Host();
        service = host.cache.get();
    }

    @Test
    public void downloadPutsTheSongInTheCacheFolderAndSavesTheCache()
    {
        host.open();

        download(SONG);

        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(SONG));
        File file = new File(service.getItemPath(SONG));
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertEquals(new File("src/main/assets/morning_tune.wav").length(), file.length());
        // The download alone saves the cache to audio_cache.dat, with no SAVE_CACHE sent.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // A song already in the cache is not fetched again, and its request leaves no notification.
        download(SONG);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedMimeTypeEndsInError()
    {
        host.open();

        // The .html address carries a MIME type the cache does not accept, so the entry ends as
        // ERROR instead of DOWNLOADED.
        download("http://localhost:8000/7.html");

        assertEquals(CacheItem.Status.ERROR, service.cacheMap.getStatus("http://localhost:8000/7.html"));
    }

    @Test
    public void cancelStopsAQueuedDownload()
    {
        host.open();
        service.downloadItem(SONG);
        // The download's start request is held back so the cancel below is handled first, and only
        // then is the held request delivered.
        Intent queued = shadowOf(host.app).getNextStartedService();

        host.app.startService(new Intent("com.Wellano.newsongs.FileDownloader.action.CANCEL", null,
            host.app, FileDownloader.class).putExtra("com.Wellano.newsongs.extra.FROM_URI", SONG));
        host.settle();
        host.deliver(queued);
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(SONG));
        assertFalse(new File(service.getItemPath(SONG)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile()
    {
        host.open();
        download(SONG);
        String path = service.getItemPath(SONG);

        host.app.startService(new Intent("com.Wellano.newsongs.AudioCache.action.DELETE", null,
            host.app, AudioCacheService.class).putExtra("com.Wellano.newsongs.extra.FROM_URI", SONG));
        host.settle();

        // After DELETE the entry stays in cacheMap as READY, while containsItem reports false.
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(SONG));
        assertEquals(CacheItem.Status.READY, service.cacheMap.getStatus(SONG));
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheEntriesBack()
    {
        host.open();
        download(SONG);
        cacheAction("SAVE_CACHE");
        AudioCacheMap saved = service.cacheMap;
        // The live map and what putCache holds for audio_cache.dat are both replaced, so the
        // DOWNLOADED status checked below must come back through LOAD_CACHE.
        service.cacheMap = new AudioCacheMap(null);
        AudioCacheService.putCache("audio_cache.dat", null);

        cacheAction("LOAD_CACHE");

        assertNotSame(saved, service.cacheMap);
        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(SONG));
        assertTrue(service.containsItem(SONG));
    }

    @Test
    public void loadCacheOfAnotherFileTakesItsEntries() throws Exception
    {
        host.open();
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(SONG, CacheItem.Status.QUEUED);
        other.save(host.app, "other_cache.dat");

        // The FILENAME extra makes the service switch its current file as well as load that file's
        // entries.
        host.app.startService(new Intent("com.Wellano.newsongs.AudioCache.action.LOAD_CACHE", null,
            host.app, AudioCacheService.class).putExtra("com.Wellano.newsongs.extra.FILENAME", "other_cache.dat"));
        host.settle();

        assertEquals("other_cache.dat", service.currentFilename);
        assertEquals(CacheItem.Status.QUEUED, service.cacheMap.getStatus(SONG));
    }

    @Test
    public void bindingMergesTheScreensOwnCacheFileOnce() throws Exception
    {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(SONG, CacheItem.Status.QUEUED);
        // Written before host.open so the binding there finds it. Afterwards the file is gone and
        // marked not found, and its entry is in the service's map.
        own.save(host.app, "Audio541217_cache.dat");

        host.open();

        assertEquals("audio_cache.dat", service.currentFilename);
        assertEquals(CacheItem.Status.QUEUED, service.cacheMap.getStatus(SONG));
        assertFalse(host.app.getFileStreamPath("Audio541217_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio541217_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception
    {
        host.open();
        String path = service.cacheMap.createPath(SONG);
        // FileDownloader is started directly here, so the folder it writes into is created first.
        new File(path).getParentFile().mkdirs();

        // The AUDIO_CACHE_FILENAME extra names the cache file that records the result, so the
        // download lands in other_cache.dat and not in the service's own map.
        host.app.startService(new Intent(host.app, FileDownloader.class)
            .putExtra("com.Wellano.newsongs.extra.FROM_URI", SONG)
            .putExtra("com.Wellano.newsongs.extra.TO_PATH", path)
            .putExtra("com.Wellano.newsongs.extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();

        AudioCacheMap other = AudioCacheMap.load(host.app, "other_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(SONG));
        assertEquals(path, other.getPath(SONG));
        assertFalse(service.cacheMap.hasEntry(SONG));
    }

    @Test
    public void syncOnReturnClearsTheFlagOfAFileThatIsGone()
    {
        ActivityController<Audio541217> controller = Robolectric.buildActivity(Audio541217.class).setup();
        host.settle();
        // The song is read from the list's adapter, so the test downloads an entry the screen
        // really shows.
        String song = ((PlaylistAdapter) Host.list(controller.get()).getAdapter()).playlist.getItem(4).uri;
        download(song);
        assertTrue(new File(service.getItemPath(song)).delete());

        // Stopping and then restarting the activity runs the sync on return, which finds the
        // deleted file missing.
        controller.stop();
        controller.restart().start();
        host.settle();

        assertFalse(service.getItem(song).onExternalStorage);
    }

    private void download(String url)
    {
        host.app.startService(new Intent("com.Wellano.newsongs.AudioCache.action.DOWNLOAD", null,
            host.app, AudioCacheService.class).putExtra("com.Wellano.newsongs.extra.FROM_URI", url));
        host.settle();
    }

    private void cacheAction(String action)
    {
        host.app.startService(new Intent("com.Wellano.newsongs.AudioCache.action." + action, null,
            host.app, AudioCacheService.class));
        host.settle();
    }
}
