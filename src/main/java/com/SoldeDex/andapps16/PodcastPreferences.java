/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up arrow. A static
 * helper exposes the stored default play mode to other code. The screen reports itself to
 * Analytics on start and tells AdLoader when it stops.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	
    protected Toolbar toolbar;
    

    /**
     * Reads DEFAULT_PLAY_MODE, the key the fragment's list preference uses, from the default
     * shared preferences. Returns STREAM when the key is unset; valueOf throws if the stored text
     * is not a PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(Context context) {

        PlayMode playMode=PlayMode.STREAM;
        final SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs!=null) {
            
            playMode= PlayMode.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }    	
        return playMode;
    }  

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add, so a fragment restored after re-creation is swapped out instead
        // of having a second one stacked on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Set up the toolbar.
        toolbar=findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout has one, so actionBar below may be
        // null.
        if (toolbar!=null) {
            this.setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }        
        
    }    

    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(PodcastPreferences.this, "Podcast Settings");
    }
    
    protected void onResume() { 
        super.onResume();
    }
    

    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);		
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow finishes the activity and returns to the screen that opened it; the
            // item is still passed to super.
            case android.R.id.home:
                PodcastPreferences.this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }        
}
