/*
 * Drives a podcast episode list screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through a PlaylistAdapter, and sends play, pause, stop, download and ringtone requests to
 * background services as Intents. onStart binds AudioService and AudioCacheService and registers
 * four local broadcast receivers, and onStop undoes each of these, so the service fields are null
 * outside that window and most callers check them before use. Expandable playlists are loaded,
 * expanded and saved by Podcast1972_PlaylistManager, which hands the list back through its static
 * current playlist plus a broadcast. A CacheSyncTask reconciles cache entries, files on storage
 * and the player's state, and a per-row context menu uses group ids to pick the action run in
 * onContextItemSelected.
 */
package com.SoldeDex.andapps16;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast1972 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {

    // Set to false to disable downloading
    private static boolean downloadEnabled = true;

    /**
     * Shared across instances; isParentReachable asks it whether the "material" theme is applied
     * to this activity.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    // List and its layout manager
    protected RecyclerView recyclerView;

    /**
     * Also used by savePlaybackPosition to read the first fully visible row, and by refreshList to
     * scroll back to it from the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    // Menu item for refresh action
    private MenuItem refreshMenuItem;

    // Progress animation for refresh action
    private boolean refreshAnimating;
    /**
     * True when the playlist can be expanded, so onCreateOptionsMenu keeps the refresh item
     * instead of removing it. It survives recreation under the "NeedRefreshAction" key, and
     * refreshAnimating survives under "StartProgressWhenActionReady".
     */
    private boolean needRefreshAction;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Starts at -1 as a sentinel that onCreate replaces with AnalyticsIds.getDefaultId. The share
     * paths pass it to AnalyticsIds.getName when no track text is available.
     */
    int accentColor = -1;
    /**
     * Written only by onToolbarSwatchReady, and only when the reported swatch color is not -1.
     */
    private int toolbarSwatchColor;
    /**
     * Looked up lazily by setTimeText. The blink timer and the progress updater skip their work
     * while it, or the seek bar, is null.
     */
    private TextView timeCurrentView;
    private SeekBar timeSeekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to updateTrackTitle. It is saved as "StatusText" and re-applied in
     * onCreate, so an error message stays visible across rotation.
     */
    private String statusText;
    /**
     * -1 means no ringtone request is pending. Otherwise it holds the context menu type (1
     * ringtone, 2 notification, 3 alarm) while a permission dialog or the system settings screen
     * is open. It also serves as the request code given to requestPermissions, so
     * onRequestPermissionsResult can map the answer back to a type.
     */
    private int permissionRequestType = -1;
    /**
     * Track index waiting for the permission outcome; reset to -1 together with
     * permissionRequestType on every denial, cancel or completion.
     */
    private int permissionTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayMode deliveryMode = PlayMode.STREAM;
    /**
     * Null whenever the receiver is not registered. onStart relies on this to avoid registering
     * twice, and onStop sets it back to null after unregistering.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recently started sync task; onStop cancels it before unbinding the services
     * it reads.
     */
    private CacheSyncTask cacheSyncTask;
    // Local broadcast manager and receivers
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Together with cacheBindRequested, this keeps onStart from binding twice. The request flag is
     * set when bindService is called, and this flag is set once onServiceConnected runs. onStop
     * unbinds when either flag is set.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    /**
     * Taken from the binder in audioConnection and cleared in onDestroy; it stays null until the
     * bind completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects, cleared in onStop after the cache is saved; the adapter
     * receives the same reference through setCache.
     */
    private AudioCacheService audioCacheService;
    // Playlist model
    private Playlist playlist;
    // Audio cache snapshot
    private AudioCacheControl cacheSnapshot;
    // Toast for messages displayed on demand
    private Toast toast = null;
    private int stateMaskA = -536870913;
    private int stateMaskB = -536870913;

    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Like ringtoneEnabled, these gate context groups 2 and 3 in onContextItemSelected. While a
     * flag is false, a selection in its group is still reported as handled but does nothing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls both adding the share entry (group 4) to each row's context menu and acting on it
     * when chosen.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Inflated by onCreateDialog(2) and filled on each show by onPrepareDialog.
     * onSaveInstanceState reads its scroll view offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The track whose info is being fetched. It is non-null from the moment the menu action
     * selects it until a result or failure clears it, and it is saved as "GettingTrackInfo" so a
     * fetch cut off by rotation is restarted.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata, asset or stream info task. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Vertical offset restored into the info dialog's scroll view after layout; reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the info dialog's sections in onPrepareDialog. A null or empty value
     * hides that section's heading, divider and text, and all six are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written by PrepareMetadataCallback.onError and compared by isNewBadHtml. It is volatile so a
     * write made from the callback's thread is seen by main-thread reads, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    // Handler for posting work to the main thread
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotationAtStartValue = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, with -1 meaning none. It is consumed by
     * whichever comes first, the audio service connection or refreshList, once both the playlist
     * and the service exist.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is requested, track 0 is played once the service and
     * playlist are ready. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track resources describe a list that the playlist manager must load or expand,
     * rather than a static list built from resources. It survives recreation as
     * "PlaylistIsExpandable" and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * audioBound becomes true in onServiceConnected. audioBindRequested becomes true as soon as
     * bindService is called, so onStart and playTrack do not issue a second bind while the first
     * is pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by the next onPause.
     */
    private boolean configRetained;

    // Blinks the current time display
    private boolean blinkVisible = false;

    /**
     * Each tick applies the current blinkVisible value and then flips it, so ticks alternate.
     * Starting from false, the first tick hides the time, the second shows it, and so on. Nothing
     * happens while the time view has not been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Refreshes the seek bar and time text from the player's position. It reposts itself on the
     * seek bar every 1000 ms only while the service reports playing, so the loop ends by itself on
     * the first tick after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (timeSeekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            timeSeekBar.setProgress(position);
            String positionText;
            // A position of -1 means the player has none; the text falls back to "0:00" while the
            // seek bar receives the raw value.
            if (position != -1) {
                positionText = TimeFormatter.formatTime(position);
            } else {
                positionText = "0:00";
            }

            setTimeText(positionText);

            if (audioService.isPlaying()) {
                timeSeekBar.postDelayed(Podcast1972.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds a PendingIntent that asks AudioService to play one track of this screen's playlist,
     * with player type 2, the playlist id, the manager's action prefix and an optional title. A
     * nested PendingIntent carries the manager's load request for this screen's JSON file. Extras
     * are not part of PendingIntent matching and flags are 0, so callers must pass a distinct
     * requestCode or an earlier PendingIntent with old extras is returned.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);

        // Player type 2 is the value this activity uses in every play, bind and playlist hand-off
        // to AudioService.
        intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra(
                "com.SoldeDex.andapps16.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast1972_PlaylistManager.getActionPrefix());

        // A null or empty title is left out entirely rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.SoldeDex.andapps16.extra.TITLE", title);
        }

        // Add use of custom playlist load intent
        Intent loadIntent = Podcast1972_PlaylistManager.createLoadIntent(context, "Podcast1972_playlist.json");
        // A fresh IdGenerator id keeps each load PendingIntent distinct, for the same matching
        // reason as the outer request code.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context,
                IdGenerator.nextId(),
                loadIntent,
                0);
        intent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                requestCode,
                intent,
                0);
        return pendingIntent;
    }

    /**
     * Yields the fixed string "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Runs on the main thread when AudioService binds. It decides whether this screen adopts the
     * service's playlist or hands its own to the service, then starts a cache sync and any
     * requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get reference to service from the binder
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

            audioBound = true;

            if (playlist != null && audioService != null) {
                // Check for playlist of active audio service
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty list that is not this playlist, nothing
                // is handed over. The screen keeps its own list and the service keeps playing its
                // own.
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's instance makes the screen and the player share one
                    // Playlist object, so index and state changes made by either are seen by both.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Already playing this list, so use the service's copy.
                        playlist = serviceList;

                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        // There may be an adapter on the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // This list is not in playback, so make it the active list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // Start a cache sync task
                startCacheSync();

                // Play the requested track or the first track
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launch intent takes precedence over
                    // autoPlayPending. Both are reset after use so a later reconnect does not play
                    // again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate "go to current
            // track" now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /**
     * Handles the AudioCacheService binding. On connect it selects this screen's cache files,
     * enables cache use on the player when it plays this list, gives the adapter the cache and
     * starts a sync. On disconnect it drops the cache snapshot and clears the adapter's cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;

            // Selects the shared cache file, then merges this screen's own cache file. onStart
            // repeats these two calls when already connected, and the LOADED broadcast handler
            // accepts exactly these two names.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast1972_cache.dat");

            // Cache use is switched on only when the player is working from this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // If an adapter is on the list, set its cache
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // The audio connection may already have started a sync; this call starts another now
            // that cache data is available.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache snapshot is dropped along with the connection flag, so nothing reads a
            // stale cache until the next connect.
            cacheConnected = false;
            cacheSnapshot = null;

            // If there's an adapter remove its cache
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheControl) null);
            }
        }
    };

    /**
     * Builds share text as "listening to" around a title, optional details in parentheses, and the
     * item's uri. For example, title "Ep 5", album "A", artist "B" and a date give "Ep 5 (A, B,
     * <formatted date>) <uri>". Artist only gives "Ep 5 (B)", date only gives "Ep 5 (<date>)", and
     * a missing title gives just the uri. A null item formats an empty string into the resource.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or date is
                // present. Album leads, then artist, then date, each separated by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    String headText = title + " (";
                    Date parsedDate;
                    if (hasAlbum) {
                        headText += album;
                        if (hasArtist) {
                            headText += ", " + artist;
                        }

                        if (hasYear) {
                            // Format the date
                            parsedDate = DateParser.parse(year);
                            headText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        headText += artist;
                        if (hasYear) {
                            // Format the date
                            parsedDate = DateParser.parse(year);
                            headText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        // Format the date
                        parsedDate = DateParser.parse(year);
                        headText += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }

                    headText += ")";
                    title = headText;
                }

                if (title.length() > 0) {
                    nowPlayingText = title + " ";
                }

                // The uri is appended after the title and a trailing space, so shared text carries
                // both a label and the location.
                nowPlayingText += audioItem.uri;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The assembled text is placed into the listening_to format string, so the method returns
        // that resource's text even when the item has neither title nor uri.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Second stage of the ringtone flow, after WRITE_SETTINGS is available. It stores the pending
     * type and track, then checks WRITE_EXTERNAL_STORAGE. If granted, menu type 1, 2 or 3 starts
     * the set as ringtone type 1, 2 or 4 and the pending values are cleared. Otherwise it shows a
     * rationale dialog or requests the permission directly, and onRequestPermissionsResult
     * finishes the job.
     */
    private void setRingtoneAfterPermission(int typeFromService, int trackfromService) {
        // Save values for use after the permission request
        permissionRequestType = typeFromService;
        permissionTrackIndex = trackfromService;

        // Check for permission to write external storage
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not yet granted. Use shouldShowRequestPermissionRationale
            // here to detect a previous denial and explain why the permission
            // is being requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog with a button to request the permission and
                // a button to cancel.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        String permissions[] = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The pending type is the request code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 and chooses
                                        // the matching ringtone type.
                                        ActivityCompat.requestPermissions(Podcast1972.this, permissions, permissionRequestType);
                                        break;

                                    // The negative button shares this listener, so any button
                                    // other than OK clears the pending request.
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }

                        });
            } else {
                // No explanation needed; request the permission.
                String permissions[] = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // No rationale is needed, so the system prompt appears directly with the type as
                // its request code.
                ActivityCompat.requestPermissions(this, permissions, typeFromService);
            }
        } else {
            // Menu type 3 (alarm) maps to ringtone type 4, which getRingtoneTypeName and
            // startSetRingtone treat as the alarm sound.
            switch (typeFromService) {
                case 1: {
                    startSetRingtone(trackfromService, 1);
                }
                break;

                case 2: {
                    startSetRingtone(trackfromService, 2);
                }
                break;

                case 3: {
                    startSetRingtone(trackfromService, 4);
                }
                break;

                default:
                    break;
            }

            // Cleared only on the granted path. The request paths above leave the values set for
            // the permission callback.
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
        return;
    }

    /**
     * First stage of the ringtone flow when the app may not change system settings. It records the
     * pending type and track and asks the user to open the system screen. The screen returns with
     * request code 50, and onActivityResult re-checks canWriteSettings before continuing.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Open the system screen for granting the write settings permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The data uri names this package so the system screen opens on
                                // this app's own toggle.
                                intent.setData(Uri.parse("package:com.SoldeDex.andapps16"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }

                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant. A
     * back-press or outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing maxAge
     * as the age limit. The outcome is expected through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcasts handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Start the playlist load service
        Intent intent = new Intent(
                "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.LOAD",
                null,
                Podcast1972.this,
                Podcast1972_PlaylistManager.class);
        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
                "Podcast1972_playlist.json");
        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // This call may be called from a background thread. If so,
        // the handler is used to get it to the foreground.

        // Clear the running task and the pending item
        trackInfoTask = null;
        // Clearing the task and item first means any state save from here on records no pending
        // fetch, and the progress dialog's cancel listener finds no task to cancel.
        trackInfoItem = null;

        // Posting moves the dialog work onto the main thread, because a metadata callback may call
        // this from elsewhere.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    String status = "";
                    // StreamInfo.empty() is checked by identity. The value passed when a stream's
                    // URL matched lastBadHtml, or when no data came back, skips the status block
                    // and shows just the title.
                    if (streamInfo != null &&
                            streamInfo != StreamInfo.empty()) {
                        // Build status text
                        final String NEW_LINE = System.getProperty("line.separator");
                        // A non-empty current song title is appended two line separators below the
                        // track title.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    NEW_LINE +
                                    NEW_LINE +
                                    streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the "online" text, zero selects "offline".
                        // Listener counts and bitrate follow on separate lines.
                        int resId = streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        status = getString(resId) + NEW_LINE +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + NEW_LINE +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + NEW_LINE +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) + NEW_LINE +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Stream metadata supplies no artist, album or year, so those are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display the dialog
                    showingTrackInfo = true;
                    // Showing dialog 2 runs onCreateDialog once and onPrepareDialog on every show,
                    // which copies these fields into the views.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the player and the playlist, persists its name under "REPEAT_MODE"
     * in the named preferences file, and shows the optional description. The repeat indicator
     * button passes a description; the options menu passes null, which shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences options = getSharedPreferences(
                "com.SoldeDex.andapps16.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null) {
                // The enum name is stored, so renaming a RepeatMode constant would leave an older
                // saved value unmatched.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && !description.isEmpty()) {
            if (description != null && description.length() > 0) {
                // A single Toast is created on first use and reused, so rapid taps replace its
                // text rather than queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(
                            this,
                            "",
                            Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(description);
                    toast.show();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for it exists on disk. It reads the activity's audioCacheService field at call time,
     * and CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when url is non-null and differs from the last value PrepareMetadataCallback.onError
     * stored. A null url gives false. onPrepareDialog uses a false result to skip the metadata
     * fetch and show the dialog without stream data.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Validates before handing the job to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the index must be valid, and the item must not be a live stream. Each
     * failed check shows its own long toast and returns. ringtoneType is 1 (ringtone), 2
     * (notification) or 4 (alarm).
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone can't have a ringtone
                    TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone, so only a device that
                    // reports PHONE_TYPE_NONE is refused.
                    boolean hasPhone = telephony == null ||
                            telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    // Only ringtone type 1 needs a phone; notification and alarm sounds are still
                    // allowed on such devices.
                    if (!hasPhone && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item and the playlist folder, presumably to find an
                    // asset-relative file, plus the numeric type.
                    intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1 to the ringtone label, 2 to the notification label and 4 to the alarm label. Any
     * other value, including menu type 3, throws IllegalArgumentException, so callers must
     * translate 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast1972_activity_title);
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
        // Reads the parent activity class names from the string array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only while the "material" theme is active, as reported by the
        // shared theme helper.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is ignored and the grant is read from canWriteSettings instead. The pending
     * fields are not saved in instance state, so after a recreation they are -1 and the guard
     * skips the ringtone step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Ok to try to set the ringtone or notification now.
                    // Make sure the fields are set before setting the ringtone.
                    if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                        // Continues into the storage-permission stage with the saved type and
                        // track.
                        setRingtoneAfterPermission(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    // Permission to set a ringtone, notification, or alarm was denied.
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings({"UnusedParameters", "UnusedAssignment"})
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        String message;
        int resId;
        int id = v.getId();
        // Play hands the whole playlist to the service and starts the current index, or track 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.SoldeDex.andapps16.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);

                startService(intent);

                // Log analytics for this command
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                // Records a "Play" event in category "Podcast" for this screen.
                Analytics.trackEvent("Podcast", "Play", "Podcast1972");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go through the service so
            // playback moves. Otherwise only the list selection moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();

                // Refresh the playlist if an adapter has been created
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                // Refresh the playlist if an adapter has been created
                RecyclerView.Adapter adapter = (recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                resId = R.string.audio_shuffle_is_on;
                message = getString(resId);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                resId = R.string.audio_shuffle_is_off;
                message = getString(resId);
            }
        } else if (id == R.id.indicator_repeat) {
            // A null playlist counts as OFF, so the first tap selects ONE_TRACK. Taps cycle OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    // Switch to single song repeat
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Switch to all songs repeat
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Switch to no repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }

        return;
    }

    /**
     * Context items encode the action in the group id and the track index in the item id.
     * onCreateContextMenu adds every item as menu.add(group, index, 0, label). For example, group
     * 11 with id 3 downloads track 3 and then plays it. Items without an index (id -1) and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type) {
            // Groups 1 to 3 first need WRITE_SETTINGS. With it, the storage-permission stage runs
            // at once; without it, the user is sent to the settings screen and the request resumes
            // in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    // Check for permission to write settings
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    // Check for permission to write settings
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    // Check for permission to write settings
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    // A missing playlist or item shows an error toast and no share chooser is
                    // opened, because intent stays null.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        (AnalyticsIds.getName(this, accentColor)));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Show the track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting the pending item before showDialog(3) matters: onPrepareDialog
                        // for the progress dialog reads it to choose and start the info task.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Download actions apply only to remote items that are not live streams; other
                    // items are ignored silently.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent from matching one
                        // made earlier for another track.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            // The bound cache service receives the play PendingIntent directly.
                            // When unbound, the same request travels as a DOWNLOAD intent carrying
                            // the AUTOPLAY flag and intent.
                            audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);
                            intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        // Log analytics for this command
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast1972");
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same split as above: a direct call when bound, otherwise a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream (14) and play (15) share one path. playTrack decides streaming versus cached
            // playback through the service's cache setting.
            case 14:
            case 15:
                playTrack(trackIndex);

                // Log analytics for this command
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast1972");
                break;

            case 16:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; any other row is ignored.
                if (audioService != null && playlist != null) {
                    // Pause only the current track of the current playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // The stop command succeeds if this track is playing or paused
                    // on the current playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Rewinding the current track seeks the player to 0 and clears its saved cache
                // position. For another track only the saved position is cleared, which needs the
                // cache service. The rows redraw only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        rewound = true;
                    } else if (audioCacheService != null) {
                        // Reset the saved position of a track that isn't playing
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        // Refresh the playlist if an adapter has been created
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes through the bound cache service when available, otherwise by a DELETE
                // intent naming the item's uri.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // First try it with a local instance of the audioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.SoldeDex.andapps16.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups report true even when a disabled flag or a missing playlist or service
        // meant nothing was done.
        return true;
    }

    /**
     * Sets up the list, restores track info and refresh state from a saved bundle, and reads the
     * auto-play extra. It then either waits for a load or expand already running in the playlist
     * manager, asks the manager for the saved expandable list, or builds a static list from
     * resources. Service binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast1972_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so a value already present on this instance is kept.
        if (accentColor == -1) {
            accentColor = AnalyticsIds.getDefaultId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Get item showing track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true when the info dialog was visible or a fetch was
            // interrupted. Either way, the saved playlist is loaded without the one-day age limit.
            trackInfoPending = showingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status line, such as a player error, is shown again straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                updateTrackTitle(statusText);
            }

            // See if the refresh display for action progress is still active
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Get the flag that indicates that the refresh action has not been loaded
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // See if the current playlist supports expansion and refresh
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch intent asked for no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the list is not currently loading or expanding, create or restore a playlist.
        if (!Podcast1972_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays; the resulting list is
            // then either loaded by the manager or built locally.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast1972_track_types,
                    R.array.Podcast1972_track_files);

            if (playlistExpandable) {
                // The refresh action is offered only for expandable lists, and the list itself
                // arrives later through PLAYLIST_LOADED or, failing that, PLAYLIST_NOT_LOADED.
                needRefreshAction = true;

                // Load the saved playlist; it is refreshed if older than a day
                // unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build a static playlist that can't be expanded.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // refreshPlaylist uses the same id string, so static and expanded lists built by
                // this screen carry one identity.
                builder.playlistId = "Podcast1972/podcast_playlist_195673_57219_1972";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast1972_track_files,
                        R.array.Podcast1972_track_titles,
                        R.array.Podcast1972_track_descriptions,
                        R.array.Podcast1972_track_types);
                // Tracks advance manually, and repeat starts OFF regardless of the "REPEAT_MODE"
                // preference written by setRepeatMode.
                resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast1972_Episode";
                // A static list is ready at once, so the adapter is created or updated immediately
                // instead of waiting for a broadcast.
                playlist = resourceBuilder.build();

                // Refresh list
                refreshList();
            }
        } else {
            // If this is not a configuration change, and a playlist load/expand is already
            // active, determine whether the refresh action is needed.
            if (savedInstanceState == null) {
                // Only a first creation recomputes these; after recreation the saved flags stay in
                // effect.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast1972_track_types,
                        R.array.Podcast1972_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If still expanding, start the progress display for the refresh item.
            if (Podcast1972_PlaylistManager.isExpanding(this)) {
                // If the menu item is not inflated yet, this only records refreshAnimating, and
                // onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // A null display leaves rotationAtStartValue at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotationAtStartValue = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate "getting track info"
     * progress dialog. Managed dialogs are created once and reused until removeDialog, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel clears showingTrackInfo.
                                // That stops onSaveInstanceState from re-showing it and
                                // onPrepareDialog from refilling it.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only does work while a task runs. It stops the task, forgets
                        // the item so rotation does not restart it, and removes the dialog so the
                        // next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show the share option
        if (shareActionEnabled) {
            // The found item is pinned to the toolbar with the share icon; without
            // shareActionEnabled it is removed instead.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is wanted. Starting a deferred
        // animation here picks up a request made before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If animation was in progress, start it again.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the long-press menu for one row. Without a bound cache service only the title and
     * share entries appear. For a remote, downloadable, uncached item it offers download, cancel,
     * stream, pause, stop and rewind according to the cache and player state. For any other item
     * it offers play, pause, stop, rewind and delete. For example, a remote episode with status
     * NONE that is not current gets download-and-play, download, stream and share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        // An invalid index yields no menu items at all, not even share.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean hasCurrentItem = false;

            // Only include download items for remote tracks that are not downloaded
            // and not marked as not downloadable.
            if (audioItem != null &&
                    audioItem.isRemote() &&
                    !audioItem.isDownloadDisabled() &&
                    !audioCacheService.isCached(audioItem.uri)) {
                if (downloadEnabled) {
                    hasCurrentItem = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getState(audioItem.uri);
                        // Downloading is offered only when the item is not already queued,
                        // downloading, downloaded or playing.
                        if (status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING) {
                            hasCurrentItem = true;
                        }
                    }

                    if (hasCurrentItem) {
                        // Download-and-play is dropped while the item streams, leaving plain
                        // download available.
                        if (audioCacheService.getState(audioItem.uri) !=
                                CacheItem.CacheStatus.STREAMING) {
                            menu.add(11,
                                    index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12,
                                index, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                // hasCurrentItem is reused as a scratch flag for each entry's condition.
                hasCurrentItem = false;
                if (audioCacheService != null &&
                        audioCacheService.getState(audioItem.uri) ==
                                CacheItem.CacheStatus.DOWNLOADING) {
                    hasCurrentItem = true;
                }

                if (hasCurrentItem) {
                    menu.add(13,
                            index, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only when the item is not already streaming, downloading,
                // downloaded or playing; a queued item can still be streamed.
                hasCurrentItem = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getState(audioItem.uri);
                    if (status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING) {
                        hasCurrentItem = true;
                    }
                }

                if (hasCurrentItem) {
                    menu.add(
                            14,
                            index, 0,
                            R.string.audio_context_menu_stream);
                }

                boolean hasCurrentList = false;
                if (audioService != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        hasCurrentList = true;
                    }
                }

                boolean isCurrentAudioItem = false;
                if (hasCurrentList && playlist.isCurrentIndex(index)) {
                    isCurrentAudioItem = true;
                }

                // audioService is non-null here, because isCurrentAudioItem requires
                // hasCurrentList, which requires the service.
                if (isCurrentAudioItem && audioService.isPlaying()) {
                    menu.add(16,
                            index, 0,
                            R.string.audio_context_menu_pause);
                }

                // Stop is offered while the current track plays or is paused. Rewind is offered
                // only when the player reports a position past 0.
                if (isCurrentAudioItem &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    // This is the current playlist and audio player track, and it is paused
                    // or playing, so stopping and rewinding are enabled.
                    menu.add(17,
                            index, 0,
                            R.string.audio_context_menu_stop);

                    if (audioService != null &&
                            audioService.getCurrentPosition() > 0) {
                        menu.add(18,
                                index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    // Not the current track, but it has a saved position to rewind.
                    menu.add(18,
                            index, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // This branch covers local items, cached items and items marked as not
                // downloadable, all of which play without a download step.
                boolean isCurrentPlaylist = false;
                if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isCurrentPlaylist = true;
                }

                boolean isCurrentAudioItem = false;
                if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                    isCurrentAudioItem = true;
                }

                // Uses the playlist's own state, which syncPlaylistState copies from the player,
                // instead of asking the service.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered for any row except the current one while it is playing. For
                // example, a paused current track shows both play and stop.
                if (!isCurrentAudioItem ||
                        playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(
                            15,
                            index, 0,
                            R.string.audio_context_menu_play);
                }

                if (isCurrentAudioItem) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(
                                16,
                                index, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current track in any state other than Stopped.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(
                                17,
                                index, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null &&
                            audioService.getCurrentPosition() > 0) {
                        menu.add(18,
                                index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    // Not the current track, but it has a saved position to rewind.
                    menu.add(18,
                            index, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items the cache reports as cached.
                if (audioItem != null &&
                        audioCacheService.isCached(audioItem.uri)) {
                    menu.add(19,
                            index, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last, whatever the cache and player state.
        if (shareEnabled) {
            menu.add(4,
                    index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The content ad is loaded into the same layout as in onCreate, once the base class
        // signals the delayed load.
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The task is cancelled and the item dropped so no info dialog is shown for a destroyed
        // activity; the service reference is released before the superclass runs.
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text prefers the active player's now-playing text plus its current item's uri.
            // It falls back to the selected playlist item, then to a "listening to" line built
            // from the accentColor name. For example, player text "Ep 5" and uri u give the
            // listening_to text for "Ep 5", a space, then u.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null &&
                        audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as if it were a title.
                    if (text != null &&
                            text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(
                                R.string.listening_to, text);
                    }

                    AudioItem current =
                            audioService.getCurrentItem();
                    if (current != null) {
                        text = current.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += text;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Reached only when the player is not active and the playlist has a selection.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to, AnalyticsIds.getName(this, accentColor));
                }

                // Share the now playing text
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // Saving the scroll position first lets refreshList scroll back to the same row when
            // the expanded list arrives.
            case R.id.refresh:
                // Save the list position before refreshing the playlist.
                savePlaybackPosition();

                // Refresh the playlist
                refreshPlaylist();

                // Log analytics for this command
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast1972");
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            // Menu repeat choices pass no description, so they change the mode without a toast,
            // and do nothing without a playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop counts as handled even when the service is unbound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Opens the episode screen for the player's current track, but only when the service
            // plays this playlist and a track is selected. The playlist is passed through the
            // manager's static field, not the intent.
            case R.id.goto_current_track:
                if (playlist != null &&
                        audioService != null) {
                    boolean isCurrentPlaylist = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentPlaylist = true;
                    }

                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist &&
                            trackIndex != -1) {
                        intent = new Intent(this, Podcast1972_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        // Set the playlist to use in the track display activity
                        Podcast1972_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        handled = true;
                    }
                }

                // Any failed condition shows "no current track" and still consumes the selection.
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }

                break;

            default:
                break;
        }

        // Only unhandled items reach the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause, so they survive even if the
        // process is later killed.
        savePlaybackPosition();

        configRetained = false;
    }

    /**
     * For dialog 2 it copies the track info fields into the views, showing each section only when
     * its text is non-empty. For dialog 3 it starts the fetch matching the pending item: stream
     * metadata for live streams, asset info for bundled files, or stream info for other files. The
     * fetch finishes by calling showTrackInfo or posting the fallback dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView headingText;
        TextView descriptionText;

        if (id == 2) {
            // Filling is skipped when the dialog is being re-shown after being dismissed, or
            // before its view exists.
            if (!showingTrackInfo ||
                    trackInfoView == null) {
                return;
            }
            // Find the text display field in the layout
            headingText =
                    trackInfoView.findViewById(R.id.title_text);
            if (headingText != null) {
                // Set the new text into the TextView.
                String trackTitle;
                // An empty or missing title shows the "no title" text instead of a blank heading.
                if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                    trackTitle = trackInfoTitle;
                } else {
                    trackTitle = getString(R.string.track_has_no_title);
                }

                headingText.setText(trackTitle);
            }

            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description each follow the same rule:
            // heading, divider and text become VISIBLE together when there is text, and GONE
            // otherwise so the section takes no space.
            if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumDivider =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                    trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearDivider =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                    trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                    trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider =
                    trackInfoView.findViewById(R.id.description_line);
            descriptionText =
                    trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the description text is laid out;
                    // scrolling earlier would clamp to the old content height.
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A local copy is kept because the field is cleared by callbacks and by cancelling
            // while this code still needs the item.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose URL equals the last value stored by onError gets no new
                    // metadata request and is shown with empty stream info.
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        PrepareMetadataCallback callback = new PrepareMetadataCallback(audioItem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        // Stored before execute so cancelling the progress dialog can stop the
                        // task.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        StreamInfo streamInfo = StreamInfo.empty();
                        showTrackInfo(audioItem, streamInfo);
                    }
                } else {
                    trackInfoItem = audioItem;

                    PrepareAssetCallback callback = new PrepareAssetCallback(audioItem);
                    // Bundled asset files are read through an AssetFileDescriptor; other non-live
                    // items go to StreamInfoTask with their uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            // The asset path is the playlist folder joined with the file name. For
                            // example, folder "tracks" and uri "ep1.mp3" give "tracks/ep1.mp3",
                            // while a null or empty folder gives "ep1.mp3".
                            String playlistFolder = playlist.folder;
                            String path;
                            if (playlistFolder == null ||
                                    "".equals(playlistFolder)) {
                                path = filename;
                            } else {
                                path = playlistFolder + "/" + filename;
                            }

                            // Open as an asset
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // The asset could not be opened
                            e.printStackTrace();
                            // When the asset cannot be opened, the pending state is cleared and a
                            // posted runnable replaces the progress dialog with an info dialog
                            // whose status reads offline.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = getString(R.string.metadata_status_offline);
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        // Display the track info dialog without metadata
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }

                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel that cleared it, the progress
                // dialog is removed. The removal is posted so it runs after the current show call
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }

                    });
                }
            }

        }
    }

    /**
     * "Go to current track" is visible only when the service holds this playlist and a track is
     * selected, the same test onOptionsItemSelected repeats before acting.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem =
                menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            // Check if menu item should be visible
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isCurrentPlaylist = true;
                }

                // Enable goto current track menu item if an item is selected
                // on the current playlist.
                int trackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist &&
                        trackIndex != -1) {
                    enabled = true;
                }
            }

            currentTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu types from setRingtoneAfterPermission and start
     * ringtone types 1, 2 and 4 on a grant. A denial or an empty result array starts nothing. The
     * pending fields are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed when returning to the screen. A list the manager
        // reports as EXPANDED is expanded again, and a SAVED one is reloaded with the one-day age
        // limit.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status =
                    Podcast1972_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Note the retained state
        configRetained = true;

        // Nothing extra is retained; the flag just records that a configuration change is under
        // way.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the info dialog is showing; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save fields needed to start the progress display for the refresh menu item when its
        // action item is ready.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        // Save the flag that indicates that the refresh action has not been loaded
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the flag that indicates that the current playlist supports expansion and refresh
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is re-read on every start, so changes made in
        // PodcastPreferences apply on return.
        deliveryMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBindRequested) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            audioBindRequested = true;

            Intent intent = new Intent(
                    "com.SoldeDex.andapps16.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // The START intent carries player type 2 so the service knows which kind of player
            // binds to it.
            intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is first started and then bound, so it keeps running after onStop
        // unbinds. BIND_IMPORTANT asks the system to treat it with the foreground priority of this
        // activity.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            // Start the AudioCacheService.
            Intent intent = new Intent(
                    "com.SoldeDex.andapps16.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // Uses the application context so the started service is not tied to this activity
            // instance.
            startService(intent);

            // Binds the activity to the cache service
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheConnected &&
                audioCacheService != null) {
            // Ensure that the caches of this activity are selected again.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast1972_cache.dat");
        }

        // Register receivers
        if (cacheReceiver == null) {
            // Register local broadcast receiver for audio cache service messages
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
            // Every cache broadcast that AudioCacheServiceReceiver handles is listed here; an
            // action missing from this filter never reaches it.
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Register local broadcast receiver for audio service messages
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
            // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are received but produce no change in the
            // current handler.
            filter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register local broadcast receiver for set ringtone service messages
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps16.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register broadcast receiver
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in a set order. It saves an expandable playlist unless the manager is busy,
     * cancels the sync, unbinds the player, detaches the cache from the adapter, and saves the
     * cache before unbinding it and dropping the reference. It then unregisters all four
     * receivers, forgets cached views and stops the refresh animation. Each step mirrors one taken
     * in onStart or onCreate.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding, so a running job
        // is not overlapped.
        if (playlistExpandable &&
                !Podcast1972_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if only the request was made, matching the bindService call that used this
        // connection.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter gives up the cache before the service is unbound, so row drawing does not
        // query a released service.
        if (adapter != null) {
            adapter.setCache((AudioCacheControl) null);
        }

        // Save the cache in the activity-specific file
        AudioCacheService.saveCache(this, audioCacheService);
        // saveCache runs above while audioCacheService is still set; clearing the reference first
        // would leave it nothing to save.
        if (cacheConnected || cacheBindRequested) {
            // Unbind from the cache service.
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister receivers
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on next use, because the layout may be recreated before
        // then.
        trackTitleView = null;
        timeSeekBar = null;

        // Ensure refresh progress stops
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // Use the swatch color if it is not the default color
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Opens the episode screen for the tapped row after any pending ad. The playlist goes through
     * the manager's static field and FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen.
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast1972_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // Set the playlist to use in the track display activity
        Podcast1972_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launchAfterAd(this, new AdLaunchAction(this, intent));
    }

    /**
     * Off the main thread, reconciles the cache service's entries for each playlist item with
     * files on storage and with the player. It clears keep flags for missing files, marks present
     * DOWNLOADED files as kept, resets vanished downloads to NONE, re-queues QUEUED items when the
     * network is up, and moves stuck PLAYING or STREAMING items to STOPPED. It then sets the
     * active item's cache state from the player. It returns whether anything changed, and the
     * loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The fields are read once, as the main thread may null or replace them meanwhile.
            final Playlist playlist = Podcast1972.this.playlist;
            final AudioService audioService = Podcast1972.this.audioService;
            final AudioCacheService audioCacheService = Podcast1972.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // When external storage is not readable, detectRemoved is false and every kept or
                // downloaded file is treated as missing.
                boolean detectRemoved =
                        StorageChecker.isExternalStorageReadable();
                boolean requeueQueued =
                        StorageChecker.isNetworkAvailable();

                if (audioService != null) {
                    boolean isActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this list is not the service's, AudioItem.empty() is used as the
                    // comparison target, so only the service's own list can mark an item active.
                    AudioItem activeItem = isActiveList ? audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            // Check if this audio item is the current one in the current playlist.
                            boolean isActiveItem = audioItem.isSameItem(activeItem);

                            if (audioCacheService.hasEntry(fromUri)) {
                                // Check if the downloaded file was removed from outside the app
                                CacheItem item =
                                        audioCacheService.getItem(fromUri);
                                // Example: a kept entry whose file is gone, or cannot be checked,
                                // loses its keep flag and marks the list as changed.
                                if (item.keep) {
                                    if (!(detectRemoved && cacheFileExists(item.filename))) {
                                        audioCacheService.setKeep(fromUri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry found on disk becomes kept; one no longer
                                    // present is reset to NONE so a new download can start. Either
                                    // way the rows are redrawn.
                                    if (detectRemoved && cacheFileExists(item.filename)) {
                                        audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        // Downloaded file was removed, so reset the status of
                                        // this track so another download can be started.
                                        audioCacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // The status read here comes from the item taken before the
                                // updates above, so a download just reset to NONE is still judged
                                // by its old status.
                                CacheItem.CacheStatus status = item.status;
                                // Queued downloads are re-issued only while the network is
                                // available, and only for remote non-live items.
                                if (requeueQueued &&
                                        status == CacheItem.CacheStatus.QUEUED) {
                                    // Queue the download again
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isActiveList || !isActiveItem)) {
                                    // Item is stuck in the playing or streaming state.
                                    audioCacheService.setState(fromUri, CacheItem.CacheStatus.STOPPED);
                                    // PLAYING or STREAMING on anything other than the player's
                                    // current item in this list is reset to STOPPED.
                                    changed = true;
                                }
                            }

                            // Sync playing or paused item in active list
                            if (isActiveList &&
                                    isActiveItem) {
                                // The active item's cache state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves the state untouched and does not mark a change.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setState(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(fromUri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not bound.
                    int listSize = playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (audioCacheService.hasEntry(fromUri)) {
                                // Check if the downloaded file was removed from outside the app
                                CacheItem item =
                                        audioCacheService.getItem(fromUri);
                                // Without the player, only file checks run: a kept entry whose
                                // file exists is skipped, and a missing one loses its keep flag.
                                if (item.keep) {
                                    if (detectRemoved && cacheFileExists(item.filename)) {
                                        continue;
                                    }
                                    audioCacheService.setKeep(fromUri, false);
                                } else {
                                    // Entries that are neither kept nor DOWNLOADED are skipped
                                    // without marking a change.
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (detectRemoved && cacheFileExists(item.filename)) {
                                        audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        // Downloaded file was removed, so reset the status of
                                        // this track so another download can be started.
                                        audioCacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = Podcast1972.this.audioCacheService;
            }
            // The changed flag is returned boxed because the task uses raw AsyncTask types.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only for an uncancelled run that changed something, and only while
            // the list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                    changed &&
                    recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Handles broadcasts from AudioService, but ignores every broadcast while the service is not
     * holding this playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar
     * and time text, and ERROR shows the message as the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);

                // Update the displayed file list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action)) {
                // Audio player service broadcast for position change
                if (timeSeekBar != null) {
                    // A missing position extra moves the display to 0.
                    int position = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);

                    timeSeekBar.setProgress(position);

                    // Set the new position into the view
                    setTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                if (error != null) {
                    updateTrackTitle(error);
                }
            }
        }

    }

    /**
     * Handles AudioCacheService broadcasts. Status changes redraw the rows, deletions of an item
     * in this playlist show a toast, a load of either of this screen's cache files starts a sync
     * and redraws, and errors show the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh the list to show the new cache status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
                return;
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action)) {
                // Show a message if the current playlist contains this item.
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    // The toast appears only when the deleted uri belongs to this playlist, so
                    // deletions made for other screens stay silent.
                    if (playlist != null &&
                            playlist.indexOfUri(fromUri) != -1) {
                        String message =
                                getString(R.string.downloaded_file_deleted);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(Podcast1972.this, message, duration).show();
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
                // Ensure that this is one of the two caches active in this activity.
                String filename = intent.getStringExtra(
                        "com.SoldeDex.andapps16.extra.FILENAME");
                // The cache service may load cache files for other screens; only the two names
                // this activity selects trigger a sync here.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast1972_cache.dat"))) {
                    // Sync this cache with this playlist and check for removed files
                    startCacheSync();

                    // Refresh the displayed file list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action)) {
                // Show the service error message
                String message = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                // An empty or missing error message shows nothing.
                if (message != null &&
                        message.length() > 0) {
                    Toast.makeText(Podcast1972.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SoldeDex.andapps16.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the playlist manager's broadcasts by comparing the action against each expected name
     * in turn. LOADED and EXPANDED adopt the manager's static current playlist with repeat OFF,
     * sync it with the player, show it and give it to the service when appropriate. NOT_LOADED
     * starts an expand, and ERROR stops the refresh animation for failed expands.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String expectedBroadcast = null;

            expectedBroadcast = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_LOADED";
            if (expectedBroadcast.equals(intentAction)) {
                // Computed before the playlist field is replaced, so it compares the player's list
                // with the old screen list. A service with no list counts as current too.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the static field.
                Playlist loadedPlaylist =
                        Podcast1972_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the player's selection and state into the new list before the adapter
                    // draws it.
                    syncPlaylistState(playlist);

                    // Set the list of audio items from the playlist
                    refreshList();

                    // Save the newly loaded playlist
                    savePlaylist();

                    // Only a service that was playing the old version of this list, or nothing,
                    // gets the new one; a service playing another list keeps it.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                return;
            }

            expectedBroadcast = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            if (expectedBroadcast.equals(intentAction)) {
                // No saved playlist, so expand it
                refreshPlaylist();
                return;
            }

            // Unlike LOADED, no save is requested here, because the expand request asked the
            // manager to save after expanding.
            expectedBroadcast = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            if (expectedBroadcast.equals(intentAction)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the static field.
                Playlist expandedPlaylist =
                        Podcast1972_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(playlist);

                    // Set the list of audio items from the playlist
                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The refresh animation stops even when the manager supplied no playlist.
                stopRefreshAnimation();
                return;
            }

            expectedBroadcast = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.PLAYLIST_SAVED";
            if (expectedBroadcast.equals(intentAction)) {
                return;
            }

            expectedBroadcast = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast.ERROR";
            if (expectedBroadcast.equals(intentAction)) {
                String statusName = intent.getStringExtra(
                        "com.SoldeDex.andapps16.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that
                    // matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the refresh progress indicator
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }

                return;
            }
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the text in statusText first, so it is saved across recreation even when the view is
     * not found.
     */
    private void updateTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView =
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Saves, in this activity's private preferences, the first fully visible row as "listIndex" (0
     * when none, for example with an empty list) and, when a playlist exists, its state name and
     * current index. commit writes synchronously before onPause continues.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if (options != null) {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null) {
                    // Save the first completely visible item
                    editor.putInt("listIndex", firstCompletelyVisibleItem);

                    if (playlist != null) {
                        // Save the player state and current track
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu item exists, its action view becomes the progress layout and the deferred flag
     * is cleared. Otherwise the flag records the request so onCreateOptionsMenu can start the
     * animation once the item is inflated.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // Menu item not loaded yet. Save the animating state so the
            // animation may be started when it's ready.
            refreshAnimating = true;
        }
    }

    /**
     * Clears both the action view and the deferred flag, so a pending start is also cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimating = false;
    }

    /**
     * Each call starts a new task and the field keeps only the newest, which is the one onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Places an empty list with this screen's id, manual advance and repeat OFF in the manager's
     * static field, then sends an EXPAND intent naming the resource arrays and JSON file. The
     * manager is asked to save after expanding, and the finished list arrives through
     * PLAYLIST_EXPANDED, which stops the animation started here.
     */
    private void refreshPlaylist() {
        // Start the refresh service
        Intent intent = new Intent(
                "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast1972_PlaylistManager.class);

        // Build the playlist to expand
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast1972/podcast_playlist_195673_57219_1972";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast1972_Episode";

        Podcast1972_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add parameters
        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast1972_track_files);
        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast1972_track_titles);
        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast1972_track_descriptions);
        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast1972_track_types);
        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
                "Podcast1972_playlist.json");
        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Start the action progress animation
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache,
     * then scrolls to the saved "listIndex" row. If both playlist and service exist, any pending
     * auto-play runs only when the player is stopped, or paused on a different list. For example,
     * autoPlayTrack 2 with the player paused on this same list plays nothing, and the request is
     * still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            audioCacheService, R.layout.podcast_list_row_podcast1972));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        SharedPreferences options = getPreferences(MODE_PRIVATE);
        if (options != null) {
            int firstCompletelyVisibleItem = options.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Selects the index, then sends a PLAY intent for it after giving the service this playlist
     * with cache use on. The item is looked up through the adapter, so nothing plays before
     * refreshList has created it. A saved cache position of 0 or more is sent as SEEK_TO so
     * playback resumes there.
     */
    private void playTrack(int index) {
        // Set the playlist track index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // Always update the playlist being used and use the
                // selected track index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.SoldeDex.andapps16.extra.TRACK_INDEX",
                        index);

                // Resume from the position saved in the cache
                if (audioCacheService != null) {
                    int seekPosition =
                            audioCacheService.getProgress(audioItem.uri);
                    if (seekPosition >= 0) {
                        intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(intent);
                // Dropping the cached title view makes the next updateTrackTitle look it up again.
                trackTitleView = null;

                // Binding here uses the PLAY intent and covers a play request made before
                // onStart's bind has connected.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Aligns a new playlist instance with the player. If the service holds another instance of the
     * same playlist, its selection moves over when it matches the player's item; otherwise the
     * player's item is looked up by item, then by uri. For example, a service selection of -1 and
     * a player item whose uri is at index 2 select 2. The player's state is copied, and the new
     * list is then given to the service.
     */
    private void syncPlaylistState(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList =
                    audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(this.playlist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        // A service playing a different playlist keeps it; this screen's list is
                        // neither updated nor handed over.
                        return;
                    }

                    // Move the selection position from the service's playlist to the new playlist
                    int newSelectionPosition = serviceList.getCurrentIndex();
                    if (newSelectionPosition == -1 ||
                            !AudioItem.areEqual(serviceList.getItem(newSelectionPosition),
                                    audioService.getCurrentItem())) {
                        // The selection doesn't match the player's track, so look up
                        // the player's track in the new playlist.
                        AudioItem currentAudioItem =
                                audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            newSelectionPosition = playlist.indexOf(currentAudioItem);
                            if (newSelectionPosition == -1) {
                                newSelectionPosition =
                                        playlist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            newSelectionPosition = -1;
                        }
                    }

                    if (playlist.isValidIndex(newSelectionPosition)) {
                        playlist.setCurrentIndex(newSelectionPosition);
                    }
                }

                // Set the playlist's state to the service player's state.
                playlist.state = audioService.getPlaybackState();
            }

            // Reached also when the service has no playlist, so an idle service takes this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * True when the service holds this playlist in any playback state, including stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Before Android 6.0 the permission is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Hands the current playlist to the manager through its static field, then asks the manager
     * service to write it to this screen's JSON file. The field must be set before the intent is
     * handled, which is why it comes first.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast1972_PlaylistManager.class);

        intent.putExtra(
                "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
                "Podcast1972_playlist.json");

        // Hand the playlist to the manager
        Podcast1972_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Bridges MetadataTask results for one live stream item into showTrackInfo. onError records
     * the html only for the two codes it tests, feeding the check in isNewBadHtml.
     */
    private class PrepareMetadataCallback implements MetadataTask.SelectionListener {

        private AudioItem audioItem;

        public PrepareMetadataCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onResult(StreamInfo streamInfo) {
            showTrackInfo(audioItem, streamInfo);
        }

        @Override
        public void onError(String html, int code) {
            if (code == -3 || code == -1) {
                lastBadHtml = html;
            }
        }

    }

    /**
     * Receives asset or stream tag info for one item, clears the pending fetch, and on the main
     * thread swaps the progress dialog for the info dialog. A null result leaves artist, album and
     * year empty, which hides those sections.
     */
    private class PrepareAssetCallback implements TrackInfoListener {

        private AudioItem audioItem;

        public PrepareAssetCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            trackInfoTask = null;
            trackInfoItem = null;

            // The handler runs in the main thread.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Remove the progress dialog
                        removeDialog(3);

                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                        // Each tag falls back to an empty string only when trackInfo itself is
                        // null; a null tag inside a non-null result is kept as null, and
                        // onPrepareDialog treats it as empty.
                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        // Display the dialog
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                });
            }
        }

    }

}
