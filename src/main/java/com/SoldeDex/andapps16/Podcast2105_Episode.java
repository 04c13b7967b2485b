/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching
 * through two bound services. onStart binds AudioService, starts and binds AudioCacheService, and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so the service fields are set only between a connection callback and
 * onStop. Taps, options items and context items go through playWithMode, pausePlayback or intents
 * sent to the services, and the receivers mirror service state back into the status text, seek
 * bar, play/pause buttons and menu visibility. trackIndex is the shared key: getCurrentFile
 * derives the item uri from it, and most broadcasts are filtered against that uri or index.
 */
package com.SoldeDex.andapps16;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import com.SoldeDex.andapps16.AudioService.PlaybackState;
import com.SoldeDex.andapps16.CacheItem.CacheStatus;

/**
 * Extends AndromoActivity, whose hooks at the end of the class (isDetailActivity,
 * onToolbarSwatchReady, setContentView, the analytics getters) give this screen its layout,
 * toolbar colors and analytics names.
 */
public class Podcast2105_Episode extends AndromoActivity
{
	// context menu item ids
	private static final int AUDIO_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids 11 to 19 serve only as context menu item ids; onContextItemSelected matches them and
	 * hands any other id to the superclass.
	 */
	private static final int AUDIO_DOWNLOAD = 12;
	private static final int AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_STREAM = 14;
	private static final int AUDIO_PLAY = 15;
	private static final int AUDIO_PAUSE = 16;
	private static final int AUDIO_STOP = 17;
	private static final int AUDIO_REWIND = 18;
	private static final int AUDIO_DELETE = 19;

    /**
     * Null until audioServiceConnection connects and again after onStop or a disconnect, so every
     * use checks it first. serviceBinding is set when a bind is requested and cleared only in
     * onStop; together with serviceBound it keeps onStart from binding twice.
     */
    private AudioService audioService;
    private boolean serviceBound, serviceBinding;
    
    /**
     * Taken from Podcast2105_PlaylistManager, or replaced by the service's instance when both hold
     * the same playlist, so current index and state are then shared with the service.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate looks up the analytics id; showTrack turns it back into the name used in
     * its analytics category.
     */
    int podcastIndex = -1;
    /**
     * Index in playlist of the shown episode, -1 while none is shown. showTrack sets it only for
     * an index that has an item, and onCreate restores it from saved state.
     */
    private int trackIndex = -1;
    
    /**
     * Null outside the bound period, like audioService; the cache flags follow the same rules as
     * serviceBound and serviceBinding.
     */
    private AudioCacheService audioCacheService;
	private boolean cacheBound, cacheBinding;
	
	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so it is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Kept as single instances so updateControls can swap the click handler of the buttons area
	 * between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so updateMenuItems,
     * updateGoToItem and onPrepareOptionsMenu check each one.
     */
    private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareItem = true;
	
	/**
	 * Mode used by the play button and the AUDIO_PLAY context item; onStart replaces this default
	 * with PodcastPreferences.getDefaultPlayMode on each start.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	
	/**
	 * Created on the main thread; the DELETED cache broadcast uses it to restore the status text
	 * 4500 ms later.
	 */
	private final Handler handler = new Handler();

	// toggles the current time text on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override 
	    public void run()
	    {
	    	// The time view may not be looked up yet; blinking has no effect until
	    	// setCurrentTimeText has found it.
	    	if (currentTimeText != null)
	    	{
				// Each run applies the current flag and then flips it, so successive runs
				// alternate between visible and invisible.
				currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
	    }
	});
    /**
     * Visibility to apply on the next blink run; startBlink also forces the time text visible when
     * the timer starts.
     */
    private boolean statusVisible;

	private int toolbarColor;
	/**
	 * Tint for the player buttons and texts; stays 0xDFFFFFFF until applyToolbarColor resolves a
	 * theme color or receives one.
	 */
	private int textColor = 0xDFFFFFFF;
	/**
	 * When false, the options menu hides download, cancel and delete, and the context menu leaves
	 * out both download entries.
	 */
	private static boolean downloadEnabled = true;


    
	/**
	 * Shared by all instances; isParentReachable returns its hasTheme check with "material".
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2105_activity_title);
        
        ViewStub audioStubHolder = findViewById(R.id.music_controls);
        if (audioStubHolder != null)
        {
        	audioStubHolder.setLayoutResource(R.layout.episode_controls);
        	// With View.NO_ID, inflate does not overwrite the id of the inflated root, so it keeps
        	// the id from episode_controls; the stub is hidden if inflation returns no view.
        	audioStubHolder.setInflatedId(View.NO_ID);
        	View playerView = audioStubHolder.inflate(); 
        	if (playerView == null)
        		audioStubHolder.setVisibility(View.GONE);
        }
		
		// Registering the buttons for the context menu makes a long press on them open
		// onCreateContextMenu; updateControls reuses these same references.
		if (playButton == null)
	        playButton = findViewById(R.id.play);
	    if (playButton != null)
	    {
	        playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);      
	    }

		if (pauseButton == null)
	        pauseButton = findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
	        pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);      
	    }

	    if (buttonsView == null)
		    buttonsView = findViewById(R.id.buttons);
	    if (buttonsView != null)
			registerForContextMenu(buttonsView);
			
		// -1 means the analytics id has not been looked up yet, so a value already set is kept.
		if (podcastIndex == -1)
			podcastIndex = AnalyticsIds.getId(this, "com.SoldeDex.andapps16.Podcast2105");
		// A recreated activity restores the index saved by onSaveInstanceState. If playlist is
		// still null here, the index is kept and onStart shows the track instead.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		// Otherwise the index comes from the TRACK_INDEX extra; showTrack ignores -1 or any index
		// that has no item.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast2105_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyToolbarColor to take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}


    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
		// Items whose visibility depends on cache and playback state are kept so later updates can
		// change them without searching the menu again.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is always shown on the toolbar with the share icon when it exists in the
		// inflated menu.
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go to current track shows only when the service holds this playlist, the playlist has a
		// current index, and that index is not the shown one; e.g. current 3 while showing 5 shows
		// it, while showing 3 hides it.
		if (goToCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isActivePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else
				goToCurrentTrackItem.setVisible(false);
		}

		// Download shows for a remote item that is not cached and whose cache state allows a
		// download; cancel shows while it is queued or downloading; delete shows once the remote
		// item is cached. Without the cache service or playlist all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// isRemote here also means the file is not yet in the cache.
			boolean isRemote = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(file);
			if (downloadItem != null)
				downloadItem.setVisible(isRemote && canDownload(file));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(file));
			if (deleteItem != null)
			{
				boolean deleteVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile());
				deleteItem.setVisible(deleteVisible);
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
			deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		// messageId picks the toast text when there is no current index or no playlist.
		int messageId = 0;
		
	    switch (item.getItemId())
	    {
	    	
		case R.id.rewind:
		{
			// Acts only when the service holds this playlist: it seeks to 0, clears the saved
			// position of the playlist's current item, and resets the seek bar only if that item
			// is the shown one.
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
		}
	    	return true;
	    	
		case R.id.goto_current_track:
		{
			if (playlist != null)
			{
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
				{
					showTrack(currentIndex);
					return true;
				}
				messageId = R.string.no_current_track;
			}
			else
				messageId = R.string.error_no_playlist;
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
		}
	    	return true;
	    	
		// Without the bound cache service a cancel is dropped, while download and delete below
		// fall back to a start intent carrying the uri in FROM_URI.
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
	    	
		case R.id.download:
		{
			if (audioCacheService != null)
				audioCacheService.downloadFile(getCurrentFile(), false);
			else
			{
				// AUTOPLAY false asks the cache service only to fetch the file, not to play it
				// afterwards.
				intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
				startService(intent);
			}
		}
			return true;
	    	
		case R.id.delete:
		{
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentFile());
			else
			{
				intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
		}
			return true;

		// The only case that breaks out of the switch; the shared startActivity after it opens
		// PodcastPreferences.
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
	    	
        case R.id.share:
        {
        	String playing;
        	
        	// Without a playlist the activity title is shared; with one it is replaced by the item
        	// title, an optional parenthesised list of artist, album and date, then the uri. E.g.
        	// title Ep, artist A, album B and no date give "Ep (A, B) " followed by the uri.
        	String podcastTitle = getTitle().toString();
        	
        	playing = "";
        	if (playlist != null)
        	{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;

					boolean artistPresent = artist != null && artist.length() > 0;
					boolean albumPresent = album != null && album.length() > 0;
					boolean datePresent = date != null && date.length() > 0;
					// A date is added only when DateParser can parse it, and a comma comes before
					// it only when artist or album was written first.
					if (artistPresent || albumPresent || datePresent)
					{
						title += " (";
						if (artistPresent)
						{
							title += artist;
							if (albumPresent)
								title += ", " + album;
							if (datePresent)
							{
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
									title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
														DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (albumPresent)
						{
							title += album;
							if (datePresent)
							{
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
									title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
														DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (datePresent)
						{
							Date dateValue = DateParser.parse(date);
							if (dateValue != null)
								title += DateUtils.formatDateTime(this, dateValue.getTime(),
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
							
						title += ")";
					}
					playing = title + " " + audioItem.uri;
				}
        		podcastTitle = playing;
        	}
        	intent = new Intent(Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	// R.string.listening_to formats the chosen text into the message handed to the chooser
        	// of ACTION_SEND.
        	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastTitle));
        	startActivity(intent);
        }
        	return true;

		case R.id.stop:
	        // Stop goes to the service as a start intent rather than a direct call, and only when
	        // the service holds this playlist.
	        if (isPlaylistActive())
	        	startService(new Intent("com.SoldeDex.andapps16.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			return true;

	    default:
	        return super.onOptionsItemSelected(item);
	    }
	    
        // Reached only from the preferences case; every other case returns inside the switch.
        startActivity(intent);
	    return true;
	}


	/**
	 * Sends a playback intent with startService and binds with the same intent when not yet bound,
	 * so onServiceConnected refreshes the seek bar; when already bound it refreshes the seek bar
	 * at once.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
	    	serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	

	@Override
	protected void onStart()
	{
    	super.onStart();
		
		// A playlist kept from an earlier start is reused; otherwise the manager's current
		// playlist is taken.
		if (playlist == null)
			playlist = Podcast2105_PlaylistManager.getCurrentPlaylist();
			
        if (playlist != null)
        {
			int trackIndex;
			// A shown index wins over the intent extra, so coming back to the screen keeps the
			// episode the user last moved to.
			if (this.trackIndex != -1)
				trackIndex = this.trackIndex;
			else
			{
				Intent intent = getIntent();
				if (intent != null)
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				else
					trackIndex = -1;
			}
			
			if (trackIndex != -1)
        		showTrack(trackIndex);
        }
		
		// Read on every start so a changed preference takes effect when the user returns from
		// PodcastPreferences.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// AudioService is only bound here with BIND_AUTO_CREATE and the START action with player
		// type 2; it is started through startService later, by playback intents.
		if (!serviceBound && !serviceBinding)
		{
	    	serviceBinding = true;
	        Intent i = new Intent("com.SoldeDex.andapps16.audio.action.START", null, getApplicationContext(), AudioService.class);
	        i.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
	    	bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, so the unbind in onStop alone does not
		// destroy it. When already bound, it only selects the shared cache file again and merges
		// this podcast's file.
		if (!cacheBound && !cacheBinding)
		{
	    	cacheBinding = true;
			Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
        	bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeAndLoad("Podcast2105_cache.dat");
		}
		
    	// Registered with LocalBroadcastManager, so only broadcasts sent within this app process
    	// reach the receivers.
    	if (audioServiceReceiver == null)
    	{
			IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
   		}
   		
    	if (fileDownloaderReceiver == null)
    	{
			IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR");
	    	
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
   		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
   		}

        // After onStop audioService is null, so this call usually only looks the seek bar up
        // again; the real refresh comes from onServiceConnected.
        updateSeekBar();
   }
   

    @Override
	protected void onStop()
	{
    	super.onStop();
    	
    	// The cache is saved before its service reference is dropped below.
    	AudioCacheService.saveCache(this, audioCacheService);
    	
		// serviceBinding also covers a bind whose connection has not arrived yet, so that pending
		// connection is cancelled as well.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBinding)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

    	if (audioServiceReceiver != null)
    	{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
    	if (fileDownloaderReceiver != null)
    	{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
    	if (audioCacheServiceReceiver != null)
    	{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Nulling the seek bar ends the progressUpdater loop at its next run; the getters look
		// both views up again after a restart.
		statusText = null;
		seekBar = null;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	// Read back in onCreate under the same "Track" key.
    	savedInstanceState.putInt("Track", trackIndex);
    }
    
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		// setIntent makes the new intent the one onStart reads when no index is shown.
    		setIntent(intent);
        	// A null current playlist keeps the playlist already held.
        	Playlist currentPlaylist = Podcast2105_PlaylistManager.getCurrentPlaylist();
        	if (currentPlaylist != null)
        		this.playlist = currentPlaylist;
    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		if (trackIndex != -1)
    			showTrack(trackIndex);
   		}
    }


	/**
	 * Checks the id first so repeated calls never add the same entry twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleId);
	}

    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	
		// Without the cache service or a playlist, the menu holds only its header title.
		if (audioCacheService != null && playlist != null)
		{
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				// Remote items not yet cached offer download, cancel and stream entries, plus
				// pause and stop while the service is on this track.
				if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile()))
				{
					if (downloadEnabled && canDownload(getCurrentFile()))
					{
						addMenuItemIfAbsent(menu, AUDIO_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile()))
						addMenuItemIfAbsent(menu, AUDIO_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

					// Streaming is offered unless the file is streaming, downloading, downloaded,
					// playing or paused; unlike canDownload, QUEUED does not block it while PAUSED
					// does.
					boolean canStream = false;
					String file = getCurrentFile();
					if (audioCacheService != null)
					{
						CacheStatus status = audioCacheService.getState(file);
						canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
											&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
											&& status != CacheStatus.PAUSED;
					}
					if (canStream)
						addMenuItemIfAbsent(menu, AUDIO_STREAM, R.string.audio_context_menu_stream);

					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
				}
				else if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
				}
			
				// Rewind appears only once the seek bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItemIfAbsent(menu, AUDIO_REWIND, R.string.audio_context_menu_rewind);

				if (audioCacheService.isCached(getCurrentFile()))
					addMenuItemIfAbsent(menu, AUDIO_DELETE, R.string.audio_context_menu_delete);
					
			}
		}
	}


	@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			Intent intent;
	
			switch (item.getItemId())
			{
			case AUDIO_PLAY:
				// Play uses the preferred mode, while AUDIO_STREAM below forces streaming whatever
				// the preference says.
				playWithMode(playerMode);
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast2105");
				return true;
				
			case AUDIO_STREAM:
				playWithMode(PlayMode.STREAM);
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast2105");
				return true;
				
			case AUDIO_PAUSE:
				// Pause is ignored unless the service is on the shown track.
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
				
			case AUDIO_STOP:
				if (isPlaylistActive())
				{
					intent = new Intent("com.SoldeDex.andapps16.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			case AUDIO_REWIND:
				// Same rewind steps as the options menu: seek to 0, clear the playlist's current
				// item's saved position, reset the seek bar only for the shown track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
				
			case AUDIO_DELETE:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFile());
				else
				{
					intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
				
			case AUDIO_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case AUDIO_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Each request builds its PendingIntent with a fresh id from IdGenerator
						// and hands it to the cache service with autoplay on, either directly or
						// in the AUTOPLAY_INTENT extra.
						int startId = IdGenerator.nextId();
						PendingIntent sid = Podcast2105.buildPlayIntent(this, playlist, trackIndex, audioItem.title, startId);
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentFile(), false, true, sid);
						else
						{
							intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);
							intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", sid);
							startService(intent);
						}
						
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast2105");
					}
				}
			}
				return true;

			case AUDIO_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
					
				return true;
				
			default:
				return super.onContextItemSelected(item);
			}
		}
	
	
	/**
	 * True whenever the service's playlist is the same as this one, whatever track or state it is
	 * in.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	
	/**
	 * Also requires the service's current index to match the shown trackIndex; the playback state
	 * is not checked, so a stopped service on this track still counts.
	 */
	private boolean isPlayingCurrentTrack()
	{
		if (audioService == null || playlist == null) 
			return false;
		boolean result = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		return result;
	}


	/**
	 * An empty name never matches, so a broadcast with no file is not taken for a screen whose
	 * getCurrentFile returns an empty string.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	
	/**
	 * True for every cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; always false
	 * without the cache service.
	 */
	private boolean canDownload(String file)
	{
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getState(file);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}


	/**
	 * False without the cache service; otherwise true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getState(file);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}


	private void pausePlayback()
	{
		// Acts only when the service is on this exact track, so pausing from an episode that is
		// not playing does nothing; the cache entry is marked PAUSED before the PAUSE intent is
		// sent.
		if (audioService != null && playlist != null)
		{
			boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex;
			if (isCurrentTrack)
			{
				if (audioCacheService != null)
					audioCacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
				startService(new Intent("com.SoldeDex.andapps16.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}
	

	/**
	 * Chooses how to start the shown track. Local and asset files and live streams play directly.
	 * A remote item plays from the cache if it is cached. Otherwise it is streamed in STREAM mode,
	 * or downloaded with autoplay when no download is already queued, running or done. Nothing
	 * happens if trackIndex has no item.
	 */
	private void playWithMode(PlayMode playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Handing this playlist to the service first makes the TRACK_INDEX extra below refer
			// to it; when not yet bound, startAndBindService binds and the connection sets the
			// playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (!audioItem.isLocalFile() && !audioItem.isAsset() && !audioItem.isLiveStream())
				{
					if (audioItem.isRemote())
					{
						if (audioCacheService == null)
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}
						// A cached file plays from the current seek bar position, which is also
						// stored as its resume point. The status reads STREAMING only if the
						// service is already on this file and streaming, otherwise PLAYING.
						if (audioCacheService.isCached(audioItem.uri))
						{
							Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", position);
							audioCacheService.setProgress(audioItem.uri, position);
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAndBindService(intent);
							return;
						}
						// Streaming takes the same path, with the status reversed: PLAYING only if
						// the service already plays this file locally.
						if (playMode == PlayMode.STREAM)
						{
							Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", position);
							audioCacheService.setProgress(audioItem.uri, position);
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAndBindService(intent);
							return;
						}
						// Download mode saves the seek position first, then starts a download with
						// autoplay; a failed start or missing external storage shows a toast. When
						// canDownload is false nothing is started.
						if (canDownload(audioItem.uri))
						{
							String uri = audioItem.uri;
							if (uri != null && uri.length() > 0)
							{
								if (StorageChecker.isExternalStorageAvailable())
								{
									audioCacheService.setProgress(audioItem.uri, getSeekPosition());
									if (!audioCacheService.startDownload(uri, false, true, Podcast2105.buildPlayIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId())))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									return;
								}
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
				}
				else
				{
					// Local files, assets and live streams skip the cache checks; the position is
					// still stored when the cache service is bound.
					Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", position);
					if (audioCacheService != null)
						audioCacheService.setProgress(audioItem.uri, position);
					setStatusText(CacheStatus.PLAYING);
					startAndBindService(intent);
				}
			}
		}
	}

	
	/**
	 * Looks the bar up lazily; does nothing if the layout has no download_progress view.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}


	private void updateCacheStatus(String file)
	{
		// Without the cache service the status text is left unchanged.
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getState(file);
			setStatusText(status);
		}
	}


	private void setStatusText(CacheStatus status)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the text; any other state shows the label from
			// CacheStatus.getLabel.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}


	/**
	 * Used for free text such as buffering, download progress and error messages, which the next
	 * setStatusText overwrites.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	
	private void restoreProgress(String file)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(file);
			// Only a positive saved position moves the seek bar, so 0 leaves it as it is; e.g. a
			// saved 90000 sets progress 90000 and the matching TimeFormatter text.
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				String time = TimeFormatter.formatTime(progress);
				setCurrentTimeText(time);
			}
		}
	}


	private String getCurrentFile()
	{
		// Returns the shown item's uri, or an empty string when there is no playlist or no item at
		// trackIndex.
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		return "";
	}
	
	
	private CacheStatus resolveCacheStatus(String file, CacheStatus defaultStatus)
	{
		// The cache state wins unless it is NONE; e.g. NONE with default PLAYING gives PLAYING,
		// while DOWNLOADED stays DOWNLOADED. Without the cache service the default is used.
		CacheStatus status = audioCacheService != null ? audioCacheService.getState(file) : CacheStatus.NONE;
		if (status != CacheStatus.NONE)
			return status;
		return defaultStatus;
	}


	private void resetSeekBar()
	{
	    if (seekBar == null)
	    	seekBar = findViewById(R.id.seekbar);
	    if (seekBar != null)
	    	seekBar.setProgress(0);
	    // The time text resets even when no seek bar is found.
	    setCurrentTimeText("0:00");
	}
	

	private void updateSeekBar()
	{
		// Always looked up again, because onStop drops the seek bar reference.
		seekBar = findViewById(R.id.seekbar);
	    if (seekBar != null && audioService != null)
	    {
		    boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	    											&& audioService.currentTrackIndex == trackIndex; 
		    // Live service data is used only when the service is prepared and on this track;
		    // progressUpdater is then scheduled after 1000 ms while playing.
		    if (audioService.isPrepared() && isCurrentTrack)
		    {
	    		seekBar.setMax(audioService.getDuration());
		    	int progress = audioService.getCurrentPosition();
				String time;
		    	if (progress > 0)
		    	{
		    		seekBar.setProgress(progress);
					time = TimeFormatter.formatTime(progress);
		    	}
		    	else
		    	{
		    		seekBar.setProgress(0);
					time = "0:00";
		    	}
				setCurrentTimeText(time);
				int duration = audioService.getDuration();
				time = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
		    	setTotalTimeText(time);
		    	if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
		   }
		   else
		   {
			   // Otherwise the seek bar shows the position saved in the cache for the shown uri,
			   // or 0 when nothing was saved.
			   AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			   if (audioCacheService != null && audioItem != null)
			   {
					int progress = audioCacheService.getProgress(audioItem.uri);
					String time;
			    	if (progress > 0)
			    	{
			    		seekBar.setProgress(progress);
						time = TimeFormatter.formatTime(progress);
			    	}
			    	else
			    	{
			    		seekBar.setProgress(0);
						time = "0:00";
			    	}
					setCurrentTimeText(time);
			   }
			   else
			   {
		    		seekBar.setProgress(0);
			   }
		   }

	        // Replaced on every call. Only touch changes act, and only with a bound service: they
	        // seek it when it is on this track and store the position in the cache, so dragging on
	        // another episode sets where it will start.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	        {
	            @Override
	            public void onProgressChanged(SeekBar s, int progress, boolean fromTouch)
	            {
	                if (fromTouch && audioService != null)
	                {
    					boolean isCurrentTrack = playlist != null
	    											&& playlist.isSamePlaylist(audioService.getPlaylist())
	    												&& audioService.currentTrackIndex == trackIndex; 
	                    if (isCurrentTrack)
	                    	audioService.seekTo(progress);
	                    String time = TimeFormatter.formatTime(progress);
	                    setCurrentTimeText(time);
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFile(), progress);
	               }
	            }
	            
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {}
	            
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar)
	            {
	            }
	        });
	            
		    // The pause button shows only when the service is playing this exact track.
		    updateControls(audioService.isPlaying() && isCurrentTrack);
        }
	}
	
	
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// The index changes only after the item is found, so an invalid index leaves the
				// shown episode as it was.
				this.trackIndex = trackIndex;
				
				String title = audioItem.title;
				String description = audioItem.description;
				String date = audioItem.date;
				
				// Dates DateParser understands become relative text at minute resolution with
				// abbreviated units and months; others are shown as given, and a missing date
				// hides the date view.
				if (date != null && date.length() > 0)
				{
					Date dateValue = DateParser.parse(date);
					Date currentDate = new Date();
					if (dateValue != null)
					{
						date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(),
									currentDate.getTime(),
									DateUtils.MINUTE_IN_MILLIS,
									DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(); 
					}
					else
						date = audioItem.date;
				}
				else
					date = "";
				
				TextView titleText = findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
					
				TextView trackText = findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// trackIndex is 0-based, so index 0 of a 5-item playlist passes 1 and 5 to
					// R.string.x_of_y.
					String trackMessage = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackMessage);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}
					

			    TextView dateText = findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}
			    
			    TextView descriptionText = findViewById(R.id.description_text);
			    if (descriptionText != null)
			    	descriptionText.setText(description != null ? description : getString(R.string.no_description));

			    TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
			    TextView artistText = findViewById(R.id.artist_text);
				if ("".length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
			    		artistText.setText("");
			    		artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(audioItem.uri);
								
				// The download bar stays only while the file is downloading.
				CacheStatus status = audioCacheService != null ? audioCacheService.getState(audioItem.uri) : CacheStatus.NONE;
				if (status != CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				restoreProgress(audioItem.uri);

				String text;
				// duration is in seconds; e.g. 125 sets the seek bar max to 125000 and
				// formatSeconds(125) as total text. A zero duration leaves both as they were.
				if (audioItem.duration > 0)
				{
					int duration = audioItem.duration * 1000;
					text = TimeFormatter.formatSeconds(audioItem.duration);
			    	setTotalTimeText(text);
			
					if (getSeekBar() != null)
						seekBar.setMax(duration);
				}
				
				updateGoToItem();
				updateMenuItems();
				
				// Mirrors the service's playback state in the same way AudioServiceReceiver does
				// for STATE_CHANGED, so a freshly shown track starts with matching buttons, blink
				// and status.
				if (audioService != null)
				{
					updateControls(audioService.isPlaying());
					PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();
						CacheStatus statusToSet = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(statusToSet);
					}
					else if (state == PlaybackState.Paused)
					{
						stopBlink();
						setStatusText(CacheStatus.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlink();
						CacheStatus statusToSet = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(statusToSet);
					}
					else if (state == PlaybackState.Preparing)
					{
						startBlink();
					   	if (playlist != null)
					   	{
							AudioItem item = playlist.getItem(this.trackIndex);
							if (item != null && item.isRemote())
							{
								// Buffering is shown only for a remote item that is not cached.
								boolean needBuffering = audioCacheService == null || !audioCacheService.isCached(item.uri);
								if (needBuffering)
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			
				
				getActivityTitleForAnalytics();
				// The category wraps the podcast name from AnalyticsIds as "Podcast (" + name +
				// ")", with the episode title as the label.
				String podcastId = AnalyticsIds.getName(this, podcastIndex); 
				String category = "Podcast (" + podcastId + ")";
				Analytics.trackEvent(category, "Show Track", title);
	
			}
		}
	}
	
	
    @Override
	protected void onPause()
    {
    	super.onPause();
    }
    
    
    @Override
	protected void onResume()
    {
    	super.onResume();
    }

    
    @Override
	protected void onDestroy()
    {
    	super.onDestroy();
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    
    @Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}


	private SeekBar getSeekBar()
	{
	    if (seekBar == null)
	    	seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}


	/**
	 * 0 when the seek bar can't be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	

	private void setCurrentTimeText(String text)
	{
	    if (currentTimeText == null)
	    	currentTimeText = findViewById(R.id.time_current);
	    if (currentTimeText != null)
	    	currentTimeText.setText(text);
	}
	

	private void setTotalTimeText(String text)
	{
	    if (totalTimeText == null)
	    	totalTimeText = findViewById(R.id.time_total);
	    if (totalTimeText != null)
	    	totalTimeText.setText(text);
	}
	

	private void startBlink()
	{
		// Blinking needs currentTimeText already found; before that the timer is not started.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.start();
    		currentTimeText.setVisibility(View.VISIBLE);
		}
	}


	private void stopBlink()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}


	/**
	 * Reposts itself every 1000 ms while the service plays; it ends when playback pauses or stops,
	 * or once onStop nulls seekBar. While paused it still applies the position once.
	 */
	private Runnable progressUpdater = new Runnable()
	{		    
		@Override 
	    public void run()
	    {
		   	if (seekBar != null)
		   	{
		   		if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
		   		{
					boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
												&& audioService.currentTrackIndex == trackIndex; 
		   			if (isCurrentTrack)
		   			{
					   	int progress = audioService.getCurrentPosition();
					   	// A position of 0 or less shows 0:00.
					   	if (progress > 0)
						{
							seekBar.setProgress(progress);
							String time = TimeFormatter.formatTime(progress);
							setCurrentTimeText(time);
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
				   	}
				   	
			   		if (audioService.isPlaying())
					   	seekBar.postDelayed(this, 1000);
	    		}
			}
		}
	};
    
	
	/**
	 * playing picks which button is visible and what a tap on the buttons area does: pause while
	 * playing, play otherwise.
	 */
	private void updateControls(boolean playing)
	{
	    if (playButton == null)
	        playButton = findViewById(R.id.play);

		if (pauseButton == null)
	        pauseButton = findViewById(R.id.pause);

	    if (buttonsView == null)
		    buttonsView = findViewById(R.id.buttons);
	    if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
			
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	
	private void updateMenuItems()
	{
		// Visibility changes only where it differs, and the menu is invalidated once, which reruns
		// onPrepareOptionsMenu. Cancel here shows only while DOWNLOADING.
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isRemote = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(file);
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isRemote && canDownload(file);
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = isRemote && audioCacheService != null && audioCacheService.getState(file) == CacheStatus.DOWNLOADING;
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile());
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	
	private void updateGoToItem()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean visible = goToCurrentTrackItem.isVisible();
			// Visible when the service holds this playlist, a track is shown, and the playlist's
			// current index differs from it; the menu is invalidated only on a change.
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
									&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (visible != newVisible)
			{
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
       		// Plays in the preferred mode and records a Play event.
       		playWithMode(playerMode);
			
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast2105");
		}
	}
	
	
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
		

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			
			// The binder keeps the service in a reference whose get can return null; then the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
	
			serviceBound = true;

			updateSeekBar();
			
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Same playlist: adopt the service's instance so index and state are shared. A
					// different playlist is replaced only when the service is not preparing,
					// playing or paused, so other active playback is not cut off. A missing or
					// empty service playlist is always replaced.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else if ((servicePlaylist.state != PlaybackState.Preparing)
								&& (servicePlaylist.state != PlaybackState.Playing)
								&& (servicePlaylist.state != PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Reruns onPrepareOptionsMenu now that audioService is set.
				supportInvalidateOptionsMenu();
				
				// A paused service on this track stops the blink, matching the paused look.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
						stopBlink();
				}
			}
			else
			{
				// Without its own playlist, the screen adopts the service's playlist only for
				// player type 2 and when it was made for this activity class, by full class name
				// or classNameFragment, then shows its current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String cls = Podcast2105_Episode.this.getClass().getName();
						if (cls.equals(servicePlaylist.activityClassName) || cls.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
	    
	    @Override
	    public void onServiceDisconnected(ComponentName name)
	    {
			// Clearing serviceBound lets the next onStart bind again only after onStop resets
			// serviceBinding.
			serviceBound = false;
			audioService = null;
	    }
	};


	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		String playbackStateString = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
	    		int playerType = intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
	    		AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.CURRENT_ITEM");
 
	    		// Broadcasts for another player type, another item, or a playlist whose current
	    		// index is not the shown track reset the controls to the idle look.
	    		if (playerType != 2 || playlist == null || currentItem == null
	    			  || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameItem(playlist.getCurrentItem()))
	    		{
			    	resetSeekBar();
    				updateControls(false);
    				startBlink();
	    		}
	    		else
	    		{
	    			// valueOf throws for a null or unknown STATE extra.
	    			PlaybackState state = PlaybackState.valueOf(playbackStateString);
					updateControls(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();
						CacheStatus statusToSet = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(statusToSet);
					}
					else if (state == PlaybackState.Paused)
					{
						stopBlink();
						setStatusText(CacheStatus.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlink();
						CacheStatus statusToSet = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(statusToSet);
					}
					else if (state == PlaybackState.Preparing)
					{
						startBlink();
					   	if (playlist != null)
					   	{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								boolean needBuffering = audioCacheService == null || !audioCacheService.isCached(item.uri);
								if (needBuffering)
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}
							
					// Go to current track is rechecked only when playback starts.
					if (state == PlaybackState.Playing)
						updateGoToItem();
	    		}
	    	}
	    	else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action))
	    	{
	    		// Only the shown file updates the seek bar, and the position is also stored as its
	    		// resume point in the cache.
	    		String file = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
	    		if (isCurrentFile(file))
	    		{
					int position = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						String time = TimeFormatter.formatTime(position);
						setCurrentTimeText(time);
					}
					
					if (audioCacheService != null)
						audioCacheService.setProgress(file, position);
				}
	    	}
	    	else if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    		// Only a change of index in this playlist redraws; a repeat broadcast for the
	    		// shown track is ignored.
	    		int trackIndex = intent.getIntExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", -1);
		    	if (trackIndex != Podcast2105_Episode.this.trackIndex && isPlaylistActive())
		    		showTrack(trackIndex);
	    	}
	    	else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action))
	    	{
	    		// Service errors carry no file to filter on; the status shows ERROR whenever the
	    		// service is bound.
	    		if (audioService != null)
	    			setStatusText(CacheStatus.ERROR);
	    	}
	    }    
	    
	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action))
	    	{
				String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
				// Either cache file loaded in onStart or the cache connection refreshes the menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast2105_cache.dat")))
					updateMenuItems();
	    	}
	    	else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING".equals(action))
	    	{
				String uri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
						updateMenuItems();
				}
	    	}
	    	else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action)
	    			   || "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	    	{
				String uri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
    				// Both DOWNLOADED and ALREADY_IN_CACHE end the download on screen: bar hidden,
    				// menu refreshed, status DOWNLOADED.
    				hideDownloadProgress();
    				updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					if (uri != null && audioCacheService != null && playlist != null)
					{
						int currentPosition = -1;
						if (isPlayingCurrentTrack())
							currentPosition = audioService.getCurrentPosition();
						// -1 marks "no service on this track". In that case only the state is
						// stored, without a position.
						if (currentPosition != -1)
							audioCacheService.setProgressState(uri, currentPosition, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setState(uri, CacheStatus.DOWNLOADED);
					}
				}
				
	    	}
	    	else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action))
	    	{
				String uri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// The deleted message stays 4500 ms, then the status is rebuilt from the
					// playback state first and the cache state second.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						Runnable dismissStatusRunnable =
							new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatusText(CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheStatus.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getState(getCurrentFile()));
									}
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getState(getCurrentFile()));

									updateMenuItems();
								}
							};
						handler.postDelayed(dismissStatusRunnable, 4500L);
					}
					Toast.makeText(Podcast2105_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
	    	}
	    	else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action))
	    	{
				String uri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
    				setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
    			}
	    	}
	    	else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action))
	    	{
				String uri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					String message = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheStatus.ERROR);
					updateMenuItems();
				}
	    	}
	    	else if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{
				String file = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String statusString = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATUS");
					if (statusString != null)
					{
						// valueOf throws for a STATUS extra that names no CacheStatus constant.
						CacheStatus status = CacheStatus.valueOf(statusString);
	    				setStatusText(status);
	    				updateMenuItems();
					}
				}
	    	}
	    }
	}
	
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				// The shared audio_cache.dat is selected first and this podcast's
				// Podcast2105_cache.dat merged in, in the same order as onStart.
				audioCacheService.selectCacheFile("audio_cache.dat");
				audioCacheService.mergeAndLoad("Podcast2105_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateCacheStatus(audioItem.uri);
						boolean playingCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
															&& audioService.currentTrackIndex == trackIndex;
						// When the service is on this track, its live position is left to
						// updateSeekBar instead of the saved one.
						if (!playingCurrentTrack)
							restoreProgress(audioItem.uri);
					}
	    			updateMenuItems();
				}
			}
		}
	    
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS".equals(action))
	    	{
				String uri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					long progressBytes = intent.getLongExtra("com.SoldeDex.andapps16.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.SoldeDex.andapps16.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows progress of total and the bar stays
					// visible until scaled progress reaches the scaled total; both counts go
					// through TimeFormatter.toProgressUnits so max and progress share units.
					// Without a total only the bytes so far are shown.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						int scaledProgress = TimeFormatter.toProgressUnits(progressBytes);
						int scaledTotal = TimeFormatter.toProgressUnits(totalBytes);
						
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
	    	}
	    	else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED".equals(action))
	    	{
	    		String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	    		{
	    			setStatusText(CacheStatus.CANCELLED);
	    			// A cancel from the downloader hides the bar, which the cache service's own
	    			// CANCELLED broadcast does not.
	    			hideDownloadProgress();
	    			updateMenuItems();
	    		}
	    	}
			else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR".equals(action))
			{
	    		String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	    		{
					String message = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheStatus.ERROR);
	    			hideDownloadProgress();
	    			updateMenuItems();
	    		}
			}
	    }
	}

	
	@Override
	protected boolean isDetailActivity() { return true; }

	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		// -1 leaves the backgrounds unchanged; textColor is passed on, and -1 there falls back to
		// the toolbar theme.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null)
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(textColor);
	}
	

	private void applyToolbarColor(int textColor)
	{
		// When the theme has no toolbar theme id, the last text color is kept, which starts as
		// 0xDFFFFFFF. SRC_IN tints the button images with the color while keeping their shape.
		if (textColor == -1)
		{
			int toolbarThemeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				textColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId));
				this.textColor = textColor;
			}
		}
		else
			this.textColor = textColor;

		ImageView button = findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		button = findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView text = findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.textColor);
		text = findViewById(R.id.status_text);
		if (text != null)
			text.setTextColor(this.textColor);
		text = findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(this.textColor);
		
		text = findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(this.textColor);
		text = findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(this.textColor);
	}
	
	
	@Override
	protected boolean isToolbarEnabled() { return true; } 
	

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.hasTheme(this, "material");
	}
	

	@Override
	protected boolean getHandleCustomWindowColor() { return false; } 
	
	
	@Override
	public void onDelayedAdLoad()
	{
		// Loads the ad again into the same layout that onCreate used.
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from R.array.activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast2105_activity_title);
	}
	

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

}
