/*
 * Robolectric tests that drive AudioCacheService through ServiceHost, downloading episodes from
 * localhost:8765; expected file contents come from PodcastHost.ROOT. Each test starts from a reset
 * host with both cache map names registered as null and the service's broadcasts recorded. After
 * each request the test calls host.pump() before checking state, files and broadcast extras.
 */
package com.SoldeDex.andapps16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.SoldeDex.andapps16.CacheItem.CacheStatus;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EPISODE="http://localhost:8765/podcast1972/episode1.mp3";
    /**
     * Prefix of the extra keys carried by the recorded broadcasts.
     */
    private static final String EXTRA="com.SoldeDex.andapps16.extra.";
    private List<Intent> broadcasts;
    private Application app;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ServiceHost.reset();
        app=RuntimeEnvironment.getApplication();
        // Both names are registered with null before the service starts: the map selected below
        // and the one merged in a later test.
        for (String name : new String[] {"audio_cache.dat", "Podcast1972_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // The list grows as these six actions are sent; broadcast() reads it.
        broadcasts=ServiceHost.record("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING", "com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED",
                "com.SoldeDex.andapps16.AudioCache.broadcast.DELETED", "com.SoldeDex.andapps16.AudioCache.broadcast.ERROR",
                "com.SoldeDex.andapps16.AudioCache.broadcast.SAVED", "com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS");
        host=new ServiceHost();
        cache=host.get(AudioCacheService.class);
        // The map file is selected and the host pumped before any test issues a request.
        cache.selectCacheFile("audio_cache.dat");
        host.pump();
    }

    /**
     * Scans every recorded broadcast and keeps the last match, so after several downloads it
     * returns the newest of that kind, or null if none. Matching on the text after a dot lets
     * "PROGRESS" find the FileDownloader action as well as the AudioCache ones.
     */
    private Intent broadcast(String action) {
        Intent last=null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("."+action)) {
                last=intent;
            }
        }
        return last;
    }

    private void download(String url) throws Exception {
        // The assert checks that the request was accepted; the pump then runs it before the caller
        // checks results.
        assertTrue(cache.downloadFile(url, false));
        host.pump();
    }

    @Test
    public void episodeDownloadsWithProgressIntoTheCache() throws Exception {
        download(EPISODE);
        assertEquals(CacheStatus.DOWNLOADED, cache.getState(EPISODE));
        assertTrue(cache.isCached(EPISODE));
        final File file=new File(cache.getCachePath(EPISODE));
        // The cached file must sit under the map's file root and have the same byte length as the
        // source episode.
        assertTrue(file.getPath().startsWith(cache.cacheMap.getFileRoot()));
        assertEquals(new File(PodcastHost.ROOT, "podcast1972/episode1.mp3").length(), file.length());
        assertEquals(EPISODE, broadcast("DOWNLOADING").getStringExtra(EXTRA+"FROM_URI"));
        // The last PROGRESS broadcast must report the full length, so progress reaches the end of
        // the file.
        assertEquals(file.length(), broadcast("PROGRESS").getLongExtra(EXTRA+"PROGRESS_BYTES", 0));
        assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(EXTRA+"TO_PATH"));
        // A second request for the cached episode queues nothing, so the notification stays away.
        download(EPISODE);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedMapIsLoadedByANewServiceAndMergedWithAnother() throws Exception {
        // Progress 1500 is set on the downloaded episode. A second map with another episode at 700
        // and STOPPED is written to Podcast1972_cache.dat, then SAVE_CACHE persists the service's
        // own map.
        download(EPISODE);
        cache.setProgress(EPISODE, 1500);
        final AudioCacheMap other=new AudioCacheMap(null);
        other.setProgressState("http://localhost:8765/podcast1974/episode2.mp3", 700, CacheStatus.STOPPED);
        other.save(app, "Podcast1972_cache.dat");
        app.startService(new Intent("com.SoldeDex.andapps16.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.pump();
        assertNotNull(broadcast("SAVED"));

        // Destroying the service and registering null again forces the new service to read
        // audio_cache.dat from disk, so DOWNLOADED and 1500 prove the save.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host=new ServiceHost();
        cache=host.get(AudioCacheService.class);
        cache.selectCacheFile("audio_cache.dat");
        host.pump();
        assertEquals(CacheStatus.DOWNLOADED, cache.getState(EPISODE));
        assertTrue(cache.isCached(EPISODE));
        assertEquals(1500, cache.getProgress(EPISODE));

        // The merge adds the other file's 700 entry, keeps this map's 1500, and removes the merged
        // file afterwards.
        cache.mergeAndLoad("Podcast1972_cache.dat");
        host.pump();
        assertEquals(700, cache.getProgress("http://localhost:8765/podcast1974/episode2.mp3"));
        assertEquals(1500, cache.getProgress(EPISODE));
        assertFalse(app.getFileStreamPath("Podcast1972_cache.dat").exists());
    }

    @Test
    public void cancelErrorAndDeleteEndInTheirBroadcasts() throws Exception {
        final String slow="http://localhost:8765/podcast1972/episode2.mp3";
        // The delay slows the episode2 download so cancelDownload, called before any pump, meets a
        // download that has not finished.
        PodcastHost.delayMillis=150;
        assertTrue(cache.downloadFile(slow, false));
        cache.cancelDownload(slow);
        host.pump();
        assertEquals(CacheStatus.CANCELLED, cache.getState(slow));
        // Cancelling leaves neither the final file nor its .part file.
        assertFalse(new File(cache.getCachePath(slow)).exists());
        assertFalse(new File(cache.getCachePath(slow)+".part").exists());

        // delayMillis is static, so it is reset before the next download.
        PodcastHost.delayMillis=0;
        final String missing="http://localhost:8765/podcast1972/missing.mp3";
        download(missing);
        assertEquals(CacheStatus.ERROR, cache.getState(missing));
        assertEquals(missing, broadcast("ERROR").getStringExtra(EXTRA+"FROM_URI"));
        // The error message must carry the server's 404 status for the missing file.
        assertTrue(broadcast("ERROR").getStringExtra(EXTRA+"ERROR_MESSAGE").contains("404"));

        download(EPISODE);
        final String path=cache.getCachePath(EPISODE);
        assertTrue(cache.deleteCachedFile(EPISODE));
        host.pump();
        assertFalse(new File(path).exists());
        // After a delete, the entry goes back to READY, not to a separate deleted state.
        assertEquals(CacheStatus.READY, cache.getState(EPISODE));
        assertEquals(EPISODE, broadcast("DELETED").getStringExtra(EXTRA+"FROM_URI"));
    }
}

