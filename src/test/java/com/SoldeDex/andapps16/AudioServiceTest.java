/*
 * Robolectric tests of AudioService with AudioCacheService bound beside it through ServiceHost and
 * a three-track Podcast1972 playlist built from the app's resources. Commands arrive as
 * startService intents with the audio.action prefix. Results are read from the service's state,
 * the recorded STATE_CHANGED and RINGTONE_SET broadcasts, and the shadow foreground notification.
 */
package com.SoldeDex.andapps16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import com.SoldeDex.andapps16.AudioService.PlaybackState;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA="com.SoldeDex.andapps16.extra.";
    private List<Intent> broadcasts;
    private Application app;
    private ServiceHost host;
    private AudioService audio;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        ServiceHost.reset();
        app=RuntimeEnvironment.getApplication();
        // Records state changes and the ringtone service's success broadcast; tests read the
        // newest entry at the end of the list.
        broadcasts=ServiceHost.record("com.SoldeDex.andapps16.broadcast.STATE_CHANGED", "com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET");
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // AudioCacheService is bound with its START action and given a map file, so episodes can
        // be downloaded and then played from disk.
        host=new ServiceHost().bind(AudioCacheService.class, "com.SoldeDex.andapps16.AudioCache.action.START");
        host.get(AudioCacheService.class).selectCacheFile("audio_cache.dat");
        audio=host.get(AudioService.class);
        final Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder("Podcast1972/podcast_playlist_195673_57219_1972", null);
        playlist=builder.addTracks(app.getResources().getStringArray(R.array.Podcast1972_track_files),
                app.getResources().getStringArray(R.array.Podcast1972_track_titles),
                app.getResources().getStringArray(R.array.Podcast1972_track_descriptions),
                app.getResources().getStringArray(R.array.Podcast1972_track_types)).build();
        host.pump();
    }

    /**
     * Every command carries PLAYER_TYPE 2 and a TRACK_INDEX; -1 is passed for commands that do not
     * pick a track.
     */
    private void start(String action, int trackIndex) throws Exception {
        app.startService(new Intent("com.SoldeDex.andapps16.audio.action."+action, null, app, AudioService.class)
                .putExtra(EXTRA+"TRACK_INDEX", trackIndex).putExtra(EXTRA+"PLAYER_TYPE", 2));
        host.pump();
    }

    /**
     * Sets the playlist, cache use and player type directly on the service, which is the state the
     * PLAY command then works from.
     */
    private void handOver() {
        audio.setPlaylist(playlist);
        audio.setUseCache(true);
        audio.playerType=2;
    }

    @Test
    public void playPauseStopFollowTheCommandsAndTheNotificationOpensTheEpisode() throws Exception {
        handOver();
        start("PLAY", 0);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(PlaybackState.Playing, playlist.state);
        // The newest broadcast is the state sent after PLAY, and it must name Playing and the
        // first playlist item.
        final Intent state=broadcasts.get(broadcasts.size()-1);
        assertEquals("Playing", state.getStringExtra(EXTRA+"STATE"));
        assertTrue(((AudioItem) state.getParcelableExtra(EXTRA+"CURRENT_ITEM")).isSameItem(playlist.getItem(0)));
        assertTrue(audio.isStreaming());
        // The foreground notification's content intent must open Podcast1972_Episode on track 0
        // and mark that it came from the notification.
        final PendingIntent open=shadowOf(audio).getLastForegroundNotification().contentIntent;
        final Intent episode=shadowOf(open).getSavedIntent();
        assertEquals("com.SoldeDex.andapps16.Podcast1972_Episode", episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
        assertTrue(episode.getBooleanExtra("fromNotification", false));

        start("PAUSE", -1);
        assertEquals(PlaybackState.Paused, audio.getPlaybackState());
        start("PLAY", 0);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        start("STOP", -1);
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());
        // STOP also takes the service out of the foreground.
        assertTrue(shadowOf(audio).isForegroundStopped());

        final AudioCacheService cache=host.get(AudioCacheService.class);
        // Downloading track 1 first makes the next PLAY use the cached file instead of streaming.
        cache.downloadFile(playlist.getUri(1), false);
        host.pump();
        start("PLAY", 1);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        assertTrue(audio.isPlayingLocalFile());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void ringtoneIsTheEpisodesFile() throws Exception {
        // Runs SetRingtoneService on track 0 with no folder extra. The test then compares the
        // bytes behind the new default ringtone URI with episode1.mp3, covering the whole copy
        // path.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.SoldeDex.andapps16.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.pump();
        assertTrue(broadcasts.get(broadcasts.size()-1).getAction().endsWith("RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (InputStream copy=app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
            assertArrayEquals(Files.readAllBytes(new File(PodcastHost.ROOT, "podcast1972/episode1.mp3").toPath()), copy.readAllBytes());
        }
    }

    @Test
    public void nextPreviousAndCompletionFollowTheModesAndAMissingPlaylistIsReloaded() throws Exception {
        handOver();
        start("PLAY", 1);
        start("NEXT", -1);
        // NEXT from track 1 goes to 2. With ALL_TRACKS, NEXT from the last track wraps to 0 and
        // PREVIOUS from 0 wraps back to 2.
        assertEquals(2, audio.currentTrackIndex);
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start("NEXT", -1);
        assertEquals(0, audio.currentTrackIndex);
        start("PREVIOUS", -1);
        assertEquals(2, audio.currentTrackIndex);

        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start("PLAY", 0);
        // Idling the main looper for 61 seconds runs past the end of track 0. ONE_TRACK restarts
        // it, so it is still Playing; with OFF the following completion stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());

        // The playlist is saved to a file and the service destroyed, so the new service starts
        // without a playlist. The PLAY intent carries PLAYLIST_ID and a PendingIntent for the
        // manager's load intent, through which the same playlist comes back on track 1.
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast1972_playlist.json");
        host.destroy(AudioService.class);
        audio=host.get(AudioService.class);
        app.startService(new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA+"TRACK_INDEX", 1).putExtra(EXTRA+"PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA+"PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Podcast1972_PlaylistManager.createLoadIntent(app, "Podcast1972_playlist.json"), 0)));
        host.pump();
        assertTrue(audio.getPlaylist().isSamePlaylist(playlist));
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
    }
}
