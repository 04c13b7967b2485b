/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through bound and started services. The playlist is either built from resource
 * arrays in onCreate or loaded and expanded by Podcast1974_PlaylistManager, whose result comes
 * back as a local broadcast and is handed over through that class's static current playlist.
 * onStart binds AudioService and AudioCacheService and registers four broadcast receivers; onStop
 * saves state, cancels CacheSyncTask and undoes each binding and registration. Each service
 * connection syncs the playlist with the player and runs CacheSyncTask, which reconciles cache
 * entries with files on disk and with what is playing.
 */
package com.SoldeDex.andapps16;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the player buttons and as PlaylistAdapter's row-click and
 * context-menu callback, so refreshList passes this activity to the adapter three times over.
 */
public class Podcast1974 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {
    /**
     * Set up in onCreate before any playlist arrives; refreshList, the receivers and onStop cast
     * its adapter to PlaylistAdapter, so it must not be given another adapter type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreateOptionsMenu only while needRefresh holds, otherwise null; the refresh
     * animation methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested is set before each
     * bindService call so onStart does not bind a second time while a connection is still pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pairing for the cache service: audioCacheStarting guards the start-and-bind in onStart,
     * audioCacheBound is set once the binder arrives, and onStop clears both together with
     * audioCacheService.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;

    private boolean retainingConfig;
    /**
     * True when the resource arrays say the list needs expanding by the playlist manager; saved as
     * PlaylistIsExpandable and gating the JSON load in onCreate, the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Records that a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu replays startRefreshAnimation while it is set, and it survives
     * recreation as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; turned on for expandable
     * playlists and saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Gate context menu groups 1, 2 and 3 in onContextItemSelected; with a flag false the matching
     * group is consumed without any action.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled adds the share row to each context menu and permits group 4; shareMenuShown
     * keeps the toolbar share item instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Toggled by the blinkTimer runnable after each visibility change it applies.
     */
    private boolean blinkVisible = false;

    /**
     * Static, so its value is shared by every instance of this activity; it gates the download
     * entries of the context menu.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    /**
     * The list this screen shows. It may be replaced by the service's own instance when both hold
     * the same playlist, or by the manager's current playlist after a load or expand broadcast, so
     * code must re-read the field rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * Obtained through audioConnection; kept after onServiceDisconnected and set to null only in
     * onDestroy, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Obtained through cacheConnection and nulled in onStop when unbinding; several context menu
     * actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Every receiver below is registered with this local manager, so only broadcasts sent inside
     * this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Nulled in onStop; progressUpdater and the POSITION_CHANGED branch do nothing while it is
     * null. The text views are looked up lazily by id and cached in their fields.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last status message shown in the track title view, saved as StatusText and reapplied by
     * onCreate after recreation.
     */
    private String statusText;

    /**
     * Track info dialog contents, filled by showTrackInfo, saved in onSaveInstanceState under
     * TrackInfo keys, restored in onCreate and read by onPrepareDialog for dialog 2; an empty
     * artist, album, year, shoutcast or description hides that section, and an empty title shows
     * track_has_no_title.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info dialog 3 is fetching; parcelled under GettingTrackInfo so a recreated
     * activity can restart the fetch, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, cancelled with interruption from the progress dialog's cancel
     * listener and from onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Only the latest CacheSyncTask is held; each new start overwrites the field, and onStop
     * cancels just that one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Compared by isNewHtml against a stream uri and kept across recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private AudioCacheControl cacheSnapshot;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. It is consumed
     * once, by refreshList or by the service connection, whichever runs with audioService present.
     */
    private int autoPlayTrack = -1;
    /**
     * The set-as-sound request held while permission dialogs are open; -1 in both means nothing is
     * pending, and each denial, cancel or completion resets them.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private int defaultFlagsW = -0x20000001;
    private int defaultFlagsX = -0x20000001;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode so repeated taps replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * showingTrackInfo stays true from showTrackInfo until the dialog's OK or cancel; while it
     * holds, onSaveInstanceState records the scroll offset in trackInfoScrollY, which
     * onPrepareDialog scrolls back to.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    int accentColor = -1;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    private boolean autoPlay;

    /**
     * Created while the activity object is built on the main thread, so its posts run there;
     * showTrackInfo and onPrepareDialog post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Links this activity to AudioService: on connect it decides whether the service or the
     * activity supplies the playlist, starts a cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder holds the service through serviceReference, and the get() result is
            // checked for null below before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                // Callback to populate playlist with currently playing AudioItem
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // With nothing queued in the service, this playlist is handed over and the service
                // is told to use the cache. If the service holds a different playlist, neither
                // branch runs and playback of that list is left alone.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // There is no playlist and no audio currently playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // The service already holds this playlist
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Run on every connect because the play states that CacheSyncTask writes depend on
                // audioService, which may have been missing until now.
                cacheTask = new CacheSyncTask();

                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // autoPlayTrack comes from the launching intent and wins over autoPlay. Both are
                // cleared, so a later reconnect does not start playback again. As in refreshList,
                // they start playback only when the service is stopped, or paused on another list.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // podcast, mayPlay is true and track 3 starts; paused on this same list, mayPlay
                // is false and the paused track stays, yet both fields are still cleared.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show go-to-current-track now that
            // audioService is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    /**
     * Links this activity to AudioCacheService, loads the cache files and gives the adapter the
     * cache so rows can show download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // The shared cache file is selected first, then mergeAndLoad is given this activity's
            // own file; onStart repeats the same pair when already bound, and a LOADED broadcast
            // for either name triggers another sync.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast1974_cache.dat");

            // The cache is switched on for the player only when it is playing this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // A new sync per connect, since the cache entries were unavailable to any run made
            // before the binder arrived.
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The adapter loses its cache below, so rows stop consulting a service that is gone,
            // and the snapshot is dropped.
            audioCacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheControl) null);
            }
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; blinkVisible is applied
     * first and toggled after, so starting from false the first tick hides the view and the second
     * shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label, then reposts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop, or
     * when seekBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;

            int position = audioService.getCurrentPosition();
            // -1 means the service has no position; the label then reads 0:00 instead of a
            // formatted time.
            if (position != -1) {
                seekBar.setProgress(position);

                // Found by id the first time it is needed and cached in the field for later runs.
                if (timeCurrentView == null) {
                    timeCurrentView = findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(TimeFormatter.formatTime(position));
                }
            } else {
                seekBar.setProgress(position);

                if (timeCurrentView == null) {
                    timeCurrentView = findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reacts to AudioCacheService broadcasts by redrawing rows, confirming deletions, resyncing
     * after a cache file loads, or showing error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A status change may affect any row, so the whole list is redrawn.
            if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only when the deleted uri is an item of this playlist;
                    // deletions for other lists pass silently.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast1974.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                // Only the two cache files this activity loads trigger a resync and redraw; LOADED
                // broadcasts for other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast1974_cache.dat"))) {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do for a cancelled download
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                // An empty or missing message shows nothing.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast1974.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts for playback state, seek position and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this playlist, so this receiver
            // never moves the seek bar or redraws rows for another podcast's playback.
            if (!isPlayingThisPlaylist()) return;

            if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changes need no update here
            } else if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error replaces the track title text and, through statusText, survives
                    // recreation.
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // No feedback is shown for these broadcasts
            if ("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SoldeDex.andapps16.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes over playlists produced by Podcast1974_PlaylistManager and drives the refresh spinner
     * from its load, expand and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            boolean updateService;
            // A loaded playlist replaces this screen's list. updateService is evaluated before
            // playlist is reassigned, so it compares the service's list with the one shown so far:
            // the service follows the new list only if it had none or was on this one.
            if ("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service follows the new playlist if it holds none or this one
                updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Take over the loaded playlist with the default repeat and shuffle modes
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field; null means there is
                // nothing to take and the broadcast changes nothing.
                currentPlaylist = Podcast1974_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Also sync the playlist with the current Playlist
                    syncPlaylist(playlist);
                    // syncPlaylist above has copied the player's current index and state onto the
                    // new list; refreshList rebinds the adapter and savePlaylist sends the manager
                    // a SAVE request for the JSON file.
                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources through an
                // EXPAND request, which also starts the spinner.
                expandPlaylist();
            } else if ("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Take over the expanded playlist with the default repeat and shuffle modes
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                currentPlaylist = Podcast1974_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike the loaded case there is no savePlaylist call here; expandPlaylist
                    // already passes SAVE_AFTER_EXPANDING to the manager.
                    syncPlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager offered no playlist.
                stopRefreshAnimation();
            } else if ("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorPlaylistState = intent.getStringExtra("com.SoldeDex.andapps16.PlaylistManager.extra.STATUS");
                if (errorPlaylistState != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the STATUS extra must carry an exact
                    // constant name.
                    PlaylistStatus errorState = PlaylistStatus.valueOf(errorPlaylistState);
                    // Only an expanding error stops the spinner; loading and saving errors leave
                    // the screen as it is, and other statuses match no case.
                    switch (errorState) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles AudioCacheService entries for each item of the playlist on a background thread:
     * downloaded files are checked on disk, queued downloads resume, stale play markers are
     * cleared and the current track gets the player's state. It returns whether anything changed,
     * and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... params) {
            // The fields are read once, as the main thread may null or replace them meanwhile.
            final Playlist playlist = Podcast1974.this.playlist;
            final AudioService audioService = Podcast1974.this.audioService;
            final AudioCacheService audioCacheService = Podcast1974.this.audioCacheService;
            boolean updateUI = false;
            if (playlist != null && audioCacheService != null) {
                // Without readable storage no file is checked, so every file counts as missing;
                // without a network, queued downloads stay queued.
                boolean checkDownloadFiles = StorageChecker.isExternalStorageReadable();
                boolean resumeDownloads = StorageChecker.isNetworkAvailable();

                if (audioService != null) {
                    AudioItem nowPlaying;
                    // With another playlist playing, nowPlaying is AudioItem.empty(), which gives
                    // isSameItem a non-null item to compare against.
                    boolean isThisTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisTheCurrentPlaylist) {
                        nowPlaying = audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    int totalCount = playlist.size();
                    for (int i = 0; i < totalCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentSong = audioItem.isSameItem(nowPlaying);
                        // Items with no cache entry go straight to the play-state step further
                        // down.
                        if (audioCacheService.hasEntry(uri)) {
                            // Cache entry exists
                            CacheItem item = audioCacheService.getItem(uri);
                            // Example: an entry marked DOWNLOADED but not kept gets keep set if
                            // its file is on disk, or drops back to NONE if the file is gone;
                            // either way the list needs a redraw.
                            if (!item.keep) {
                                if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (checkDownloadFiles) {
                                        if (audioCacheService != null && item.filename != null
                                                && item.filename.length() > 0) {
                                            String path = audioCacheService.getCachePath(item.filename);
                                            fileExists = new File(path).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updateUI = true;
                                }
                            } else {
                                // A kept entry whose file may have gone missing
                                boolean fileExists = false;
                                if (checkDownloadFiles) {
                                    if (audioCacheService != null && item.filename != null
                                            && item.filename.length() > 0) {
                                        String path = audioCacheService.getCachePath(item.filename);
                                        fileExists = new File(path).exists();
                                    }
                                }
                                // Only a lost file changes a kept entry, by clearing keep; a
                                // present file leaves it untouched and asks for no redraw.
                                if (!fileExists) {
                                    audioCacheService.setKeep(uri, false);
                                    updateUI = true;
                                }
                            }
                            CacheItem.CacheStatus status = item.status;
                            // A queued entry restarts its download only with a network, and only
                            // for a remote item that is not a live stream.
                            if (resumeDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(uri, false);
                                    }
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING marker on any other track, or on any
                                // track while another list plays, is turned into STOPPED.
                                if (!isCurrentSong || !isThisTheCurrentPlaylist) {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    updateUI = true;
                                }
                            }
                        }
                        // The current track mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped player leaves its entry as the
                        // steps above set it.
                        if (isThisTheCurrentPlaylist && isCurrentSong) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                updateUI = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                updateUI = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service the same file checks run but no play states are
                    // touched; the continue statements skip the redraw flag when nothing changed,
                    // so updateUI turns true only after a reset or a keep-flag change.
                    int totalCount = playlist.size();
                    for (int i = 0; i < totalCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            // Cache entry exists
                            CacheItem item = audioCacheService.getItem(uri);
                            if (!item.keep) {
                                if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = false;
                                if (checkDownloadFiles) {
                                    if (audioCacheService != null && item.filename != null
                                            && item.filename.length() > 0) {
                                        String path = audioCacheService.getCachePath(item.filename);
                                        fileExists = new File(path).exists();
                                    }
                                }
                                if (fileExists) {
                                    audioCacheService.setKeep(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                // A kept entry whose file may have gone missing
                                boolean fileExists = false;
                                if (checkDownloadFiles) {
                                    if (audioCacheService != null && item.filename != null
                                            && item.filename.length() > 0) {
                                        String path = audioCacheService.getCachePath(item.filename);
                                        fileExists = new File(path).exists();
                                    }
                                }
                                if (fileExists) {
                                    continue;
                                }
                                audioCacheService.setKeep(uri, false);
                            }
                            updateUI = true;
                        }
                    }
                }
            } else if (playlist != null) {
            }
            // Boxed to match the AsyncTask result type.
            return new Boolean(updateUI);
        }

        /**
         * Runs on the main thread and redraws rows only when the scan changed an entry and the
         * task was not cancelled.
         */
        @Override
        protected void onPostExecute(final Boolean updateUI) {
            if (!isCancelled()) {
                if (updateUI) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the PendingIntent that makes AudioService play trackIndex of this playlist, passed as
     * the autoplay intent of a download in group 11. It names the playlist by id, carries the
     * manager's action prefix and an optional title, and nests a second PendingIntent for the
     * manager's LOAD of Podcast1974_playlist.json.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_MANAGER_PREFIX", Podcast1974_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.SoldeDex.andapps16.extra.TITLE", title);
        }

        Intent loadIntent = Podcast1974_PlaylistManager.createLoadIntent(context, "Podcast1974_playlist.json");
        // The inner PendingIntent gets a fresh request code from IdGenerator, since PendingIntents
        // whose intents differ only in extras and share a request code are treated as the same
        // one.
        intent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        // The caller supplies the outer request code for the same reason; with flags 0 an existing
        // matching PendingIntent is returned unchanged.
        return PendingIntent.getService(context, requestCode, intent,
                0);
    }

    /**
     * Builds share text: the title followed by album, artist and a formatted date in parentheses,
     * whichever are present, then the uri, all passed into the listening_to string. Example: title
     * Intro, album Live, artist Ann and no date give Intro (Live, Ann), a space and the uri.
     * Without a title only the uri is used, and a null item formats an empty string.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String metaTitle = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            String itemAlbum = audioItem.album;
            String itemArtist = audioItem.artist;
            String itemYear = audioItem.date;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                metaTitle = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    metaTitle += " (";
                    if (hasAlbum) {
                        metaTitle += itemAlbum;
                        if (hasArtist) {
                            metaTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown with an
                            // abbreviated date format for the device locale.
                            Date date = DateParser.parse(itemYear);
                            metaTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            metaTitle += itemArtist;
                            if (hasYear) {
                                Date date = DateParser.parse(itemYear);
                                metaTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(itemYear);
                                metaTitle += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    metaTitle += ")";
                }
                if (metaTitle.length() > 0) {
                    metaTitle += " ";
                }
                metaTitle += audioItem.uri;
            } else {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    metaTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, metaTitle);
    }

    /**
     * First step of setting a track as a sound: remembers the request, asks for
     * WRITE_EXTERNAL_STORAGE when it is missing, and otherwise calls setAsSound directly. The
     * soundType 1, 2 or 3 doubles as the permission request code so onRequestPermissionsResult can
     * map the answer back.
     */
    private void playWithPermission(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the user has refused before, a confirm dialog explains the need first; OK
            // requests the permission, while cancel or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast1974.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        Podcast1974.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
            // The request resumes in onRequestPermissionsResult, which reads the pendingTrackIndex
            // stored above.
            return;
        }

        // Request codes 1, 2 and 3 map to ringtone, notification and alarm types
        switch (soundType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            // Group 3 becomes sound type 4, the value getSoundTypeName treats as an alarm.
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        // Cleared once the request has been handed to setAsSound.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Podcast1974_playlist.json, passing how old a saved
     * copy may be. The outcome comes back to PlaylistManagerReceiver: a loaded list is taken over,
     * while PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        Intent intent = new Intent("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.action.LOAD", null, this,
                Podcast1974_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", "Podcast1974_playlist.json");
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields and opens dialog 2 on the main thread once a fetch completes.
     * Both fetch fields are cleared first, so a later cancel of dialog 3 finds no task to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no stream data. Example: item title Radio with song title Tune
                    // gives Radio, two line separators, then Tune; the shoutcast text lists online
                    // status, listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackShoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackShoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackShoutcast += lineSeparator + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for items shown this way.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly shown dialog starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; dismissing by back or
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True for any non-null uri other than lastBadHtml; null gives false. With lastBadHtml null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the message for instance state and writes it into the track title view, looked up
     * lazily and skipped when the layout lacks it.
     */
    private void setStatusText(final String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * On Android M and later, writing system settings needs a separate grant: this asks through a
     * confirm dialog, then opens the system screen for this package with request code 50.
     * onActivityResult checks the grant again and continues the pending request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SoldeDex.andapps16"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    /**
     * Copies the player's current index and playback state onto a playlist and then makes the
     * service play from it. If the service holds a different playlist, it returns without handing
     * anything over.
     */
    private void syncPlaylist(final Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            if (!audioServicePlaylist.equals(this.playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // Example: the service's list says index 4, but the item it is actually playing
                // sits at index 2 of the new list; the check below fails, the item is looked up by
                // identity and then by uri, and index 2 becomes current. A position not valid in
                // the new list is not applied.
                int srcPos = audioServicePlaylist.getCurrentIndex();

                if (srcPos == -1 || !AudioItem.areEqual(audioServicePlaylist.getItem(srcPos), audioService.getCurrentItem())) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        srcPos = playlist.indexOf(currentAudioItem);
                        if (srcPos == -1) {
                            srcPos = playlist.indexOfUri(currentAudioItem.uri);
                        }
                    } else {
                        srcPos = -1;
                    }
                }
                if (playlist.isValidIndex(srcPos)) {
                    playlist.setCurrentIndex(srcPos);
                }
            }
            // State is copied whenever the service holds a list, including when that list is the
            // same object as this.playlist.
            playlist.state = audioService.getPlaybackState();
        }
        // Reached also when the service had no list at all, which then receives this one.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
    }

    /**
     * Starts playback of one row: the index is set on the list first, the item comes from the
     * adapter, and the service receives the playlist, cache use and a play intent. No item or no
     * service ends the call after the index change.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", index);
        if (audioCacheService != null) {
            // Resumes where the cache remembered; a negative value means no saved position, so no
            // SEEK_TO is sent.
            int progress = audioCacheService.getProgress(audioItem.uri);
            if (progress >= 0) {
                intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", progress);
            }
        }
        startService(intent);
        // Dropped so setStatusText looks the view up again.
        trackTitleView = null;
        // Binds if the bind from onStart has not completed; serviceBindRequested keeps onStart
        // from binding again.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Validates, then hands the track to SetRingtoneService. Each failure shows its own toast and
     * returns: no mounted external storage, no playlist, a bad index, or a live stream. A
     * ringtone, type 1, is also refused when TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having a phone radio.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean useMno = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (!useMno && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name for toasts; any other value throws. Every call
     * in this class passes one of those three.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Yields podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the list from the resource arrays by the playlist manager. An empty
     * playlist with this id, manual advance, no repeat and the detail activity name becomes the
     * manager's current playlist before the EXPAND request, which carries the array ids, the JSON
     * name and a save-afterwards flag. The spinner starts here and stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast1974_PlaylistManager.class);

        Playlist.PlaylistBuilder builder;
        Playlist newPlaylist;
        builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast1974/podcast_playlist_195673_57219_1974";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast1974_Episode";
        newPlaylist = builder.build();
        Podcast1974_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast1974_track_files);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast1974_track_titles);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast1974_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast1974_track_types);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", "Podcast1974_playlist.json");
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and runs a pending
     * auto-play. The adapter is created once and afterwards only given the new playlist and cache.
     * Without audioService the auto-play fields stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast1974));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // listIndex is written by savePosition in onPause and before a refresh; it is 0 when
            // never saved.
            int listPosition = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                boolean isThisTheCurrentPlaylist;

                // Example: AutoPlayTrack 2 with the service stopped plays row 2; with the service
                // playing anything, nothing starts; either way autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    isThisTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isThisTheCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlay) {
                    isThisTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isThisTheCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending, so autoPlay is left as it is.
                    return;
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Shuffle mode given to newly built playlists and tested by the shuffle button.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index into this activity's private preferences. commit writes
     * synchronously, so the values are stored before the call returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * With the menu item present, the refresh_progress layout replaces its action view at once and
     * the deferred flag is cleared; otherwise the flag makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // Start it once the menu item exists
            refreshInProgress = true;
        }
    }

    /**
     * Clears the deferred flag too, so a stop before the menu exists cancels a pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes the playlist as the manager's current playlist before the SAVE request for
     * Podcast1974_playlist.json, the same handover expandPlaylist and onItemClick use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.action.SAVE", null, this,
                Podcast1974_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", "Podcast1974_playlist.json");
        Podcast1974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored. The list is
     * published as the manager's current playlist, then the detail activity opens on the row index
     * through AdLoader.launchAfterAd.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast1974_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast1974_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchAfterAd(Podcast1974.this, new AdLaunchAction(Podcast1974.this, intent));
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action onContextItemSelected
     * runs and its item id is the row position. Local, download-disabled or cached items get play,
     * pause, stop, rewind and delete entries from the playlist's state; remote uncached items get
     * download, stream and cancel entries from the cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean isThisTheCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isThisTheCurrentPlaylist && playlist.isCurrentIndex(position);

            if (audioItem == null || !audioItem.isRemote() || audioItem.isDownloadDisabled() || audioCacheService.isCached(audioItem.uri)) {
                AudioService.PlaybackState state = playlist.state;
                // Play is offered unless this row is the one currently playing; pause appears only
                // while playing or preparing, stop whenever the state is not Stopped.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind appears when there is a position to go back from: the player's for
                    // the current track, the cache's saved progress for other rows.
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                if (downloadEnabled) {
                    String uri = audioItem.uri;
                    CacheItem.CacheStatus downloadState;
                    // Example: a row whose cache state is STREAMING can be downloaded, but
                    // download-and-play is hidden since it is already playing as a stream; QUEUED,
                    // DOWNLOADING, DOWNLOADED and PLAYING offer no download at all.
                    boolean canDownload = audioCacheService != null
                            && (downloadState = audioCacheService.getState(uri)) != CacheItem.CacheStatus.QUEUED
                            && downloadState != CacheItem.CacheStatus.DOWNLOADING
                            && downloadState != CacheItem.CacheStatus.DOWNLOADED
                            && downloadState != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = audioItem.uri;
                // Cancel is offered only during an active download.
                if (audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                uri = audioItem.uri;
                CacheItem.CacheStatus streamState;
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = audioCacheService != null
                        && (streamState = audioCacheService.getState(uri)) != CacheItem.CacheStatus.STREAMING
                        && streamState != CacheItem.CacheStatus.DOWNLOADING
                        && streamState != CacheItem.CacheStatus.DOWNLOADED
                        && streamState != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrack) {
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                }

                // Stop and rewind follow the live player for the current track; other rows offer
                // rewind only with saved progress above 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
        }

        // Share is added to each row's menu even when the cache service is not bound.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast1974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is allowed only under the material theme.
        return Podcast1974.activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write settings screen. A grant continues the pending
     * set-as-sound request with the storage permission step; a refusal drops it. Other codes go
     * only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write settings request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    playWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons: play, pause and stop become intents to AudioService; previous
     * and next go to the service only while it plays this list, and otherwise just move this
     * list's cursor and redraw.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Starts from the list's current index, or 0 without a playlist.
                    startIntent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast1974");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without playback of this list only the highlighted row moves; nothing starts
                    // playing.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String textMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String textMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode; without a playlist it starts from OFF.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the context menu action whose group id onCreateContextMenu chose, using the item id as
     * the row index. For the groups listed here, a case that breaks still reaches return true
     * below, so the item counts as handled even when nothing was done; unknown groups and id -1 go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            Intent startIntent;
            Intent intent;
            Intent stopIntent;
            boolean playing;
            switch (groupId) {
                // Setting a sound first needs write-settings access, then storage permission; with
                // both missing, the first dialog leads to the second through onActivityResult.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            playWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            playWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            playWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                        return true;
                    }
                    break;
                // Shares the track text built by buildTrackTitle; an empty result falls back to
                // listening_to with the name AnalyticsIds.getName returns for accentColor.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = buildTrackTitle(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AnalyticsIds.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem plus dialog 3 make onPrepareDialog start the fetch;
                            // showTrackInfo later removes dialog 3 and shows dialog 2.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Play and stream both go through playTrack, which tells the player to use the
                // cache.
                case 15:
                case 14:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast1974");
                    return true;
                // Pause and stop act only when the row is the current index of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isThisTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (isThisTheCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            startIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(startIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isThisTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isThisTheCurrentPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // Rewind seeks the player to 0 for the current track and clears the cache's saved
                // progress for that uri; other rows only lose their saved progress. playing marks
                // that something was reset and the rows need redrawing.
                case 18:
                    playing = false;
                    if (audioService != null && playlist != null) {
                        boolean isThisTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isThisTheCurrentPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            playing = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                playing = true;
                            }
                        }
                        if (playing) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound service, or as a DELETE intent to
                // AudioCacheService when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(id);
                        if (episode != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(episode.uri);
                                return true;
                            } else {
                                intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", episode.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Download and play: a PendingIntent with a fresh request code tells AudioService
                // to play this row, and it is handed to the download either through the bound
                // service or in a DOWNLOAD intent with AUTOPLAY true. Local items and live streams
                // are not downloaded.
                case 11:
                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(id);
                        if (episode != null) {
                            if (episode.isRemote()) {
                                if (!episode.type.isLiveStream()) {
                                    int requestCode = IdGenerator.nextId();
                                    PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, id, episode.title, requestCode);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(episode.uri, false, true,
                                                    pendingIntent);
                                        } else {
                                            intent = new Intent(
                                                    "com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI",
                                                    episode.uri);
                                            intent.putExtra(
                                                    "com.SoldeDex.andapps16.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra(
                                                    "com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(intent);
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play",
                                            "Podcast1974");
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false when sent as an intent.
                case 12:
                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(id);
                        if (episode != null) {
                            if (episode.isRemote()) {
                                if (!episode.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(episode.uri, false);
                                        return true;
                                    } else {
                                        intent = new Intent(
                                                "com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI",
                                                episode.uri);
                                        intent.putExtra(
                                                "com.SoldeDex.andapps16.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; without it the item is consumed with no
                // effect.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem episode = playlist.getItem(id);
                        if (episode != null) {
                            audioCacheService.cancelDownload(episode.uri);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores saved dialog, status and refresh state, reads the auto-play extra
     * and then obtains the playlist: through the manager when it is expandable, straight from
     * resources otherwise. The recycler and its layout manager are set up first because
     * refreshList scrolls through layoutManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast1974_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AnalyticsIds.getDefaultId(this);
        }

        boolean hasActivityInstanceState = false;

        if (savedInstanceState != null) {
            // These keys match the ones onSaveInstanceState writes.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            Bundle bundle = savedInstanceState;
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // True only when a track info fetch was in progress, which, like showingTrackInfo,
            // makes the load below pass a maximum age of 0.
            hasActivityInstanceState = pendingItem != null;
            bundle = savedInstanceState;
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            bundle = savedInstanceState;
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlay = false;

        // While the manager is already loading, no new request is made here and the list is left
        // to PlaylistManagerReceiver.
        if (!Podcast1974_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast1974_track_types, R.array.Podcast1974_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Load the saved playlist if it is less than a day old, or always when restoring track info
                long maxAge = (showingTrackInfo || hasActivityInstanceState) ?
                        0 : 24 * 60 * 60 * 1000L;
                // Example: a normal start passes 86,400,000 ms, one day; restoring a track info
                // dialog or fetch passes 0.
                loadPlaylistIfStale(maxAge);
            } else {
                // Standard case with fully-resourced playlist
                Playlist.PlaylistBuilder builder;
                Playlist newPlaylist;
                builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast1974/podcast_playlist_195673_57219_1974";
                builder = builder.fromResources(this,
                        R.array.Podcast1974_track_files,
                        R.array.Podcast1974_track_titles,
                        R.array.Podcast1974_track_descriptions,
                        R.array.Podcast1974_track_types);
                builder.advanceMode = Playlist.AdvanceMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast1974_Episode";
                newPlaylist = builder.build();
                playlist = newPlaylist;

                // audioService is still null during onCreate, so an auto-play track stays pending
                // for onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh start decides expandability here; after recreation the saved value is
                // kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast1974_track_types,
                        R.array.Podcast1974_track_files);
            }

            // Reattaches the spinner to an expand still running from before.
            if (Podcast1974_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(Podcast1974.this,
                findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Dialog 2 keeps its inflated view in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; dialog 3 is
     * an indeterminate progress dialog for a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Closing the info dialog ends the state that onSaveInstanceState would
                        // otherwise carry into a recreated activity.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu; share is kept as an always-shown action when enabled, and the
     * refresh item exists only while needRefresh holds, replaying a refresh animation requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the content ad layout when the base class signals a delayed load.
        AdLoader.loadAd(Podcast1974.this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch with interruption and clears the item and service references
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches toolbar items. Refresh saves the scroll position and re-expands the list; repeat
     * items set the mode without a toast; go-to-current opens the detail activity for the playing
     * row; share builds text from the player or the list. Shuffle and unknown items leave
     * isHandled false and go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
        Intent intent = null;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast1974");
        } else {
            if (id == R.id.preferences) {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            } else {
                if (id == R.id.shuffle_mode_off) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    isHandled = false;
                } else {
                    if (id == R.id.shuffle_mode_on) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        isHandled = false;
                    } else {
                        if (id == R.id.repeat_mode_off) {
                            if (playlist != null) {
                                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                                setRepeatMode(mode, null);
                            } else {
                                isHandled = false;
                            }
                        } else {
                            if (id == R.id.repeat_mode_single) {
                                if (playlist != null) {
                                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                                    setRepeatMode(mode, null);
                                } else {
                                    isHandled = false;
                                }
                            } else {
                                if (id == R.id.repeat_mode_all) {
                                    if (playlist != null) {
                                        Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                                        setRepeatMode(mode, null);
                                    } else {
                                        isHandled = false;
                                    }
                                } else {
                                    if (id == R.id.goto_current_track) {
                                        boolean isThisTheCurrentPlaylist = false;
                                        int currentTrack = -1;
                                        if (playlist != null && audioService != null) {
                                            isThisTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                            currentTrack = playlist.getCurrentIndex();
                                        }
                                        // Example: with this list playing at index 5 the detail
                                        // activity opens on 5; with another list playing, a toast
                                        // says there is no current track.
                                        if (isThisTheCurrentPlaylist && currentTrack != -1) {
                                            Intent playerIntent = new Intent(this,
                                                    Podcast1974_Episode.class);
                                            playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            playerIntent.putExtra(
                                                    "TRACK_INDEX",
                                                    currentTrack);
                                            Podcast1974_PlaylistManager.setCurrentPlaylist(playlist);
                                            startActivity(playerIntent);
                                        } else {
                                            Toast.makeText(this, R.string.no_current_track,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else if (id == R.id.stop) {
                                        if (audioService != null) {
                                            Intent stopIntent = new Intent(
                                                    audioService.getStopAction(), null,
                                                    this, audioService.getClass());
                                            startService(stopIntent);
                                        }
                                    } else {
                                        if (id == R.id.share) {
                                            String shareText = "";
                                            // Example: now-playing text Song with its item uri
                                            // gives listening_to applied to Song, a space, then
                                            // the uri. A title equal to no_track is skipped; with
                                            // the player inactive, the list's current item is
                                            // used.
                                            if (audioService != null && audioService.isActive()) {
                                                String title = audioService.getNowPlayingText();
                                                if (title != null && title.length() > 0 &&
                                                        !title.equals(getString(R.string.no_track))) {
                                                    shareText = getString(R.string.listening_to, title);
                                                }
                                                AudioItem audioItem = audioService.getCurrentItem();
                                                if (audioItem != null) {
                                                    if (shareText.length() > 0) {
                                                        shareText += " ";
                                                    }
                                                    shareText += audioItem.uri;
                                                }
                                            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                                                shareText = buildTrackTitle(playlist.getCurrentItem());
                                            }
                                            // Last fallback uses the name AnalyticsIds.getName
                                            // returns for accentColor.
                                            if (shareText.length() == 0) {
                                                shareText = getString(R.string.listening_to, AnalyticsIds.getName(this, accentColor));
                                            }

                                            intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(intent);
                                        } else {
                                            isHandled = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so refreshList can scroll back after the activity returns or is recreated.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2 each section with text is shown
     * and each empty one hidden together with its heading and line; for dialog 3 the matching
     * fetch starts: stream metadata for live streams, file details for assets, stream info for
     * other items.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled once the dialog was closed or before its view was inflated.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist
                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Check if this is a live stream
                if (pendingItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the metadata fetch and
                    // shows the dialog with empty stream info.
                    if (isNewHtml(pendingItem.uri)) {
                        AudioItem item = pendingItem;
                        pendingItem = item;
                        Podcast1974SelectionListener listener = new Podcast1974SelectionListener(this, pendingItem);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    AudioItem item = pendingItem;
                    pendingItem = item;
                    Podcast1974TrackInfoListener callback = new Podcast1974TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;

                            // Assets are opened relative to the playlist folder. Example: folder
                            // audio and uri ep1.mp3 open audio/ep1.mp3; a null or empty folder
                            // uses the uri alone.
                            String assetName = playlist.folder;
                            uri = assetName == null || "".equals(assetName) ?
                                    uri : assetName + "/" + uri;

                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the request, and
                            // Podcast1974ShowTrackInfoTask is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast1974ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Other items get their info from StreamInfoTask on the item uri.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without an item, Podcast1974ErrorToast is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Podcast1974ErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Go-to-current is visible only while the service plays this list and the list has a
        // current index.
        MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrackItem != null) {
            boolean isThisTheCurrentPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean hasCurrentTrack = isThisTheCurrentPlaylist && playlist.getCurrentIndex() != -1;
            goToCurrentTrackItem.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request from playWithPermission: codes 1, 2 and 3 set ringtone,
     * notification and alarm, the last as sound type 4. A denial or empty result sets nothing. The
     * pending request is cleared after every answer, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED manager status triggers a new
        // expand; SAVED asks for a load with a one-day maximum age; other statuses leave the list
        // alone.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus managerState = Podcast1974_PlaylistManager.getStatus(this);
            if (managerState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerState == PlaylistStatus.SAVED) {
                // Load saved playlist
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a non-configuration instance is retained; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. TrackInfoScrollY is written only while the info dialog
     * shows with its scroll view present; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Mark current position in case it returns from saved instance state later
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so preference changes apply after returning to this screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds to AudioService with the START action unless a bind is done or pending; the
        // connection callback then syncs the playlist.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.SoldeDex.andapps16.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after this activity
        // unbinds; BIND_IMPORTANT asks the system to treat it as important to this client. When
        // already bound, only the cache files are reloaded.
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent serviceIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            int flags = Context.BIND_AUTO_CREATE;
            flags |= Context.BIND_IMPORTANT;
            bindService(serviceIntent, cacheConnection, flags);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeAndLoad("Podcast1974_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so each start after a stop registers it again exactly once. Intents with no
        // category or only CATEGORY_DEFAULT pass these filters.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps16.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1974.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in order: saves an expandable list unless the manager is busy, cancels the
     * cache sync, unbinds the player, detaches the cache from the adapter, saves and unbinds the
     * cache service, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean busy = Podcast1974_PlaylistManager.isBusy(this);
            if (!busy) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The pending flag counts too, so a bind still in progress is released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCacheControl) null);
        }

        // Saved before unbinding, while audioCacheService still holds the bound service.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheStarting) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, int swatchType) {
        // A color of -1 is ignored and the previous toolbarColor kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which must contain the recycler view that onCreate looks
        // up and configures.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies a repeat mode to the player and the playlist and stores its name under REPEAT_MODE
     * in the preferences file com.SoldeDex.andapps16.SoundBoardActivity. A non-empty message
     * appears in the reused toast, while menu items pass null and stay silent. Example: ONE_TRACK
     * stores the string ONE_TRACK, synchronously through commit.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.SoldeDex.andapps16.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
}
