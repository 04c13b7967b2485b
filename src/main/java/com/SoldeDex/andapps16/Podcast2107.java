/*
 * Shows a list of audio tracks in a RecyclerView and drives their playback, download and sharing
 * through two bound services: AudioService plays tracks and AudioCacheService keeps downloaded
 * copies and per-track cache states. onStart binds both services and registers four local
 * broadcast receivers; onStop saves the list and the cache, cancels the cache sync, unbinds and
 * unregisters, so every field tied to a service is only usable between those two calls. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded and
 * expanded by Podcast2107_PlaylistManager, which hands the result back through a static holder and
 * a broadcast. CacheSyncTask reconciles each track's cache entry with the files on storage and
 * with the player's live state, and the adapter is redrawn whenever a service or sync reports a
 * change. Row context menus encode the action in the group id and the row index in the item id,
 * and onContextItemSelected decodes both.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Passes itself three times to the PlaylistAdapter it creates in setupAdapter: as click listener
 * for its own buttons, as row click listener and as row context-menu builder. Most handlers here
 * first check that audioService, audioCacheService and playlist_ are non-null, because each of
 * them can be missing before a service connects or after onStop.
 */
public class Podcast2107 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {

    /**
     * Registered on the local broadcast manager in onStart for five AudioService actions and
     * unregistered in onStop. Every broadcast is dropped unless the service's playlist is the same
     * as this screen's, so a different list playing in the service never moves this seek bar or
     * time text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws every row rather than one, since the receiver does not track
            // which row the old and new states belonged to.
            if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                RecyclerView.Adapter adapter = recyclerView_.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar_ is null, which onStop sets. A
                // missing extra defaults to 0, so the bar goes to its start and the time text
                // shows the formatter's output for 0.
                if (seekBar_ != null) {
                    int seekPos = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
                    seekBar_.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            }
            else if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action)) {
                // The message goes through setTrackTitle, which also stores it in statusText_, so
                // onSaveInstanceState keeps it and onCreate shows it again after recreation. A
                // broadcast without a message leaves the title as it was.
                String statusText = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring each track's cache entry in line with the files on storage
     * and with what the player is doing now. startCacheSync creates and starts one after each
     * service connection and after a cache file loads; onStop cancels the latest one.
     * doInBackground checks isCancelled before each track, and onPostExecute redraws the list only
     * when the background pass reports that something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        /**
         * Takes one of two passes over the tracks: with an audio service it also corrects the
         * PLAYING, STREAMING, PAUSED and STOPPED states, without one it only reconciles keep flags
         * and downloaded files. Returns a Boolean that is true when any setKeep or setState call
         * marked a change.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The fields are read once, as the main thread may null or replace them meanwhile.
            final Playlist playlist_ = Podcast2107.this.playlist_;
            final AudioService audioService = Podcast2107.this.audioService;
            final AudioCacheService audioCacheService = Podcast2107.this.audioCacheService;
            boolean updated = false;

            // Nothing is checked without both a playlist and a cache service, and the task then
            // reports no change.
            if (playlist_ != null && audioCacheService != null) {
                // Both checks are made once per run, not per track. When external storage is not
                // readable every cachedFileExists test below is skipped and counts as missing, so
                // all kept entries lose their flag and all DOWNLOADED entries fall back to NONE.
                boolean externalStorageAllowed = StorageChecker.isExternalStorageReadable();
                boolean downloadingAllowed = StorageChecker.isNetworkAvailable();

                if (audioService != null) {
                    // When the service plays another list, currentItem is an empty item. Whatever
                    // isSameItem returns for it, both later uses of isCurrentItem also test
                    // playlistIsPlaying, which is false in that case.
                    boolean playlistIsPlaying = playlist_.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty());
                    int nTracks = playlist_.size();

                    for (int trackIndex = 0; trackIndex < nTracks && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist_.getItem(trackIndex);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            // Tracks without a cache entry skip the reconciliation but still reach
                            // the play-state step further down.
                            if (audioCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);

                                // A kept entry whose file is gone loses its keep flag. An entry
                                // that is DOWNLOADED but not yet kept is promoted to kept when its
                                // file exists, or reset to NONE when it does not; both outcomes
                                // count as a change.
                                if (cacheItem.keep) {
                                    boolean fileExists = (externalStorageAllowed &&
                                            cachedFileExists(cacheItem.filename));
                                    if (!fileExists) {
                                        audioCacheService.setKeep(filename, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = (externalStorageAllowed &&
                                            cachedFileExists(cacheItem.filename));
                                    if (fileExists) {
                                        audioCacheService.setKeep(filename, true);
                                    }
                                    else {
                                        audioCacheService.setState(filename,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                // The state is read from the cacheItem object fetched above the
                                // keep checks.
                                CacheItem.CacheStatus state = cacheItem.status;
                                // QUEUED downloads resume here only when the network is available
                                // and the item is remote and not a live stream, and they resume
                                // with autoplay off. Live streams are never downloaded this way.
                                if (downloadingAllowed && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheStatus.PLAYING ||
                                        state == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistIsPlaying || !isCurrentItem) {
                                        audioCacheService.setState(filename,
                                                CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. If the service is
                            // neither playing nor paused, the entry keeps whatever state it had,
                            // and nothing is marked changed.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(filename,
                                                CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setState(filename,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(filename,
                                            CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound, only keep flags and downloaded files are
                    // reconciled, and play states are left untouched.
                    int nTracks = playlist_.size();

                    for (int trackIndex = 0; trackIndex < nTracks && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist_.getItem(trackIndex);
                        if (item != null) {
                            String filename = item.uri;
                            if (audioCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);

                                if (cacheItem.keep) {
                                    boolean fileExists = (externalStorageAllowed &&
                                            cachedFileExists(cacheItem.filename));
                                    if (!fileExists) {
                                        audioCacheService.setKeep(filename, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = (externalStorageAllowed &&
                                            cachedFileExists(cacheItem.filename));
                                    if (fileExists) {
                                        audioCacheService.setKeep(filename, true);
                                    }
                                    else {
                                        audioCacheService.setState(filename,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist_ != null) {
                AudioCacheService svc = audioCacheService;
            }

            // The flag is boxed because the task is declared with raw Object types, and
            // onPostExecute casts it back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the task was not cancelled, the
         * pass changed something and the RecyclerView still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && recyclerView_ != null) {
                RecyclerView.Adapter adapter = recyclerView_.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for seven AudioCacheService actions and removed in onStop. Each
     * handler either redraws the list, shows a toast or restarts the cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView_.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                    "com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist_ != null) {
                    playlist_.indexOfUri(fromUri);
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist_ != null) {
                    if (playlist_.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast2107.this, getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
                // Reacts only to loads of the two cache files that this screen selects and merges
                // in onStart and in the cache service connection. Any other loaded file is
                // ignored; a matching one triggers a fresh sync and a redraw, so the rows reflect
                // the loaded entries.
                String cacheFile = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                if (null != cacheFile) {
                    boolean isValidCacheFile = (cacheFile.equals(AUDIO_CACHE_FILENAME) ||
                            cacheFile.equals(CACHE_FILENAME));
                    if (isValidCacheFile) {
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView_.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action)) {
                // A missing or empty error message shows nothing.
                String errorText = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast2107.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop, like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.SoldeDex.andapps16.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of the load and expand requests that loadPlaylist and refreshPlaylist
     * send to Podcast2107_PlaylistManager. The new list is not inside the broadcast; it is read
     * from the manager's static holder.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist_ is replaced, so it compares the service's list with
                // the old one. It is true when the service has no list yet or already plays this
                // one, and only then is the new list handed to the service below.
                boolean playTracks = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist_)));
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getShuffleMode();
                // A null result leaves the current list, adapter and menu as they were.
                Playlist pl = Podcast2107_PlaylistManager.getPlaylist();
                if (pl != null) {
                    // Repeat is forced OFF on every loaded list and shuffle comes from
                    // getShuffleMode.
                    playlist_ = pl;
                    playlist_.repeatMode = rm;
                    playlist_.shuffleMode = sm;

                    // The order matters: syncAudioPlaylist first carries the service's current
                    // track over into the new list, setupAdapter then shows it and restores the
                    // scroll position, and savePlaylist writes it back through the manager.
                    syncAudioPlaylist(playlist_);
                    setupAdapter();
                    savePlaylist();
                    if (playTracks) {
                        audioService.setPlaylist(playlist_);
                        audioService.playerType = 2;
                    }

                    // Rebuilding the options menu re-runs onPrepareOptionsMenu, which shows or
                    // hides the current-track item for the new list.
                    Podcast2107.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is expanded from its sources
                // instead, which also shows the refresh spinner.
                refreshPlaylist();
            }
            else if ("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTracks = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist_)));
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Podcast2107_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist_ = pl;
                    playlist_.repeatMode = rm;
                    playlist_.shuffleMode = sm;

                    // No savePlaylist call here, because refreshPlaylist asks the manager to save
                    // after expanding.
                    syncAudioPlaylist(playlist_);
                    setupAdapter();
                    if (playTracks) {
                        audioService.setPlaylist(playlist_);
                        audioService.playerType = 2;
                    }

                    Podcast2107.this.supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when the expanded list is null.
                hideRefreshProgress();
            }
            else if ("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is parsed with valueOf, which throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant. Only
                // an expand error hides the spinner; loading and saving errors leave the screen as
                // it is.
                String errorStatus = intent.getStringExtra("com.SoldeDex.andapps16.PlaylistManager.extra.STATUS");
                if (null != errorStatus) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (plStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Podcast";

    /**
     * AUDIO_CACHE_FILENAME is selected as the active cache and CACHE_FILENAME is merged into it,
     * both in the cache service connection and in onStart. The LOADED handler accepts only these
     * two names.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast2107_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast2107_playlist.json";

    /**
     * Extra keys shared with AudioService intents. Every player type this class sends or sets is
     * 2.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.SoldeDex.andapps16.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.SoldeDex.andapps16.extra.TRACK_INDEX";

    private static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps16.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.SoldeDex.andapps16.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.SoldeDex.andapps16.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.SoldeDex.andapps16.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Repeat mode is stored in this named preferences file by setRepeatMode, while the list scroll
     * position and playback state go to the activity's own getPreferences file.
     */
    private static final String PREF_NAME = "com.SoldeDex.andapps16.SoundBoardActivity";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String CURRENT_TRACK_INFO_SCROLL_POSITION_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INITIALIZE_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * progressUpdater_ reposts itself at this interval, once a second, for as long as the service
     * reports that it is playing.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000L;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog calls: one for the track
     * info dialog and one for its loading spinner.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Static fields are shared by every instance of this activity.
     */
    private static boolean downloadMenuEnabled = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Set in audioServiceConnection_ and cleared in onDestroy; every use elsewhere either
     * null-checks it or follows a check such as isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheServiceStarting_ together stop onStart from starting and binding
     * the cache service twice; onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean audioCacheServiceStarting_;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver_;
    private SetRingtoneReceiver setRingtoneReceiver_;
    private PlaylistManagerReceiver playlistManagerReceiver_;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask_;
    View trackInfoView;
    int trackInfoScrollY;
    String currentTrackTitle_;
    String currentTrackAlbum_;
    String currentTrackArtist_;
    String currentTrackYear_;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info dialog is loading. It is saved as the parcelable "GettingTrackInfo" so
     * that onCreate knows a load was in progress after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoader trackInfoLoader;
    /**
     * Compared by hasNewHtml. Declared volatile so that a write from another thread is seen by
     * reads on the main thread.
     */
    volatile String lastBadHtml_;
    private boolean playlistExpandable_;
    /**
     * Set from the launch intent in onCreate and consumed either by onServiceConnected or by
     * setupAdapter, whichever first runs with both the service and the playlist present.
     */
    private boolean autoPlayPending_;
    private boolean retainingInstance_;
    private RecyclerView recyclerView_;
    private LinearLayoutManager layoutManager_;
    private MenuItem refreshMenuItem_;
    /**
     * refreshInProgress records that the spinner was asked for before the refresh menu item
     * existed, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
     * item is kept in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo_;
    private Playlist playlist_;
    private AudioCacheControl adapterData_;
    private SeekBar seekBar_;
    private TextView currentTimeView_;
    private TextView trackTitleView_;
    private int toolbarColor_;
    private String statusText_;
    int themeIndex_ = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index kept across permission
     * dialogs and the system settings screen; -1 in either means no request is pending.
     */
    private int pendingPermissionRequest_ = -1;
    private int pendingPermissionIndex_ = -1;
    private PlayMode streamMode_ = PlayMode.STREAM;
    private Toast toast_ = null;
    private int noColor_ = -0x20000001;
    private int noSwatch_ = -0x20000001;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed_ = false;
    private boolean notificationAllowed_ = false;
    private boolean alarmAllowed_ = false;
    private boolean shareEnabled_ = true;
    private boolean showShareAction_ = true;
    private boolean blinkVisible_ = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; the
     * track info code posts dialog work through it.
     */
    private final Handler handler_ = new Handler();
    int displayRotation_ = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when none was given.
     */
    private int autoPlayTrack_ = -1;

    /**
     * Connection to AudioService, used by the bind in onStart and by playTrack. Once connected, it
     * aligns the service's playlist with this screen's, starts a cache sync and runs any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection_ = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // A service already holding a non-empty list that is the same playlist gives its
            // instance to this screen, so both share the current index and state. A non-empty
            // different list is left alone. Only an empty or missing list is replaced with ours.
            if (playlist_ != null && audioService != null) {
                Playlist newplaylist = audioService.getPlaylist();
                if (newplaylist != null && newplaylist.size() != 0) {
                    if (playlist_.isSamePlaylist(newplaylist)) {
                        playlist_ = newplaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView_.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newplaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist_);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // The sync runs after the list has been aligned, so its play-state pass compares
                // against the right list.
                startCacheSync();

                // An explicit track from the launch intent wins over the plain pending flag, which
                // starts at track 0. Both are cleared so that setupAdapter does not play them a
                // second time.
                if (autoPlayTrack_ >= 0) {
                    playTrack(autoPlayTrack_);
                    autoPlayTrack_ = -1;
                    autoPlayPending_ = false;
                }
                else if (autoPlayPending_) {
                    playTrack(0);
                    autoPlayPending_ = false;
                }
            }

            // The menu is rebuilt so that the current-track item reflects the newly bound service.
            Podcast2107.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads the cache files, tells the player to
     * use the cache when it plays this list, hands the cache to the adapter and starts a sync.
     */
    private ServiceConnection audioCacheServiceConnection_ = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The same two calls, in the same order, as onStart makes when the service is already
            // bound.
            audioCacheService.selectCacheFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndLoad(CACHE_FILENAME);

            if (audioService != null && playlist_ != null &&
                    playlist_.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView_.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            startCacheSync();
        }

        // Only the adapter loses its cache here; the audioCacheService field keeps its reference
        // until onStop clears it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adapterData_ = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView_.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheControl) null);
            }
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. blinkVisible_ starts
     * false and is toggled after it is applied, so the first run hides the view and the second
     * shows it.
     */
    private BlinkTimer blinkTimer_ = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView_ != null) {
                if (blinkVisible_) {
                    currentTimeView_.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView_.setVisibility(View.INVISIBLE);
                }

                blinkVisible_ = !blinkVisible_;
            }
        }
    });

    /**
     * Polls the service for its position. A position of -1 is shown as "0:00" instead of being
     * formatted. The runnable reposts itself on the seek bar only while playing, so it stops on
     * its own once playback ends or pauses.
     */
    private Runnable progressUpdater_ = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar_ != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar_.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
                else {
                    seekBar_.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar_.postDelayed(progressUpdater_, PROGRESS_UPDATE_INTERVAL);
                }
            }
        }
    };

    /**
     * Builds a service PendingIntent that, when fired, sends PLAY to AudioService with the track
     * index, player type 2, the playlist id and the manager prefix. It also carries a nested
     * PendingIntent that loads the saved playlist file. onContextItemSelected passes it to the
     * cache service as the autoplay action for download-and-play.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String actionTitle, int requestCode) {
        Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast2107_PlaylistManager.getPrefix());

        // The title extra is added only when non-empty.
        if (actionTitle != null && !actionTitle.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, actionTitle);
        }

        Intent loadIntent = Podcast2107_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // With flags 0, PendingIntent.getService hands back an existing PendingIntent, with its
        // old extras, when the intent and request code match one already created. A fresh id for
        // the nested load intent and a caller-supplied code for the outer one keep separate
        // requests apart.
        int reqCode = IdGenerator.nextId();
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, reqCode, loadIntent, 0);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);

        PendingIntent result = PendingIntent.getService(context, requestCode,
                intent, 0);
        return result;
    }

    /**
     * Builds share text such as a title "Ep", album "A" and artist "B" giving "Ep (A, B) "
     * followed by the URI, then wraps it in the listening_to string. With no title, the URI alone
     * is wrapped; with neither, an empty string is wrapped.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean containsAlbum = (album != null && album.length() > 0);
                boolean containsArtist = (artist != null && artist.length() > 0);
                boolean containsDate = (date != null && date.length() > 0);

                // The parentheses list album, then artist, then date, separated by ", ", and
                // appear only when at least one of the three is present.
                if (containsAlbum || containsArtist || containsDate) {
                    description += " (";
                    if (containsAlbum) {
                        description += album;
                        if (containsArtist) {
                            description += ", " + artist;
                        }

                        if (containsDate) {
                            // The date string is parsed and shown as an abbreviated date with no
                            // time.
                            Date d = DateParser.parse(date);
                            description += ", " + DateUtils.formatDateTime(this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (containsArtist) {
                        description += artist;

                        if (containsDate) {
                            Date d = DateParser.parse(date);
                            description += ", " + DateUtils.formatDateTime(this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (containsDate) {
                        Date d = DateParser.parse(date);
                        description += DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description += ")";
                }

                // The title is non-empty on this path, so a space always separates the description
                // from the URI.
                if (description.length() > 0)
                    description += " ";

                description += item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        description = getString(R.string.listening_to,
                description);
        return description;
    }

    /**
     * Stores the pending type and index first, so the dialog buttons and
     * onRequestPermissionsResult can use them. The ringtone type doubles as the permission request
     * code, which onRequestPermissionsResult matches in its cases 1 to 3.
     */
    private void requestStoragePermissionAndSet(final int ringtoneType, final int index) {
        pendingPermissionRequest_ = ringtoneType;
        pendingPermissionIndex_ = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains it. OK requests the
            // permission with the pending code; Cancel or dismissing the dialog clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast2107.this,
                                    new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest_);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest_ = -1;
                            pendingPermissionIndex_ = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest_ = -1;
                        pendingPermissionIndex_ = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            // Permission is already granted: 1 sets a ringtone, 2 a notification sound, 3 an alarm
            // sound. Any other value does nothing, and the pending values are cleared either way.
            switch (ringtoneType) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingPermissionRequest_ = -1;
            pendingPermissionIndex_ = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, with maxAge passed in milliseconds. The
     * reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter falls back to refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.action.LOAD", null,
                Podcast2107.this, Podcast2107_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Called with the result of a track info load. It clears the loader references at once, then
     * on the main thread removes the loading spinner, fills the track info fields and shows
     * DIALOG_TRACK_INFO, whose onPrepareDialog copies those fields into the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo in) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler_ != null) {
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String metadataText = "";
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no metadata.
                    if (in != null && in != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title "S" from the stream, the title becomes the item title,
                        // two line separators and then "S". Without one, it is the item title
                        // alone.
                        currentTrackTitle_ = (in.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator +
                                    in.getSongTitle() :
                                item.title);

                        // A status of 0 counts as offline; any other value counts as online.
                        boolean streamOnline = (in.status != 0);

                        int statusStringID = (streamOnline ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        metadataText = getString(statusStringID) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        in.currentListeners, in.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        in.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        in.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        in.bitrate);
                    }
                    else {
                        currentTrackTitle_ = item.title;
                    }

                    trackInfoShoutcast = metadataText;
                    // Artist, album and year are cleared so that onPrepareDialog hides those
                    // sections for this item.
                    currentTrackArtist_ = "";
                    currentTrackAlbum_ = "";
                    currentTrackYear_ = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo_ = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores it under PREFS_REPEAT_MODE by
     * enum name; commit writes it synchronously. One Toast is reused, so quick repeated taps
     * replace its text instead of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist_ != null) {
            playlist_.repeatMode = newRepeatMode;
        }

        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_REPEAT_MODE, newRepeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast_ == null) {
                toast_ = Toast.makeText(Podcast2107.this, "", Toast.LENGTH_SHORT);
            }

            if (toast_ != null) {
                toast_.setText(toastMsg);
                toast_.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
             .setMessage(prompt)
             .setPositiveButton(android.R.string.ok, listener)
             .setNegativeButton(android.R.string.cancel, listener)
             .setOnCancelListener(cancelListener)
             .create()
             .show();
    }

    /**
     * False without a cache service or for a null or empty path; otherwise checks whether a file
     * exists at the path the cache service maps the name to. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null link that differs from lastBadHtml_; while lastBadHtml_ is null, every
     * non-null link passes.
     */
    private boolean hasNewHtml(String detailLink) {
        return (detailLink != null && !detailLink.equals(lastBadHtml_));
    }

    /**
     * From Android M, writing system settings needs the user to allow it on a system screen. OK
     * opens this app's entry there with request code 50, which onActivityResult matches to
     * continue with the storage permission.
     */
    private void requestSettingsPermission(final int ringtoneType, final int position) {
        pendingPermissionRequest_ = ringtoneType;
        pendingPermissionIndex_ = position;
        String permissionRationale = getString(R.string.write_settings_permission_request);

        showPermissionDialog(permissionRationale,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    write_settings_intent.setData(Uri.parse("package:com.SoldeDex.andapps16"));
                    startActivityForResult(write_settings_intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest_ = -1;
                    pendingPermissionIndex_ = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest_ = -1;
                pendingPermissionIndex_ = -1;
            }
        });
    }

    // Points the audio service at this playlist, keeping its current track if it already plays an equal list.
    private void syncAudioPlaylist(Playlist thisPlaylist) {
        // If the service's list equals playlist_, only its playback state is copied. A list that
        // is neither equal nor the same playlist makes the method return without touching the
        // service. For the same playlist, the service's current index is kept when it still points
        // at the service's current item; otherwise that item is searched in thisPlaylist, first as
        // an item and then by URI.
        if (audioService != null && thisPlaylist != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                if (!aPlaylist.equals(playlist_)) {
                    if (!aPlaylist.isSamePlaylist(thisPlaylist)) {
                        return;
                    }

                    int index = aPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(aPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = thisPlaylist.indexOf(item);
                            if (index == -1) {
                                index = thisPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is still -1, or outside thisPlaylist, leaves its current index
                    // unchanged.
                    if (thisPlaylist.isValidIndex(index)) {
                        thisPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied state is what onCreateContextMenu later reads from playlist_.state to
                // choose play, pause and stop entries.
                thisPlaylist.state = audioService.getPlaybackState();
            }
            // Also reached when the service has no list, so the first list always gets installed.
            audioService.setPlaylist(thisPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up once and cached until playTrack or onStop resets it, and the text is
     * kept in statusText_ even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText_ = text;

        if (trackTitleView_ == null) {
            trackTitleView_ = findViewById(R.id.track_title);
        }

        if (trackTitleView_ != null) {
            trackTitleView_.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView_ == null) {
            currentTimeView_ = findViewById(R.id.time_current);
        }

        if (currentTimeView_ != null) {
            currentTimeView_.setText(text);
        }
    }

    /**
     * The playlist's current index is moved even when nothing can be played. Playing needs both a
     * row from the adapter and a bound service.
     */
    private void playTrack(int index) {
        if (playlist_ != null) {
            playlist_.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView_.getAdapter();
        AudioItem item = (adapter != null ?
                adapter.getItem(index) :
                null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist_);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Podcast2107.this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            if (audioCacheService != null) {
                // A saved cache progress of 0 or more is sent as a seek position, so the track
                // resumes where it stopped; a negative value starts it from the beginning.
                int pos = audioCacheService.getProgress(item.uri);
                if (pos >= 0) {
                    intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            // Clearing the cached view forces setTrackTitle to look it up again.
            trackTitleView_ = null;
            // When the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected then finishes the setup.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection_, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row holding an item that is not a
     * live stream. A plain ringtone also needs a phone radio (a phone type other than NONE), while
     * notification and alarm sounds do not. Each failed check ends in its own toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    void setAsRingtone(int index, final int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist_ != null) {
                AudioItem item = (playlist_.isValidIndex(index) ?
                        playlist_.getItem(index) :
                        null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringTypeString = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, ringTypeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean isPhone = (telMgr != null && (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
                        if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.AUDIO_FOLDER",
                                    playlist_.folder);
                            intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringTypeString = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringTypeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants.
     * Every call in this class passes one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Always yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist carrying only the id and modes, puts it in the manager's static
     * holder and asks the manager to expand it from the four resource arrays. The manager saves
     * after expanding, and the spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast arrives. The id string is the same one onCreate uses for the fixed list.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast2107_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast2107/podcast_playlist_195673_57219_2107";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast2107_Episode";
        Playlist thisPlaylist = builder.build();

        Podcast2107_PlaylistManager.setPlaylist(thisPlaylist);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast2107_track_files);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast2107_track_titles);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast2107_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast2107_track_types);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only swap in the new playlist and, when bound, the cache. The scroll position saved by
     * savePlaybackState is then restored, and any pending autoplay is started.
     */
    private void setupAdapter() {
        if (recyclerView_ == null) return;
        if (recyclerView_.getAdapter() == null) {
            recyclerView_.setAdapter(new PlaylistAdapter(this, this, this, playlist_, audioCacheService,
                    R.layout.podcast_list_row_podcast2107));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView_.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist_);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager_ != null) {
                layoutManager_.scrollToPosition(listIndex);
            }
        }

        if (playlist_ != null && audioService != null) {
            if (autoPlayTrack_ >= 0) {
                boolean isCurrent = playlist_.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads stopped OR (paused AND another
                // list). For example, a service paused on this same list does not auto-play, while
                // one paused on a different list does.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack_);
                }
                // The explicit track is cleared even when it was not played, so it is tried only
                // once.
                autoPlayTrack_ = -1;
            }
            else {
                // With nothing pending, the method returns before clearing the flag, which is
                // already false.
                if (!autoPlayPending_) {
                    return;
                }
                boolean isCurrent = playlist_.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }

            autoPlayPending_ = false;
        }
    }

    /**
     * The local starts as SEQUENTIAL and is never null at the check, so every call returns
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist_ != null) {
                return playlist_.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's state and current track, in the activity's preferences. setupAdapter reads
     * "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        LinearLayoutManager lm = layoutManager_;
        if (lm != null) {
            int listIndex = lm.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist_ != null) {
                        editor.putString("playerState", playlist_.state.name());
                        editor.putInt("currentTrack", playlist_.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and plays the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null && playlist_ != null &&
                playlist_.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * Below Android M no runtime grant exists for writing settings, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * With a menu item, its action view is swapped for the spinner layout. Without one,
     * refreshInProgress records the request so onCreateOptionsMenu can show the spinner once the
     * item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem_ != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem_, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner and clears the pending flag in either case.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem_ != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem_, (android.view.View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Each call starts a new task and keeps only the latest one, which is the one onStop cancels.
     * Tasks started with execute run one at a time on AsyncTask's serial executor on current
     * Android versions.
     */
    private void startCacheSync() {
        cacheSyncTask_ = new CacheSyncTask();
        if (cacheSyncTask_ != null) {
            cacheSyncTask_.execute(new Void[0]);
        }
    }

    /**
     * The list travels to the manager through its static holder, not inside the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.action.SAVE", null,
                this, Podcast2107_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast2107_PlaylistManager.setPlaylist(playlist_);
        startService(intent);
    }

    /**
     * Negative indexes are ignored. The episode screen gets the row index and reads the playlist
     * from the manager's static holder; CLEAR_TOP reuses an episode screen already on the back
     * stack, and AdLoader decides when the launch happens.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast2107_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast2107_PlaylistManager.setPlaylist(playlist_);
        AdLoader.launchAfterAd(this, new AdLaunchAction(this, intent));
    }

    /**
     * The group id encodes the action and the item id carries the row index; onContextItemSelected
     * decodes both. The groups are 4 share, 11 download and play, 12 download, 13 cancel download,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Everything except share
     * needs a bound cache service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist_ != null && playlist_.isValidIndex(index)) {
            AudioItem item = playlist_.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote, downloadable tracks that are not cached yet get download entries when
                // they are not queued, downloading, downloaded or playing. Download-and-play is
                // also left out while the track is streaming.
                if (item != null && item.isRemote() && !item.isDownloadDisabled()
                        && !audioCacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus status = audioCacheService.getState(item.uri);
                        boolean canDownload = (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = audioCacheService.getState(item.uri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means the service plays this list and this row is its current index.
                    boolean isCurrent = (audioService != null && playlist_.isSamePlaylist(audioService.getPlaylist()))
                            && playlist_.isCurrentIndex(index);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track to be playing or paused, and rewind
                    // additionally needs a position above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        // A track that is not current still gets rewind when the cache holds saved
                        // progress for it.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local, non-downloadable or already cached tracks: the entries follow
                    // playlist_.state, which syncAudioPlaylist copies from the service.
                    boolean isCurrent = (audioService != null && playlist_.isSamePlaylist(audioService.getPlaylist()))
                            && playlist_.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist_.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks the cache holds.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled_) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast2107_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now granted and
     * a request is pending, the flow continues with the storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest_ != -1 && pendingPermissionIndex_ != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest_, pendingPermissionIndex_);
                }
            }
            else {
                pendingPermissionRequest_ = -1;
                pendingPermissionIndex_ = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * recyclerView_ and its layout manager must be set before any setupAdapter call further down.
     * Saved state is restored before the playlist is built, because it decides whether an
     * expandable list is reloaded from scratch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast2107_activity_title);

        recyclerView_ = findViewById(R.id.recycler);
        recyclerView_.setHasFixedSize(true);
        layoutManager_ = new LinearLayoutManager(this);
        recyclerView_.setLayoutManager(layoutManager_);

        if (themeIndex_ == -1) {
            themeIndex_ = AnalyticsIds.getDefaultId(this);
        }

        // True when a track info dialog was showing or loading at the time of saving. onCreate
        // then loads the playlist with a max age of 0.
        boolean onOptionsItemSelectedIgnoreNext = false;
        if (savedInstanceState != null) {
            onOptionsItemSelectedIgnoreNext = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo_ = onOptionsItemSelectedIgnoreNext;
            lastBadHtml_ = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                onOptionsItemSelectedIgnoreNext = true;
            }

            currentTrackTitle_ = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            currentTrackAlbum_ = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            currentTrackArtist_ = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            currentTrackYear_ = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(CURRENT_TRACK_INFO_SCROLL_POSITION_KEY, 0);

            statusText_ = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText_ != null) {
                setTrackTitle(statusText_);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INITIALIZE_REFRESH_ACTION_KEY);
            playlistExpandable_ = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent thisIntent = getIntent();
        // Stays false, so autoPlayPending_ always starts false and only an explicit
        // "AutoPlayTrack" extra triggers autoplay.
        boolean autoPlay = false;
        if (thisIntent != null) {
            autoPlayTrack_ = thisIntent.getIntExtra("AutoPlayTrack",
                    -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending_ = autoPlay;

        // When the manager is not loading or expanding, an expandable list is loaded through it, and a
        // fixed list is built here from the resource arrays and shown at once.
        if (!Podcast2107_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable_ = Playlist.isExpandable(this,
                    R.array.Podcast2107_track_types,
                    R.array.Podcast2107_track_files);
            if (playlistExpandable_) {
                needRefreshAction = true;
                boolean fromCache = !(showingTrackInfo_ || onOptionsItemSelectedIgnoreNext);
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening to
                // long.
                long maxAge = 1000 * 60 * 60 * 24; // 24 hours
                if (!fromCache) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast2107/podcast_playlist_195673_57219_2107";
                builder = builder.fromResources(this,
                        R.array.Podcast2107_track_files,
                        R.array.Podcast2107_track_titles,
                        R.array.Podcast2107_track_descriptions,
                        R.array.Podcast2107_track_types);
                builder.advanceMode = Playlist.AdvanceMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast2107_Episode";
                playlist_ = builder.build();
                setupAdapter();
            }
        }
        else {
            // While the manager is still busy, no list is built here; it arrives later by
            // broadcast. Only a fresh start works out whether the list is expandable, while a
            // restored one keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable_ = Playlist.isExpandable(
                        this,
                        R.array.Podcast2107_track_types,
                        R.array.Podcast2107_track_files);
                needRefreshAction = playlistExpandable_;
            }

            if (Podcast2107_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wmm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wmm.getDefaultDisplay();
        if (d != null) {
            displayRotation_ = d.getRotation();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.indicator_shuffle) {
            // The shuffle indicator only looks up its message; the mode itself stays as it is.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                getString(R.string.audio_shuffle_is_off);
            }

            return;
        }

        // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast each time; a
        // missing playlist counts as OFF, so the first tap sets ONE_TRACK.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist_ != null ? playlist_.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

            return;
        }

        // Plays the playlist's current index, or 0 without a playlist, after handing the list to
        // the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist_);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Podcast2107.this,
                        audioService.getClass());
                int trackNum = (playlist_ != null ?
                        playlist_.getCurrentIndex() :
                        0);

                intent.putExtra(EXTRA_TRACK_INDEX, trackNum);
                intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast2107");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, Podcast2107.this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, Podcast2107.this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the local cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, Podcast2107.this,
                        audioService.getClass()));
            }
            else {
                if (playlist_ != null) {
                    playlist_.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView_.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Podcast2107.this, audioService.getClass()));
            }
            else {
                if (playlist_ != null) {
                    playlist_.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView_.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The item id is the row index, and -1 goes to the superclass. A case that ends in break still
     * reaches the final return true, so every known group consumes the event even when it did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
        // Groups 1 to 3 need their *Allowed_ flag. Write-settings permission comes first, then
        // storage permission, then setAsRingtone.
        case 1:
            if (!ringtoneAllowed_) {
                break;
            }

            if (canWriteSettings()) {
                requestStoragePermissionAndSet(1, index);
            }
            else {
                requestSettingsPermission(1, index);
            }
            return true;
        case 2:
            if (!notificationAllowed_) {
                break;
            }

            if (canWriteSettings()) {
                requestStoragePermissionAndSet(2, index);
            }
            else {
                requestSettingsPermission(2, index);
            }
            return true;
        case 3:
            if (!alarmAllowed_) {
                break;
            }

            if (canWriteSettings()) {
                requestStoragePermissionAndSet(3, index);
            }
            else {
                requestSettingsPermission(3, index);
            }
            return true;
        // Shares describeItem's text through a chooser-free ACTION_SEND, with the app name from
        // AnalyticsIds as fallback text.
        case 4:
            if (shareEnabled_) {
                Intent intent = null;
                if (playlist_ != null) {
                    AudioItem episode = playlist_.getItem(index);
                    if (episode != null) {
                        String shareString = describeItem(episode);
                        if (shareString.length() == 0) {
                            shareString = getString(R.string.listening_to,
                                    AnalyticsIds.getName(this, themeIndex_));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareString);
                    }
                    else {
                        String msg = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        // The pending item must be set before showDialog, because onPrepareDialog reads it to
        // start the matching loader.
        case 6:
            if (playlist_ != null) {
                AudioItem episode = playlist_.getItem(index);
                if (episode != null) {
                    pendingTrackInfoItem = episode;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            return true;
        // Download-and-play hands the cache service a PendingIntent that later plays this row.
        // When the service is not bound, the same request goes out as an intent.
        case 11:
        {
            if (playlist_ != null) {
                AudioItem episode = playlist_.getItem(index);
                if (episode != null && episode.isRemote() && !episode.type.isLiveStream()) {
                    int reqId = IdGenerator.nextId();
                    PendingIntent pendingIntent = createPlayPendingIntent(this, playlist_, index,
                            episode.title, reqId);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(episode.uri, false, true,
                                    pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI",
                                    episode.uri);
                            intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast2107");
                        return true;
                    }
                    else {
                        String msg = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
        }
        break;
        // Plain download with autoplay off, sent directly or by intent like group 11.
        case 12:
        {
            if (playlist_ != null) {
                AudioItem episode = playlist_.getItem(index);
                if (episode != null && episode.isRemote() && !episode.type.isLiveStream()) {
                    boolean autoPlay = false;

                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(episode.uri, autoPlay);
                    }
                    else {
                        Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI",
                                episode.uri);
                        intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY",
                                autoPlay);
                        startService(intent);
                    }

                    return true;
                }
            }
        }
        break;
        case 13:
        {
            if (playlist_ != null && audioCacheService != null) {
                AudioItem episode = playlist_.getItem(index);
                if (episode != null) {
                    audioCacheService.cancelDownload(episode.uri);
                    return true;
                }
            }
        }
        break;
        case 14:
        case 15:
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast2107");
            return true;
        // Pause and stop act only on the current track of this list; any other row falls through
        // to break.
        case 16:
        {
            boolean playerTypesMatched = false;
            if (audioService != null && playlist_ != null) {
                playerTypesMatched = (playlist_.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist_.isCurrentIndex(index));
            }

            if (playerTypesMatched) {
                audioService.playerType = 2;
                audioService.setUseCache(true);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Podcast2107.this,
                        audioService.getClass());
                startService(intent);
                return true;
            }
        }
        break;
        case 17:
        {
            boolean playerTypesMatched = false;
            if (audioService != null && playlist_ != null) {
                playerTypesMatched = (playlist_.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist_.isCurrentIndex(index));
            }

            if (playerTypesMatched) {
                audioService.playerType = 2;
                audioService.setUseCache(true);
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Podcast2107.this,
                        audioService.getClass());
                startService(intent);
                return true;
            }
        }
        break;
        // Rewinding the current track seeks the player to 0 and also clears its saved progress.
        // Any other track only has its saved progress cleared. The rows are redrawn in both cases.
        case 18:
        {
            if (audioService == null || playlist_ == null) {
                break;
            }

            boolean playerTypesMatched = (playlist_.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist_.isCurrentIndex(index));
            boolean repaintNeeded = false;
            if (playerTypesMatched) {
                audioService.playerType = 2;
                audioService.setUseCache(true);
                audioService.seekTo(0);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist_.getUri(index), 0);
                }

                repaintNeeded = true;
            }
            else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist_.getUri(index), 0);
                repaintNeeded = true;
            }
            if (repaintNeeded) {
                RecyclerView.Adapter adapter = recyclerView_.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return true;
                }
            }
        }
        break;
        // Deletion goes to the bound service, or by intent when the service is unbound; the
        // DELETED broadcast later shows the toast.
        case 19:
        {
            if (playlist_ != null) {
                AudioItem episode = playlist_.getItem(index);
                if (episode != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(episode.uri);
                    }
                    else {
                        Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI",
                                episode.uri);
                        startService(intent);
                    }

                    return true;
                }
            }
        }
        break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Each legacy dialog is built once per id and reused until removeDialog. onPrepareDialog fills
     * it on every show. Closing the info dialog clears showingTrackInfo_; cancelling the spinner
     * cancels the loader and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo_ = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo_ = false;
                }
            }).create();
        case DIALOG_TRACK_INFO_LOADING:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
            });
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar. The refresh item stays only when needRefreshAction
     * is set, and a spinner requested earlier is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction_) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem_ = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem_ = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(
                R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        // The service field is cleared so no callback reaches the service through this destroyed
        // activity.
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            boolean currentListIsPlayingList = false;
            int currentTrack = -1;

            // The option opens the episode screen only when the service plays this list and has a
            // current track; otherwise a toast says there is none.
            if (playlist_ != null && audioService != null) {
                currentListIsPlayingList = playlist_.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist_.getCurrentIndex();
            }

            if (currentListIsPlayingList && currentTrack != -1) {
                intent = new Intent(this, Podcast2107_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentTrack);

                Podcast2107_PlaylistManager.setPlaylist(playlist_);
                startActivity(intent);
            }
            else {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        // The scroll position is saved before the refresh, so setupAdapter can restore it after
        // PLAYLIST_EXPANDED.
        case R.id.refresh:
            savePlaybackState();
            refreshPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast2107");
            break;
        case R.id.repeat_mode_all:
            if (playlist_ != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist_ != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist_ != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        // While the service is active, the text is its now-playing title (unless it equals the
        // no_track string) followed by the current item's URI. Otherwise it is describeItem of
        // this list's current item, and the app name is the last fallback.
        case R.id.share:
        {
            String shareString = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareString = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareString.length() > 0)
                        shareString += " ";

                    shareString += currentItem.uri;
                }
            }
            else if (playlist_ != null && playlist_.getCurrentIndex() != -1) {
                shareString = describeItem(playlist_.getCurrentItem());
            }

            if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to,
                        AnalyticsIds.getName(this, themeIndex_));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(intent);
        }
        break;
        // Shuffle items are handed to the superclass.
        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Podcast2107.this,
                        audioService.getClass()));
            }
            break;
        default:
            handled = false;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the scroll position and state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance_ = false;
    }

    /**
     * For each section of the info dialog (artist, album, year, stream data, description) the
     * heading, divider and text are shown together when the text is non-empty and hidden together
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo_ &&
                    trackInfoView != null) {
                TextView titleTV = trackInfoView.findViewById(
                        R.id.title_text);
                if (titleTV != null) {
                    String title = "";
                    if (currentTrackTitle_ != null && currentTrackTitle_.length() > 0) {
                        title = currentTrackTitle_;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTV.setText(title);
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (currentTrackArtist_ != null && currentTrackArtist_.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(currentTrackArtist_);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (currentTrackAlbum_ != null && currentTrackAlbum_.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(currentTrackAlbum_);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (currentTrackYear_ != null && currentTrackYear_.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(currentTrackYear_);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView descView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(trackInfoShoutcast);
                        descView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                descView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_LOADING) {
            // Picks the loader for the pending item. Live streams use MetadataTask unless their
            // URI matches lastBadHtml_, in which case the dialog opens with no metadata; assets
            // use AssetInfoTask; anything else uses StreamInfoTask. Without a pending item an
            // error toast is posted.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Podcast2107SelectionListener callback = new Podcast2107SelectionListener(this, item);
                        MetadataTask metaDataTask = new MetadataTask(callback);
                        trackInfoLoader = metaDataTask;
                        metaDataTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    final Podcast2107TrackInfoListener trackInfoCallback = new Podcast2107TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoLoader = infoTask;
                        try {
                            String file = item.uri;
                            String folder = playlist_.folder;
                            // A non-empty folder is prefixed, so a folder "audio" and a URI
                            // "ep1.mp3" open "audio/ep1.mp3" from the assets.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            infoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the loader is dropped and the dialog
                            // is shown through a posted task instead.
                            ex.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler_ != null) {
                                handler_.post(new Podcast2107ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask loader = new StreamInfoTask(trackInfoCallback);
                        trackInfoLoader = loader;
                        loader.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler_ != null) {
                handler_.post(new Podcast2107ErrorToast(this));
            }
        }
    }

    /**
     * The current-track item is visible only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        boolean enableCurrentTrackMenu = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist_ != null && audioService != null) {
                boolean currentListIsPlayingList = playlist_.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist_.getCurrentIndex();
                enableCurrentTrackMenu = (currentListIsPlayingList &&
                        currentTrack != -1);
            }
            item.setVisible(enableCurrentTrackMenu);
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestStoragePermissionAndSet, and only
     * the first grant result is checked. The pending values are cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionIndex_, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionIndex_, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionIndex_, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest_ = -1;
        pendingPermissionIndex_ = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: a list the manager has expanded is expanded again, and a
        // saved one is reloaded with a 24-hour max age. Other statuses do nothing.
        if (playlistExpandable_) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast2107_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        this.retainingInstance_ = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml_);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo_);

        // The scroll position is stored only while the info dialog is showing; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo_ && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(CURRENT_TRACK_INFO_SCROLL_POSITION_KEY,
                        trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, currentTrackTitle_);
        outState.putString(TRACK_INFO_ALBUM_KEY, currentTrackAlbum_);
        outState.putString(TRACK_INFO_ARTIST_KEY, currentTrackArtist_);
        outState.putString(TRACK_INFO_YEAR_KEY, currentTrackYear_);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                refreshInProgress);
        outState.putBoolean(INITIALIZE_REFRESH_ACTION_KEY,
                needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY,
                playlistExpandable_);
        outState.putString(STATUS_TEXT_KEY, statusText_);
    }

    /**
     * Binds the audio service once with a START intent (bound, not started), and starts and binds
     * the cache service so it keeps running after this screen unbinds. When the cache is already
     * bound, it reloads the two cache files instead. Each receiver is registered only when its
     * field is null, which stops double registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent;

        streamMode_ = PodcastPreferences.getDefaultPlayMode(this);

        if (!(serviceBound || serviceBindRequested)) {
            serviceBindRequested = true;
            intent = new Intent("com.SoldeDex.andapps16.audio.action.START", null, Podcast2107.this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioServiceConnection_, BIND_AUTO_CREATE);
        }

        if (!(cacheBound || audioCacheServiceStarting_)) {
            audioCacheServiceStarting_ = true;
            Intent svcIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(svcIntent);
            bindService(svcIntent, audioCacheServiceConnection_, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCacheFile(AUDIO_CACHE_FILENAME);
                audioCacheService.mergeAndLoad(CACHE_FILENAME);
            }
        }

        if (audioCacheServiceReceiver_ == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver_ = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver_ != null) {
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver_, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver_ == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps16.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver_ = new SetRingtoneReceiver();
            if (setRingtoneReceiver_ != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver_, filter);
            }
        }

        if (playlistManagerReceiver_ == null) {
            IntentFilter filter = new IntentFilter(
                    "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver_ = new PlaylistManagerReceiver();
            if (playlistManagerReceiver_ != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver_, filter);
            }
        }
    }

    /**
     * Saves the list, cancels the sync, unbinds the audio service, detaches the cache from the
     * adapter, saves the cache, unbinds the cache service and then unregisters every receiver.
     * saveCache runs before the unbind, while audioCacheService still holds the bound service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list that the manager is not saving or expanding is saved on the way out.
        if (playlistExpandable_ &&
                !Podcast2107_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask_ != null) {
            cacheSyncTask_.cancel(true);
            cacheSyncTask_ = null;
        }

        // A connection is unbound even when only requested, since bindService was already called
        // with it.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection_);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView_.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCacheControl) null);
        }

        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || audioCacheServiceStarting_) {
            unbindService(audioCacheServiceConnection_);
            cacheBound = false;
            audioCacheServiceStarting_ = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver_ != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver_);
            audioCacheServiceReceiver_ = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver_ != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver_);
            setRingtoneReceiver_ = null;
        }

        if (playlistManagerReceiver_ != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver_);
            playlistManagerReceiver_ = null;
        }

        // The cached views are dropped, so setTrackTitle looks its view up again and position
        // broadcasts are ignored until one is set.
        trackTitleView_ = null;
        seekBar_ = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        // A color of -1 leaves the stored toolbar color unchanged.
        if (color != -1) {
            toolbarColor_ = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
