/*
 * Opens the settings screen and checks that the play-mode list starts on stream, then that
 * choosing download changes both its summary and what PodcastPreferences.getDefaultPlayMode
 * reports.
 */
package com.SoldeDex.andapps16;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingDownloadChangesSummaryAndDefaultPlayMode() {
        final PodcastPreferences activity=Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // With nothing stored yet, the default play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        final PreferenceFragmentCompat fragment=(PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        final ListPreference playMode=(ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // setValue persists the value, so getDefaultPlayMode sees it with no further step.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
