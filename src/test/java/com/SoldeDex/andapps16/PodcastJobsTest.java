/*
 * Abstract Robolectric suite that each podcast subclass runs with its own name, live-stream row
 * and toast flag. setUp resets the shared device state, builds a ServiceHost that binds the audio
 * cache and the player, and opens the podcast's list screen. Every interaction helper ends with
 * host.pump(), so services started by a click have finished before the test asserts. Tests then
 * check the list, the episode screen, the player, the cache and the menus against the episodes
 * that PodcastHost serves, whose URIs episodeUri builds.
 */
package com.SoldeDex.andapps16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.SoldeDex.andapps16.AudioService.PlaybackState;
import com.SoldeDex.andapps16.CacheItem.CacheStatus;
import java.io.File;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a podcast's list and episode screens, run as a user runs them: the screens started
 * from the manifest, with the podcast host's stand-in serving the feed and the episodes.
 */
public abstract class PodcastJobsTest {

    /**
     * Keeps its trailing dot: a podcast's list screen is PACKAGE plus the podcast name, and its
     * episode screen adds "_Episode".
     */
    private static final String PACKAGE="com.SoldeDex.andapps16.";
    private final String podcast;
    /**
     * Besides the live row itself, any value other than -1 makes the list expected to hold three
     * rows instead of two.
     */
    private final int liveIndex;
    private final boolean toastsWithoutItem;
    /**
     * Rebuilt by setUp for each test; list is replaced whenever a test reopens the podcast screen,
     * and host when a restart is simulated.
     */
    protected Application app;
    protected ServiceHost host;
    protected Activity list;

    /**
     * The podcast's name, e.g. "Podcast1972", the index of its live stream, -1 for none, and
     * whether a track-info lookup with no episode to look up says so in a toast.
     */
    protected PodcastJobsTest(String podcast, int liveIndex, boolean toastsWithoutItem) {
        this.podcast=podcast;
        this.liveIndex=liveIndex;
        this.toastsWithoutItem=toastsWithoutItem;
    }

    @Before
    public void setUp() throws Exception {
        // Must run first: it clears the broadcast singleton and starts the HTTP server, so
        // receivers and delays from earlier tests do not carry over.
        ServiceHost.reset();
        app=RuntimeEnvironment.getApplication();
        // Registered before forScreens, because bind() already creates both services through
        // get().
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host=ServiceHost.forScreens();
        // Opening the screen loads the feed from PodcastHost, which every test below relies on.
        list=open(launcher());
    }

    protected Intent launcher() {
        // The explicit class name targets this podcast's screen rather than whatever the package
        // manager would resolve for the launcher.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, PACKAGE+podcast);
    }

    protected Activity open(Intent intent) throws Exception {
        // The intent must name its component; a null component or a non-Activity class throws
        // here.
        final Class<? extends Activity> type=Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; pump() then lets the
        // services answer what the screen asked for before it is returned.
        final ActivityController<? extends Activity> controller=Robolectric.buildActivity(type, intent).setup();
        host.pump();
        return controller.get();
    }

    protected RecyclerView rows() {
        final RecyclerView recycler=(RecyclerView) list.findViewById(R.id.recycler);
        // Robolectric never lays views out by itself, so an exact 480 by 800 pass is forced;
        // without it the layout manager holds no children and findViewByPosition returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    protected String rowText(int position, int id) {
        // Only rows that fit in the forced layout can be read; a position off screen gives a null
        // view and a NullPointerException.
        return ((TextView) rows().getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** Chooses an entry of a row's context menu: its group is the action, its id the track. */
    protected static MenuItem rowMenuItem(int action, int track) {
        final RoboMenuItem item=new RoboMenuItem(track);
        item.setGroupId(action);
        return item;
    }

    /**
     * Calls the handler directly rather than opening a context menu, so no long press or menu
     * inflation is involved.
     */
    protected void contextItem(Activity activity, int action, int track) throws Exception {
        activity.onContextItemSelected(rowMenuItem(action, track));
        host.pump();
    }

    protected void menuItem(Activity activity, int id) throws Exception {
        // Robolectric's clickMenuItem goes through the activity's options-item handling for that
        // id.
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    protected void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump();
    }

    protected AudioService audio() {
        return host.get(AudioService.class);
    }

    protected AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    protected String episodeUri(int episode) {
        // Row 0 is episode 1; for Podcast1972 and episode 2 the path is podcast1972/episode2.mp3.
        // The port is PodcastHost.PORT written out.
        return "http://localhost:8765/"+podcast.toLowerCase()+"/episode"+episode+".mp3";
    }

    @Test
    public void openShowsTheFeedsEpisodesAndLoadsThemAgainWithoutNetwork() throws Exception {
        // Two episodes, plus one row when the podcast has a live stream.
        assertEquals(liveIndex==-1 ? 2 : 3, rows().getAdapter().getItemCount());
        assertEquals("Episode 1", rowText(0, R.id.title_text));
        assertTrue(rowText(0, R.id.date_text).startsWith("June 1, 2026"));
        // The saved feed is what the second open reads back while the server is stopped.
        assertTrue(app.getFileStreamPath(podcast+"_playlist.json").isFile());

        // The finally brings the host back even when an assertion fails, since the server is
        // static and shared.
        PodcastHost.stop();
        try {
            list=open(launcher());
            assertEquals("Episode 2", rowText(1, R.id.title_text));
        } finally {
            PodcastHost.start();
        }
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileTheItemSpins() throws Exception {
        // The delay keeps the refresh request in flight long enough to see the spinner.
        PodcastHost.delayMillis=150;
        // Clicked without menuItem() so nothing is pumped before the spinner is checked.
        shadowOf(list).clickMenuItem(R.id.refresh);
        final MenuItem refresh=shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        // The action view is present while the feed loads and removed once pump() lets the load
        // finish.
        assertNotNull(refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals("Episode 1", rowText(0, R.id.title_text));
    }

    @Test
    public void playPauseStopNextAndPreviousDriveThePlayer() throws Exception {
        // Row actions are addressed by number; the assertions after each call give the player
        // state each one must leave.
        contextItem(list, 14, 0);
        assertEquals(PlaybackState.Playing, audio().getPlaybackState());
        // The track index is the row position, so next and prev are expected to move by one row.
        assertEquals(0, audio().currentTrackIndex);
        click(list, R.id.pause);
        assertEquals(PlaybackState.Paused, audio().getPlaybackState());
        click(list, R.id.play);
        assertEquals(PlaybackState.Playing, audio().getPlaybackState());
        click(list, R.id.next);
        assertEquals(1, audio().currentTrackIndex);
        click(list, R.id.prev);
        assertEquals(0, audio().currentTrackIndex);
        contextItem(list, 18, 0);
        assertTrue(audio().getCurrentPosition() < 1000);
        click(list, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio().getPlaybackState());
    }

    @Test
    public void downloadPlayModeDownloadsFirstAndThenPlaysTheFile() throws Exception {
        // commit() stores the value at once, before the episode screen that reads the mode is
        // opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Another episode's position in the player is no resume point for this one.
        contextItem(list, 14, 0);
        // The last assertion, episode 2's saved progress under 1500, is what shows that this seek
        // was not carried over.
        audio().seekTo(1500);
        // Row 1 is episode 2; the click starts its episode screen, which open() then builds from
        // the started intent.
        rows().getLayoutManager().findViewByPosition(1).performClick();
        final Activity episode=open(shadowOf(list).getNextStartedActivity());
        click(episode, R.id.play);
        // In download mode play is expected to finish the whole download inside the pump and then
        // play the local file.
        assertEquals(CacheStatus.DOWNLOADED, cache().getState(episodeUri(2)));
        assertEquals(PlaybackState.Playing, audio().getPlaybackState());
        assertTrue(audio().isPlayingLocalFile());
        assertTrue(cache().getProgress(episodeUri(2)) < 1500);
    }

    @Test
    public void repeatModesFromTheMenuAreHonouredByNext() throws Exception {
        // Starting on the last row makes next wrap round; with a live stream that row is the
        // stream.
        final int last=rows().getAdapter().getItemCount()-1;
        contextItem(list, 14, last);
        menuItem(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(list, R.id.next);
        assertEquals(0, audio().currentTrackIndex);
        menuItem(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
        // Each tap on the repeat indicator moves on from the current mode.
        final View indicator=new View(list);
        // Only the id is set, so the screen's onClick has nothing but the id to go by.
        indicator.setId(R.id.indicator_repeat);
        ((View.OnClickListener) list).onClick(indicator);
        ((View.OnClickListener) list).onClick(indicator);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        menuItem(list, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void gotoCurrentTrackIsShownOnlyWhileThisListPlays() throws Exception {
        // The menu is rebuilt explicitly because visibility is decided when it is prepared, before
        // and after a track of this list starts.
        list.invalidateOptionsMenu();
        assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        contextItem(list, 14, 1);
        list.invalidateOptionsMenu();
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        // Only checks that choosing the item runs without throwing once it is visible.
        menuItem(list, R.id.goto_current_track);
    }

    @Test
    public void downloadCancelAndDeleteFromTheContextMenu() throws Exception {
        contextItem(list, 12, 0);
        assertEquals(CacheStatus.DOWNLOADED, cache().getState(episodeUri(1)));
        assertEquals("Downloaded", rowText(0, R.id.status_text));
        // The path is read while the file exists, so the deletion can be checked on disk
        // afterwards.
        final File file=new File(cache().getCachePath(episodeUri(1)));
        assertTrue(file.isFile());
        contextItem(list, 19, 0);
        assertFalse(file.exists());
        // After deletion the item is expected back at READY, as if never downloaded.
        assertEquals(CacheStatus.READY, cache().getState(episodeUri(1)));

        // With each answer delayed, the download of row 1 is still running when the cancel is
        // pumped.
        PodcastHost.delayMillis=150;
        // Not pumped, so the download is still in progress when the next call cancels it.
        list.onContextItemSelected(rowMenuItem(12, 1));
        contextItem(list, 13, 1);
        assertEquals(CacheStatus.CANCELLED, cache().getState(episodeUri(2)));
    }

    @Test
    public void trackInfoShowsTheEpisodesTagsAndTheStreamsStatus() throws Exception {
        // Robolectric's retriever returns only registered metadata, keyed by data source, so the
        // artist is added under episode 1's URI with no headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episodeUri(1), new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Podcast Host");
        contextItem(list, 6, 0);
        assertEquals("Episode 1", dialogText(R.id.title_text));
        assertEquals("Podcast Host", dialogText(R.id.artist_text));
        // Only podcasts with a live stream check the stream's bitrate, listener counts and song
        // title.
        if (liveIndex!=-1) {
            // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next one.
            list=open(launcher());
            contextItem(list, 6, liveIndex);
            assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
            assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
            assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
        }
    }

    @Test
    public void trackInfoWithNoEpisodeToLookUpEndsItsProgress() throws Exception {
        // The dialog is shown with no row chosen first, so there is no episode to look up.
        list.showDialog(3);
        host.pump();
        // getTextOfLatestToast gives null when no toast was shown, the expected result for
        // podcasts built with toastsWithoutItem false.
        assertEquals(toastsWithoutItem ? "Unable to get the track info" : null, ShadowToast.getTextOfLatestToast());
    }

    protected String dialogText(int id) {
        // Reads from the most recent dialog, so the dialog under test must be the last one opened.
        final Dialog dialog=ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        menuItem(list, R.id.share);
        // getNextStartedActivity removes the intent from Robolectric's queue; a second call would
        // not see it.
        final Intent share=shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm listening to"));
    }

    @Test
    public void settingsOpenTheSettingsScreen() throws Exception {
        menuItem(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnARowOpensItsEpisode() throws Exception {
        rows().getLayoutManager().findViewByPosition(1).performClick();
        final Intent intent=shadowOf(list).getNextStartedActivity();
        // Each podcast has its own episode screen class, named after the list screen.
        assertEquals(PACKAGE+podcast+"_Episode", intent.getComponent().getClassName());
        final Activity episode=open(intent);
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // Another podcast's track in the player leaves the episode shown.
        final String other=podcast.equals("Podcast1972") ? "Podcast1974" : "Podcast1972";
        // Starts row 0 of the other podcast's list, putting its track in the shared player while
        // this episode screen stays open.
        contextItem(open(new Intent(Intent.ACTION_MAIN).setClassName(app, PACKAGE+other)), 14, 0);
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void episodeScreenPlaysDownloadsAndFollowsThePlayer() throws Exception {
        rows().getLayoutManager().findViewByPosition(0).performClick();
        final Activity episode=open(shadowOf(list).getNextStartedActivity());
        // substring(7) drops the leading "Podcast", so for Podcast1972 the expected text is
        // "Episode 1 of podcast 1972.".
        assertEquals("Episode 1 of podcast "+podcast.substring(7)+".", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        click(episode, R.id.play);
        assertEquals(PlaybackState.Playing, audio().getPlaybackState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Pausing from the list screen must also update the open episode screen, which then shows
        // play again.
        click(list, R.id.pause);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        menuItem(episode, R.id.download);
        assertEquals(CacheStatus.DOWNLOADED, cache().getState(episodeUri(1)));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        menuItem(episode, R.id.delete);
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackNotificationOpensTheEpisodeScreenOnThePlayingTrack() throws Exception {
        contextItem(list, 14, 1);
        // Unwraps the content intent of the player's foreground notification to the intent it
        // holds and opens that screen, as a tap on the notification would.
        final Intent open=shadowOf(shadowOf(audio()).getLastForegroundNotification().contentIntent).getSavedIntent();
        final Activity episode=open(open);
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void downloadsAndPositionsSurviveARestart() throws Exception {
        contextItem(list, 12, 0);
        rows().getLayoutManager().findViewByPosition(0).performClick();
        final Intent intent=shadowOf(list).getNextStartedActivity();
        // Built by hand rather than with open() so the controller is kept for pausing and stopping
        // the screen later.
        ActivityController<? extends Activity> episode=Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        host.pump();
        click(episode.get(), R.id.play);
        final SeekBar seekBar=(SeekBar) episode.get().findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag would, with fromUser true, moving to 1500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        click(episode.get(), R.id.pause);
        // Pausing and stopping the screen gives it the chance to save the position before the
        // services go.
        episode.pause().stop();
        host.pump();

        // Both services are destroyed and a new host built, as after a process restart; the cache
        // map is registered again before the new services exist.
        host.destroy(AudioCacheService.class);
        host.destroy(AudioService.class);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host=ServiceHost.forScreens();
        list=open(launcher());
        // The download from before the restart must still be known to the new cache service.
        assertTrue(cache().isCached(episodeUri(1)));
        final int position=((SeekBar) open(intent).findViewById(R.id.seekbar)).getProgress();
        // Accepts 1500 up to under 2000, leaving room for playback between the seek and the pause.
        assertTrue(position >= 1500 && position < 2000);
    }

    @Test
    public void theLauncherOpensThePodcastScreen() {
        // Only checks that the package has a launch intent; the screen under test is the one setUp
        // opened by class name.
        final Intent launch=app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(PACKAGE+podcast, list.getComponentName().getClassName());
        // The title resource is looked up by name, e.g. Podcast1972_activity_title, so each
        // podcast needs its own string.
        assertEquals(app.getString(app.getResources().getIdentifier(podcast+"_activity_title", "string", app.getPackageName())),
                ((AppCompatActivity) list).getSupportActionBar().getTitle().toString());
    }
}
