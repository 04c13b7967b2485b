/*
 * Robolectric tests of Podcast1972_PlaylistManager's EXPAND, LOAD and CANCEL handling. Each intent
 * runs synchronously on a freshly built service through onHandleIntent, and the main looper is
 * idled before any checks. The tests then check the static current playlist, getStatus and the
 * last recorded broadcast. Podcast1974's manager is checked for the cancelled case.
 */
package com.SoldeDex.andapps16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's extra keys, both in requests and in the STATUS extra of its
     * broadcasts.
     */
    private static final String EXTRA="com.SoldeDex.andapps16.PlaylistManager.extra.";
    private List<Intent> broadcasts;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ServiceHost.reset();
        app=RuntimeEnvironment.getApplication();
        broadcasts=ServiceHost.record("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.ERROR");
    }

    /** Runs one intent through a new manager, as the service's worker thread would. */
    private void handle(Intent intent) {
        final Podcast1972_PlaylistManager manager=Robolectric.buildService(Podcast1972_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // The main looper is idled so that anything the manager posted has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets a current playlist holding only its id, then builds an EXPAND request from the four
     * Podcast1972 arrays. SAVE_AFTER_EXPANDING makes a successful expand end in SAVED and write
     * Podcast1972_playlist.json.
     */
    private Intent expandIntent() {
        final Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(app);
        builder.playlistId="Podcast1972/podcast_playlist_195673_57219_1972";
        Podcast1972_PlaylistManager.setCurrentPlaylist(builder.build());
        return new Intent("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.EXPAND")
                .putExtra(EXTRA+"FILES_RES_ID", R.array.Podcast1972_track_files)
                .putExtra(EXTRA+"TITLES_RES_ID", R.array.Podcast1972_track_titles)
                .putExtra(EXTRA+"DESCRIPTIONS_RES_ID", R.array.Podcast1972_track_descriptions)
                .putExtra(EXTRA+"TRACK_TYPES_RES_ID", R.array.Podcast1972_track_types)
                .putExtra(EXTRA+"FILENAME", "Podcast1972_playlist.json")
                .putExtra(EXTRA+"SAVE_AFTER_EXPANDING", true);
    }

    private void expand() {
        handle(expandIntent());
    }

    /**
     * MAX_AGE_MILLISECS decides freshness: 86400000 ms is one day, which a file just written
     * passes, while 10 ms is outrun by the 20 ms sleep below and gives STALE.
     */
    private Intent load(long maxAge) {
        return new Intent("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.LOAD")
                .putExtra(EXTRA+"FILENAME", "Podcast1972_playlist.json")
                .putExtra(EXTRA+"MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Returns the text after the action's last dot; for example, ...broadcast.PLAYLIST_SAVED gives
     * PLAYLIST_SAVED.
     */
    private String lastBroadcast() {
        final String action=broadcasts.get(broadcasts.size()-1).getAction();
        return action.substring(action.lastIndexOf('.')+1);
    }

    @Test
    public void expandFetchesTheFeedSavesItAndLoadsItAgainFresh() {
        expand();
        final Playlist expanded=Podcast1972_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Podcast1972_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        // The expanded feed yields three items, with title, URI, date, artist and a duration of 2
        // on the first, and a live stream third.
        assertEquals(3, expanded.size());
        final AudioItem first=expanded.getItem(0);
        assertEquals("Episode 1", first.title);
        assertEquals("http://localhost:8765/podcast1972/episode1.mp3", first.uri);
        assertEquals("Mon, 01 Jun 2026 08:00:00 +0000", first.date);
        assertEquals("Podcast 1972 Host", first.artist);
        assertEquals(2, first.duration);
        assertTrue(first.isRemote());
        assertEquals("Episode 2", expanded.getItem(1).title);
        assertTrue(expanded.getItem(2).isLiveStream());
        assertEquals("com.SoldeDex.andapps16.Podcast1972_Episode", expanded.activityClassName);
        assertTrue(app.getFileStreamPath("Podcast1972_playlist.json").isFile());

        // Clearing the static playlist makes LOAD read the saved file instead of reusing the
        // expanded object.
        Podcast1972_PlaylistManager.setCurrentPlaylist(null);
        handle(load(86400000L));
        assertEquals(PlaylistStatus.FRESH, Podcast1972_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        final Playlist loaded=Podcast1972_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(3, loaded.size());
        // Every item must match its expanded counterpart, including duration, so the file keeps
        // all three.
        for (int i=0; i<3; i++) {
            assertTrue(loaded.getItem(i).isSameItem(expanded.getItem(i)));
            assertEquals(expanded.getItem(i).duration, loaded.getItem(i).duration);
        }
    }

    @Test
    public void staleMissingCorruptUnreachableAndCancelledEndInTheirStatus() throws Exception {
        // LOAD before any file exists ends NOT_FOUND, reported both by getStatus and by the STATUS
        // extra.
        handle(load(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast1972_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size()-1).getStringExtra(EXTRA+"STATUS"));

        expand();
        Podcast1972_PlaylistManager.setCurrentPlaylist(null);
        Thread.sleep(20);
        handle(load(10L));
        assertEquals(PlaylistStatus.STALE, Podcast1972_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // A stale file leaves the current playlist null rather than loading old data.
        assertNull(Podcast1972_PlaylistManager.getCurrentPlaylist());

        // Overwriting the file with text that is not a playlist makes the next LOAD end in
        // ERROR_LOADING.
        try (java.io.OutputStream out=app.openFileOutput("Podcast1972_playlist.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(load(86400000L));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast1972_PlaylistManager.getStatus(app));
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size()-1).getStringExtra(EXTRA+"STATUS"));

        // With the server stopped, expanding fails; finally restarts it so later tests can reach
        // it even if expand throws.
        PodcastHost.stop();
        try {
            expand();
        } finally {
            PodcastHost.start();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast1972_PlaylistManager.getStatus(app));
        assertEquals("ERROR", lastBroadcast());

        // An expand that a cancel came before ends cancelled, with one error broadcast.
        broadcasts.clear();
        // Built without an intent: CANCEL arrives through onStartCommand first, then
        // onHandleIntent runs EXPAND directly, as the worker thread would later.
        final Podcast1972_PlaylistManager manager=Robolectric.buildService(Podcast1972_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast1972_PlaylistManager.getStatus(app));
        assertEquals(1, broadcasts.size());

        // Podcast1974's manager builds its error in a local; a cancelled expand ends the same way.
        final List<Intent> errors=ServiceHost.record("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.ERROR");
        // Podcast1974's manager gets the same current playlist and an EXPAND with no extras; after
        // the earlier CANCEL it must end CANCELLED_EXPANDING with exactly one error broadcast.
        Podcast1974_PlaylistManager.setCurrentPlaylist(Podcast1972_PlaylistManager.getCurrentPlaylist());
        final Podcast1974_PlaylistManager manager1974=Robolectric.buildService(Podcast1974_PlaylistManager.class).create().get();
        manager1974.onStartCommand(new Intent("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.action.CANCEL"), 0, 1);
        manager1974.onHandleIntent(new Intent("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast1974_PlaylistManager.getStatus(app));
        assertEquals(1, errors.size());
    }
}

