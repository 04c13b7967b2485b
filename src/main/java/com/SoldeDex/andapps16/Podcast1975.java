package com.SoldeDex.andapps16;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Podcast1975 extends    AndromoActivity
                            implements  View.OnClickListener,
                                        PlaylistAdapter.OnItemClickListener,
                                        PlaylistAdapter.OnContextMenuCreator
{
    /*************************************************
     * Constants
     ************************************************/
    private static final long PLAYLIST_FILE_MAX_AGE_MSEC = 24L * 60L * 60L * 1000L; // 1 day
    /**
     * Name of the saved playlist file, passed to every load, save and expand request sent to
     * Podcast1975_PlaylistManager and to the load intent nested inside createPlayPendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast1975_playlist.json";

    /**
     * Fields
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity runs under the
     * material theme.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Obtained in onCreate; all four receivers are registered on it in onStart and removed from it
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays -1 until onCreate replaces it with AnalyticsIds.getDefaultId; both share fallbacks
     * pass it to AnalyticsIds.getName.
     */
    int themeColor = -1;
    /*********************************************************************
     * Request codes for permissions are 1, 2 and 3.
     * The pending fields keep the request between the permission dialogs
     * and the result callbacks.
     ********************************************************************/
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType holds the action code (1, 2 or 3) and pendingPermissionRequest the
     * track index; both return to -1 whenever a request completes, is declined or is cancelled, so
     * a late callback finds nothing to act on.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Reloaded from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; almost every action checks
     * it for null because the binding may not have completed yet.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and nulled in onStop after unbinding; while it is null,
     * download and delete actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound becomes true in the connection callback, while cacheStarted records that onStart
     * has already started and bound the cache service, so a second onStart does not bind again
     * before the callback arrives.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Each receiver field doubles as a registration flag: onStart registers a receiver only while
     * its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int lastPosition = -0x20000001;
    private int lastSeek     = -0x20000001;
    /**
     * serviceBound is set by the connection callback, and serviceBinding as soon as bindService is
     * called. Together they stop onStart and playTrack from binding twice while a connection is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Guards for context menu groups 1, 2 and 3 in onContextItemSelected; an action in one of
     * those groups runs only while its flag is true.
     */
    private boolean ringtonePermissionPending = false;
    private boolean alarmPermissionPending = false;
    private boolean notificationPermissionPending = false;
    /**
     * shareEnabled adds the Share entry to every track's context menu and enables group 4;
     * shareMenuVisible either pins the toolbar share item in onCreateOptionsMenu or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of timeBlinker, flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the dialog work in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; consumed by
     * onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog displays
     * them, and onSaveInstanceState and onCreate carry them across recreation together with the
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up, and the
     * loader fetching them. Cancelling the progress dialog cancels the loader, and a saved
     * pendingTrackItem marks a dialog that was open when the activity was recreated.
     */
    AudioItem pendingTrackItem;
    TrackInfoLoader pendingTask;
    /**
     * Uri compared by isNewErrorHtml; when a live stream's uri matches it, onPrepareDialog skips
     * the metadata fetch. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable means the playlist comes from Podcast1975_PlaylistManager rather than
     * plain resources; autoPlayPending asks for track 0 to start once a playlist and a service are
     * both present.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Found in onCreate, before onStart registers any receiver, so the receivers and actions can
     * call getAdapter on it.
     */
    protected RecyclerView           recyclerView;
    protected LinearLayoutManager    layoutManager;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The latest CacheRefreshTask started by startCacheRefresh; onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * refreshMenuItem is the toolbar refresh item once the menu exists. refreshProgressShown
     * remembers that progress should be shown while that item is not there yet, and
     * needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressShown;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it wholesale, and
     * onServiceConnected may replace it with the service's own instance.
     */
    private Playlist playlist;

    /**
     * trackTitleView is looked up lazily by setStatusText and nulled in playTrack and onStop so it
     * is found again. trackInfoView is the inflated content of dialog 2, read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * toolbarColor keeps the swatch from onToolbarSwatchReady. seekBar and timeCurrentView are
     * updated by progressUpdater and by the position broadcasts, and each use checks them for
     * null. statusText is the last status message, saved so onCreate can show it again.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private AudioCacheControl cacheTarget;
    private String statusText;

    /**
     * Connects this activity to AudioService. On connect it reconciles the service's playlist with
     * this screen's, then starts a cache refresh and any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            ComponentName className,
            IBinder service
        )
        {
            // The binder carries a reference to the service; the null check below covers a
            // reference that yields null.
            audioService =
                (AudioService) ( (ServiceBinder)service ).serviceReference.get();
            serviceBound = true;
            // Nothing is reconciled until a playlist exists; if the playlist arrives after the
            // service, PlaylistManagerReceiver does this work instead.
            if ( playlist != null  &&  audioService != null )
            {
                Playlist newPlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds this same playlist, its instance,
                // with its current index and state, replaces ours and goes to the adapter. If it
                // holds nothing or an empty list, ours is handed over. A different non-empty
                // playlist is left playing untouched.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) adapter.setPlaylist( newPlaylist );
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Cache states depend on which item the service is playing, so they are recomputed
                // now that the service is known.
                startCacheRefresh();
                // An explicit track takes precedence over autoPlayPending; both flags are cleared
                // so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects this activity to AudioCacheService. On connect it loads the cache files and hands
     * the service to the adapter so rows can show download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            audioCacheService =
                    (AudioCacheService) ( (ServiceBinder)service ).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's own file is merged in
            // after it. onStart repeats the same pair when the service is already bound, and a
            // LOADED broadcast for either name triggers another refresh.
            audioCacheService.selectCacheFile
                                  ("audio_cache.dat");
            audioCacheService
                .mergeAndLoad("Podcast1975_cache.dat");
            // The service's cache is switched on only when the service is playing this screen's
            // playlist.
            if (  audioService != null &&
                  playlist != null     &&
                  playlist.isSamePlaylist( audioService.getPlaylist() )
                   )
            {
                audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setCache(audioCacheService);
            }
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The adapter's cache reference is removed along with ours, so rows stop reading from
            // a disconnected service.
            cacheBound = false;
            cacheTarget = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setCache((AudioCacheControl) null);
            }
        }
    };

    // Blinks the current time while it runs.
    private BlinkTimer timeBlinker =
        new BlinkTimer(new Runnable()
        {
            // Each tick shows the time when blinkOn is set and hides it otherwise, then flips the
            // flag. Starting from false, the first tick hides the label and the second shows it
            // again.
            @Override public void run()
            {
                if (  timeCurrentView != null   )
                {
                    timeCurrentView.setVisibility( blinkOn
                                                       ?
                                                   View.VISIBLE
                                                       :
                                                   View.INVISIBLE
                    );
                    blinkOn = !blinkOn;
                 }
            }
        });

    /**
     * Updates the seek bar and time label from the service position, and reposts itself every 1000
     * ms while the service is playing; once playback stops it no longer reschedules itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (  audioService != null )
            {
                if ( seekBar != null )
                {
                    final int curPos = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 as the time text; any other value is formatted
                    // by TimeFormatter.
                    if (  curPos == -1  )
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.formatTime(curPos));
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /*************************************************
     * Methods: Getting and creating pending intent
     * to send to the audio service, together with
     * the intent that loads the playlist file
     * before the playlist is played.
     ************************************************/

    /**
     * Creates a PendingIntent that starts AudioService
     * and plays the given playlist.
     *
     * @param context         Context of the Activity or Service creating it.
     * @param playlist        Playlist that will be played when the intent is sent.
     * @param startIndex      Index of the first track to play.
     * @param title           Title to pass to the audio service, if not empty.
     * @param requestCode     Request code to use to create the pending intent.
     * @return                A PendingIntent that plays the given playlist.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int startIndex,
                                                 String title,
                                                 int requestCode)
    {
        // Builds an intent for AudioService's PLAY action and then wraps it in a PendingIntent.
        // TRACK_INDEX gives the start track and PLAYER_TYPE is 2, as in the other intents in this
        // class. PLAYLIST_ID is added only for a non-null playlist, and TITLE only for a non-empty
        // title.
        Intent audioServiceIntent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null,
                context, AudioService.class);
        audioServiceIntent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", startIndex);
        audioServiceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            audioServiceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_ID", playlist.id);
        audioServiceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_MANAGER_PREFIX", Podcast1975_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            audioServiceIntent.putExtra("com.SoldeDex.andapps16.extra.TITLE", title);
        }
        // The load intent for the saved playlist file is wrapped in its own PendingIntent and
        // carried as an extra, so the play request and the means of rebuilding its playlist travel
        // together.
        Intent loadPlaylistIntent = Podcast1975_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // IdGenerator.nextId gives the inner PendingIntent its own request code. With flags 0, an
        // existing PendingIntent that matches on request code and intent would otherwise be
        // returned with its old extras.
        PendingIntent loadPlaylist =
            PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0);
        audioServiceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
        // The caller's requestCode keeps this PendingIntent apart in the same way; case 11 of
        // onContextItemSelected passes a fresh IdGenerator id for each download.
        return PendingIntent.getService(context, requestCode, audioServiceIntent, 0);
    }

    /*************************************************
     * Method: event name used for analytics.
     ************************************************/

    private static String getAnalyticsEventName() {
        // Lower-cases the literal, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /*************************************************
     * Method: to use as text for "now playing"
     * or "listening to" texts.
     ************************************************/

    private String buildListeningToText(AudioItem item) {
        // Builds the share text for one item. With a title, the optional artist, album and date
        // follow it in parentheses, joined by commas, and the uri follows after a space: title "Ep
        // 1", artist "Ann", album "Show" and no date give "Ep 1 (Ann, Show) " plus the uri.
        // Without a title the uri alone is used, and with neither the argument is empty. The
        // result is placed into the listening_to string resource.
        String item_string = "";
        String dateString = null;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum  = (album != null && album.length() > 0);
                hasYear   = (year != null && year.length() > 0);
                // The date text comes from DateParser and is formatted by DateUtils as an
                // abbreviated date for the current locale. When the date is the only detail, it
                // follows the opening parenthesis without a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    Date date;
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            dateString = DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + dateString;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            dateString = DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + dateString;
                        }
                    }
                    else if (hasYear) {
                        date = DateParser.parse(year);
                        dateString = DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += dateString;
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    title += " ";
                item_string = title  + item.uri;
            }
            else {
                String trackOrTitle = item.uri;
                if (trackOrTitle != null && trackOrTitle.length() > 0)
                    item_string = item.uri;
            }
        }
        return getString(R.string.listening_to, item_string);
    }

    /*************************************************
     * Method: to ask for permissions when preparing
     * to set selected audio file "as" a sound
     * such as a ringtone, notification sound, etc.
     ************************************************/

    private void requestSetAudioAs(int action, int track)
    {
        // Maps action 1 to the ringtone, 2 to the notification sound and 3 to the alarm sound. The
        // action and track are stored first so the permission callbacks can finish the job. If
        // writing to storage is already allowed, the track is set at once and the pending values
        // are cleared.
        pendingPermissionType = action;
        pendingPermissionRequest = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (action) {
                case 1:
                    setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionRequest = -1;
        }
        else {
            // When the system suggests an explanation, a dialog comes first and only its OK button
            // requests the permission; otherwise the request goes out straight away. Either way
            // the action code is the request code, which onRequestPermissionsResult uses to choose
            // the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case Dialog.BUTTON_POSITIVE:
                                                     // Uses the stored pendingPermissionType, which still
                                                     // equals the action passed in unless another request
                                                     // replaced it while the dialog was open.
                                                     ActivityCompat.requestPermissions(Podcast1975.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingPermissionType);
                                                     break;

                                                 case Dialog.BUTTON_NEGATIVE:
                                                 default:
                                                     // Any button other than OK, and the cancel listener
                                                     // below, drop the pending request so a later
                                                     // callback cannot act on it.
                                                     pendingPermissionType = -1;
                                                     pendingPermissionRequest = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             pendingPermissionType = -1;
                                             pendingPermissionRequest = -1;
                                         }
                                     });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
    }

    /*************************************************
     * Method: Loading the playlist
     ************************************************/
    private void loadPlaylist(long maxFileAge)
    {
        // Asks Podcast1975_PlaylistManager to read the saved playlist file, passing the maximum
        // file age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast; on the latter, PlaylistManagerReceiver expands the playlist from resources
        // instead. Callers pass PLAYLIST_FILE_MAX_AGE_MSEC, 24 × 60 × 60 × 1000 = 86,400,000 ms,
        // or 0 from onCreate when a track info dialog is being restored.
        Intent loadIntent = new Intent("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Podcast1975_PlaylistManager.class);
        loadIntent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(loadIntent);
    }

    /*************************************************
     * Method: for showing the dialog with
     * track info, such as title, album, artist,
     * description, etc.
     ************************************************/
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clears the pending loader state, then posts the dialog work to the main-thread handler,
        // so callers on any thread can use it. On the UI thread the progress dialog (id 3) is
        // removed, the trackInfo fields are filled and the info dialog (id 2) is shown;
        // onPrepareDialog turns the fields into views.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast_info = "";
                    // Stream status lines are built only for real info. StreamInfo.empty() gets the
                    // bare title.
                    if (info != null && info != StreamInfo.empty())
                    {
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, then the song: item "Radio" with song "Tune" gives
                        // "Radio", an empty line, then "Tune". The status lines give online or
                        // offline, current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        final String cr = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                             ?
                                                 item.title + cr + cr + info.getSongTitle()
                                             :
                                                 item.title;
                        shoutcast_info = getString(info.status != 0 ?
                                                            R.string.metadata_status_online :
                                                            R.string.metadata_status_offline)
                                             + cr
                                             + getString(R.string.metadata_current_listeners,
                                                         info.currentListeners,
                                                         info.uniqueListeners)
                                             + cr
                                             + getString(R.string.metadata_peak_listeners,
                                                         info.peakListeners)
                                             + cr
                                             + getString(R.string.metadata_max_listeners,
                                                         info.maxListeners)
                                             + cr
                                             + getString(R.string.metadata_bitrate,
                                                         info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast_info;
                    // Artist, album and year stay empty here, so onPrepareDialog hides those
                    // sections, and the scroll position starts again at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; the cancel
     * listener covers dismissal by the back key or a touch outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                     .setPositiveButton(android.R.string.ok, listener)
                     .setNegativeButton(android.R.string.cancel, listener)
                     .setOnCancelListener(cancelListener)
                     .create()
                     .show();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether to fetch live stream metadata again.
     */
    private boolean isNewErrorHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState, then shows it in the track title view,
     * looking that view up again if it was dropped.
     */
    private void setStatusText(String text)
    {
        this.statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult checks the
     * permission on return and resumes through requestSetAudioAs.
     */
    private void requestWriteSettingsPermission(final int action, final int track)
    {
        pendingPermissionType = action;
        pendingPermissionRequest = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);    // "android.settings.action.MANAGE_WRITE_SETTINGS"
                                permissionIntent.setData(Uri.parse("package:com.SoldeDex.andapps16"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                });
    }

    /**
     * Applies the mode to the service when bound and to the playlist when present. It then stores
     * the enum name under REPEAT_MODE in the preferences file named for SoundBoardActivity, using
     * commit, so the value is written before the method returns. A null or empty toastText shows
     * no toast, which is how the options menu repeat items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("com.SoldeDex.andapps16.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            if (toastText != null && toastText.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(Podcast1975.this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Looks the label up on first use; nothing happens if the layout has no such view.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * An AsyncTask instance can run only once, so each refresh gets a new task; only the latest
     * one is kept in cacheTask for onStop to cancel.
     */
    private void startCacheRefresh()
    {
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null)
            cacheTask.execute();
    }

    /**
     * Hands the given playlist to the audio service, keeping the
     * current track and playback state of the playlist the service
     * is already playing if it is the same one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without both a service and a new playlist. If the service has no playlist,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                // If the service already holds the object in the playlist field, the index work is
                // skipped and only the playback state is copied. A different logical playlist is
                // left alone. For the same logical playlist in another object, the current index
                // is carried over.
                if (!oldPlaylist.equals(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by uri: if the old index is 3 but the playing item now
                    // sits at 5, the index becomes 5. An index that is not valid in the new list
                    // leaves its current index unchanged.
                    int index = oldPlaylist.getCurrentIndex();
                    if (    index == -1
                            ||
                            !AudioItem.areEqual(oldPlaylist.getItem(index), audioService.getCurrentItem())
                            )
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    if (  newPlaylist.isValidIndex(index)   )
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state before it is handed over, so
                // the list shows the same playing or paused state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts playing the given track of the playlist in the audio service.
     */
    private void playTrack(int trackIndex)
    {
        // Marks the track as current in our playlist, then takes the item from the adapter;
        // without an item or a service nothing starts.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        else
            item = null;
        if (item != null && audioService != null)
        {
            // The service gets this playlist with cache use on, and a play intent names the track.
            // If the cache service holds a saved position of 0 or more for the item, that position
            // goes along as SEEK_TO so playback resumes there; Rewind in the context menu resets
            // it to 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", progress);
            }
            // The service is started before it is bound, so it keeps running after onStop unbinds
            // it. trackTitleView is dropped so the status view is found again, and a bind is made
            // only when none exists or is pending.
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Kicks off the process of setting the ringtone, alarm sound,
     * or notification sound, depending on the value of the type parameter.
     * To do that, calls SetRingtoneService.
     *
     * @param trackIndex            Index of the track in the playlist.
     * @param type                  Set as ringtone for RingtoneManager.TYPE_RINGTONE,
     *                              alarm sound for RingtoneManager.TYPE_ALARM, or
     *                              notification sound for RingtoneManager.TYPE_NOTIFICATION.
     */
    private void setTrackAs(int trackIndex, int type)
    {
        // The checks run in order, and each failure shows a long toast: external storage must be
        // mounted, a playlist must exist, the index must name an item, the item must not be a live
        // stream, and a ringtone also needs a phone radio.
        if (  Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState()  )   )
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if ( item != null )
                {
                    if (   item.type.isLiveStream()   )
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                      getRingtoneTypeName(type)
                                     ),
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // A missing TelephonyManager counts as a phone. Only a device reporting
                    // PHONE_TYPE_NONE is refused, and only for ringtones, not for alarm or
                    // notification sounds.
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    boolean onCell = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if ( !onCell && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(   "com.SoldeDex.andapps16.SetRingtoneService.AUDIO_ITEM",
                                       item
                                   );
                    intent.putExtra( "com.SoldeDex.andapps16.SetRingtoneService.AUDIO_FOLDER",
                                     playlist.folder
                                   );
                    intent.putExtra( "com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_TYPE",
                                     type
                                   );
                    startService( intent );
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG
                                  ).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG
                              ).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG
                          ).show();
        }
    }

    /**
     * @param ringtoneType One of:
     *                     RingtoneManager.TYPE_RINGTONE,
     *                     RingtoneManager.TYPE_ALARM,
     *                     RingtoneManager.TYPE_NOTIFICATION.
     *                     Any other value will raise IllegalArgumentException.
     * @return A localized string with the appropriate name of the type of sound.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their localized names for the toast messages;
        // every caller of setTrackAs in this class passes one of these three constants.
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Asks Podcast1975_PlaylistManager to build the playlist from the four track string-array
     * resources and to save it to the playlist file afterwards. An empty playlist with this
     * screen's id and modes is published through setCurrentPlaylist first. The refresh progress is
     * shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast1975_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast1975/podcast_playlist_195673_57219_1975";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast1975_Episode";
        Podcast1975_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast1975_track_files);
        intent.putExtra( "com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Podcast1975_track_titles
                       );
        intent.putExtra( "com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Podcast1975_track_descriptions
                       );
        intent.putExtra( "com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Podcast1975_track_types
                       );
        intent.putExtra( "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
                         PLAYLIST_FILENAME
                       );
        intent.putExtra( "com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                         true
                       );
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the playlist in the list, restores the list position
     * and starts a pending auto-play track.
     */
    private void refreshPlaylistView()
    {
        // Nothing can be shown before onCreate has found the list.
        if (   recyclerView == null   )
        {
            return;
        }
        // The adapter is created once, with this activity as its click listener and context menu
        // creator; later calls only swap in the playlist and, when bound, the cache.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                                        this,
                                        this,
                                        playlist,
                                        audioCacheService,
                                        R.layout.podcast_list_row_podcast1975
                    )
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist(playlist);
                if ( audioCacheService != null )
                    adapter.setCache(audioCacheService);
            }
        }
        // Scrolls to the first row saved by saveListState, or to row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null )
        {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if ( this.layoutManager != null )
                this.layoutManager.scrollToPosition(firstVisibleIndex);
        }
        // Auto-play runs here only once both a playlist and the service exist. The track starts
        // only if the service is preparing, or is paused on another playlist; in other states the
        // request is dropped. For example, autoPlayTrack 2 while the service is paused on a
        // different playlist starts track 2. The flags are cleared either way, so
        // onServiceConnected does not replay them.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (    audioService.isPreparing()
                        ||
                        (   audioService.isPaused()  &&  !isSamePlaylist   )
                        )
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (    audioService.isPreparing()
                        ||
                        (   audioService.isPaused()  &&  !isSamePlaylist   )
                        )
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gets the ordering mode for a new playlist.
     * The order is sequential; the checks of the current playlist
     * and of AudioService only apply when no order is set.
     *
     * @return The Playlist.ShuffleMode order to use for the next playlist to be selected.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
          Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
          if ( result == null )
          {
              // check the current playlist
              if ( playlist != null )
                  return playlist.shuffleMode;
              // check audio service
              if (audioService != null)
                  return audioService.getShuffleMode();
              result = Playlist.ShuffleMode.SEQUENTIAL;
          }
          return result;
    }

    /**
     * Stores the first completely visible row, or 0 when none is completely visible (position -1),
     * plus the playlist's state name and current index, in this activity's private preferences;
     * refreshPlaylistView reads listIndex back.
     */
    private void saveListState()
    {
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same logical playlist, whatever its playback state; the
     * receivers and the prev and next buttons use it to tell this playlist apart from others.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null
                   &&
                   playlist != null
                   &&
                   playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        // Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so true is
        // returned.
        boolean allowed;
        if (     Build.VERSION.SDK_INT >= Build.VERSION_CODES.M   )
        {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists. Otherwise
     * refreshProgressShown records the request, and onCreateOptionsMenu calls back here once it
     * has found the item.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressShown = false;
        }
        else
            refreshProgressShown = true;
    }

    /**
     * Removes the progress view if the item exists and clears any remembered request.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        refreshProgressShown = false;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, while the SAVE
     * intent carries only the file name. onStop and the PLAYLIST_LOADED handler call this.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(
            "com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast1975_PlaylistManager.class
        );
        intent.putExtra( "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
                         PLAYLIST_FILENAME
                       );
        Podcast1975_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*************************************************
     * Method: to open the episode screen
     * for the selected track.
     ************************************************/
    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored. The episode screen receives the track index as an extra
        // and the playlist through Podcast1975_PlaylistManager, and AdLoader launches it after an
        // ad. FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already in the task and closes
        // the screens above it.
        if (trackIndex < 0) return;
        Intent intent = new Intent(this, Podcast1975_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast1975_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchAfterAd(this, new AdLaunchAction(this, intent));
    }

    /*************************************************
     * Method: to build the context menu.
     ************************************************/
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry's item id is the track index, and its group id names the action that
        // onContextItemSelected carries out. Nothing is added when there is no playlist or the
        // index is invalid.
        if (this.playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service only the Share entry can appear.
        if (audioCacheService != null)
        {
            // Remote, non-live items not yet cached get download entries. Download (12) appears
            // when the state is none of queued, downloading, downloaded or playing, and Download
            // and Play (11) appears in the same case unless the item is streaming. Cancel (13)
            // appears while downloading. Stream (14) appears unless the item is streaming,
            // downloading, downloaded or playing.
            if (     item != null
                     &&
                     item.isRemote()   &&   !item.isLiveStream()
                     &&
                     !audioCacheService.isCached(item.uri)
                )
            {
                if ( showDownloadOptions )
                {
                    CacheItem.CacheStatus downloadState;
                    boolean canDownload = audioCacheService != null
                            && (downloadState = audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED
                            && downloadState != CacheItem.CacheStatus.DOWNLOADING
                            && downloadState != CacheItem.CacheStatus.DOWNLOADED
                            && downloadState != CacheItem.CacheStatus.PLAYING;
                    if ( canDownload )
                    {
                        if ( audioCacheService.getState(item.uri)
                                != CacheItem.CacheStatus.STREAMING
                                )
                        {
                            menu.add(11,
                                     trackIndex, 0,
                                     R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12,
                                 trackIndex, 0,
                                 R.string.audio_context_menu_download);
                    }
                }
                if ( audioCacheService != null
                        && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING )
                {
                    menu.add(13,
                             trackIndex, 0, R.string.audio_context_menu_cancel_download
                    );
                }
                CacheItem.CacheStatus streamState;
                boolean canStream = audioCacheService != null
                        && (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamState != CacheItem.CacheStatus.DOWNLOADING
                        && streamState != CacheItem.CacheStatus.DOWNLOADED
                        && streamState != CacheItem.CacheStatus.PLAYING;
                if (canStream)
                {
                    menu.add(14,
                             trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // Pause (16) appears while this track of this playlist is playing in the service.
                // Stop (17) appears while it is playing or paused, with Rewind (18) if the service
                // position is past 0. Otherwise Rewind appears when the cache holds a saved
                // position above 0.
                boolean sameAsCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                                    &&
                                                    playlist.isCurrentIndex(trackIndex);
                if (  sameAsCurrentPlaylist &&
                      audioService.isPlaying()
                        )
                {
                    menu.add(16, trackIndex, 0,
                             R.string.audio_context_menu_pause);
                }
                if (  sameAsCurrentPlaylist
                      &&
                      (audioService.isPlaying() || audioService.isPaused())
                      )
                {
                    menu.add(17, trackIndex, 0,
                             R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(18, trackIndex, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, trackIndex, 0,
                             R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Local, live and cached items use the playlist's own state. Play (15) appears
                // unless this track is current and playing, Pause while playing or preparing, and
                // Stop unless stopped. Rewind appears for the current track when the service
                // position is past 0, or for other tracks when the saved position is above 0, and
                // Delete (19) when the file is cached.
                boolean sameAsCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                            &&
                                            playlist.isCurrentIndex(trackIndex);
                AudioService.PlaybackState state = playlist.state;
                if (  !(sameAsCurrent  &&  state == AudioService.PlaybackState.Playing)  )
                {
                    menu.add(15, trackIndex, 0,
                             R.string.audio_context_menu_play);
                }
                if (sameAsCurrent)
                {
                    if (  state == AudioService.PlaybackState.Playing
                          ||
                          state == AudioService.PlaybackState.Preparing
                            )
                    {
                        menu.add(16, trackIndex, 0,
                                 R.string.audio_context_menu_pause);
                    }
                    if (  state != AudioService.PlaybackState.Stopped   )
                    {
                        menu.add(17, trackIndex, 0,
                                 R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(18, trackIndex, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                }
                else if (  audioCacheService.getProgress(item.uri) > 0   )
                {
                    menu.add(18, trackIndex, 0,
                             R.string.audio_context_menu_rewind);
                }
                if (item != null && audioCacheService.isCached(item.uri))
                {
                    menu.add(19, trackIndex, 0,
                             R.string.audio_context_menu_delete);
                }
            }
        }
        // Share (4) is added for every valid track when enabled, whatever the cache state.
        if ( shareEnabled )
            menu.add(4, trackIndex, 0,
                     R.string.audio_context_menu_share);
    }

    /*********************************************************************************
     * Class: AudioCacheServiceReceiver
     * Registered in onStart(), unregistered in onStop().
     * Deals with the broadcasts sent by AudioCacheService,
     * a generic service for downloading, caching and deleting audio files.
     * Refreshes the adapter if the status changes.
     * Other events just show a message to the user.
     ********************************************************************************/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Status changes redraw every row. DELETED shows a toast only when the uri belongs to
            // this playlist. LOADED refreshes cache states only for the two cache files this
            // screen loads. ERROR shows the service's message when it is non-empty.
            String action = intent.getAction();
            if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action)
                    ||
                    "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);
                return;
            }
            if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        &&
                        playlist != null && playlist.indexOfUri(fromUri) != -1
                        ) {
                    Toast.makeText(Podcast1975.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG
                    ).show();
                }
                return;
            }
            if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast1975_cache.dat"))
                        ) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action)) {
                // no special action needed here
                return;
            }
            if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast1975.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /*********************************************************************************
     * Class: AudioServiceReceiver
     * Registered in onStart(), unregistered in onStop().
     *
     * Receives the broadcasts from the audio service, such as position change,
     * playback state change, and so on. Updates the UI accordingly.
     ********************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service is on this playlist, so playback of
            // another playlist does not move this screen's seek bar or rows.
            String action = intent.getAction();
            // ignore other playlists
            if (!isPlaylistPlaying())
                return;
            if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // The seek bar and time label follow the position in the extra, or 0 when it
                    // is missing.
                    int seekPosition = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                return;
            }
            if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do here
                return;
            }
            if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
                return;
            }
            if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                // Errors replace the track title text and are kept in statusText across
                // recreation.
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /*********************************************************************************
     * Class: SetRingtoneReceiver
     * Registered in onStart(), unregistered in onStop().
     * Receives the broadcasts sent by SetRingtoneService, which sets the selected track
     * as the ringtone, alarm sound, or notification sound for the phone.
     * No action is taken on them.
     ********************************************************************************/
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // all is well
                return;
            }
            if ("com.SoldeDex.andapps16.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }

    /*********************************************************************************
     * Class: PlaylistManagerReceiver
     * Registered in onStart(), unregistered in onStop().
     *
     * Deals with the broadcasts sent by Podcast1975_PlaylistManager, which loads,
     * expands, and saves playlists. Chooses an action depending on the broadcast,
     * such as a loaded playlist, an expanded playlist, an error, etc.
     ********************************************************************************/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { super(); }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers to loadPlaylist, expandPlaylist and savePlaylistFile.
            String action = intent.getAction();
            if (  "com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.PLAYLIST_LOADED"
                      .equals(action)
                      ) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one shown until now: playback is handed over when the service
                // has none or holds the same logical playlist.
                boolean needPlay =
                        audioService != null &&
                            (   audioService.getPlaylist() == null
                                    ||
                                audioService.getPlaylist().isSamePlaylist(playlist)
                            );
                // A loaded playlist gets repeat OFF and the order from getPlaylistOrder, whatever
                // was saved. It is then synced to the service, shown, and written back to the
                // playlist file; the field is replaced only if the manager returned a playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast1975_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if ( needPlay )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if (  "com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                           .equals(action)
                           ) {
                // No usable saved file, so the playlist is built from resources instead.
                expandPlaylist();
            }
            else if (  "com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                           .equals(action)
                           ) {
                // Same steps as for a loaded playlist, except that the file is not saved again
                // here, because expandPlaylist already asked the manager to save after expanding.
                // The refresh progress is hidden even if no playlist came back.
                boolean needPlay =
                        audioService != null &&
                            (   audioService.getPlaylist() == null
                                    ||
                                audioService.getPlaylist().isSamePlaylist(playlist)
                            );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist expandedPlaylist = Podcast1975_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if ( needPlay )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist is saved
            }
            else if (  "com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.ERROR".equals(action)   ) {
                // The status names a PlaylistStatus constant. Only a failed expansion needs the
                // refresh progress hidden, since loading and saving start no progress view.
                String statusString =
                        intent.getStringExtra("com.SoldeDex.andapps16.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf
                                                                            (statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*************************************************
     * Asynchronous task: refreshes the cache states
     * of the playlist's items against the files
     * on the device and the current playback.
     ************************************************/
    final class CacheRefreshTask extends AsyncTask<Void,Integer,Boolean> {
        /**
         * Runs on a background thread over one snapshot of the playlist and both services. Without
         * a playlist or a cache service nothing changes. The result tells onPostExecute whether to
         * redraw the list.
         */
        @Override    protected final Boolean doInBackground(Void... params)
        {
            // The fields are read once, as the main thread may null or replace them meanwhile.
            final Playlist playlist = Podcast1975.this.playlist;
            final AudioService audioService = Podcast1975.this.audioService;
            final AudioCacheService audioCacheService = Podcast1975.this.audioCacheService;
            Playlist playlistTemp;
            boolean changed;
            if (    (playlistTemp = playlist)   !=   null
                    &&
                    audioCacheService != null
                    )
            {
                // autoDownload holds whether external storage is readable and gates every
                // file-existence check; allowDownloads holds network availability and gates
                // starting queued downloads.
                boolean autoDownload = StorageChecker.isExternalStorageReadable();
                boolean allowDownloads = StorageChecker.isNetworkAvailable();
                if (    audioService != null   )
                {
                    // With the service present, the current item is taken from the service only
                    // when it plays this playlist; otherwise AudioItem.empty is compared instead.
                    boolean playlistIsCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
                    AudioItem currentItem = playlistIsCurrent ?
                                                audioService.getCurrentItem() :
                                                AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)   continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameItem(currentItem);
                        if (audioCacheService.hasEntry(uri))
                        {
                            CacheItem cItem = audioCacheService.getItem(uri);
                            // A kept entry whose file is gone loses its keep mark.
                            if (cItem.keep)
                            {
                                // fileExists is false whenever external storage is not readable,
                                // whatever is on disk. Then kept entries lose keep and DOWNLOADED
                                // entries go back to NONE.
                                boolean fileExists = autoDownload
                                                         &&
                                                         audioCacheService != null
                                                         &&
                                                         cItem.filename != null
                                                         &&
                                                         cItem.filename.length() > 0
                                                         &&
                                                         (  new File( audioCacheService
                                                                                              .getCachePath( cItem.filename )
                                                                            ).exists()
                                                         );
                                if (     !fileExists   )
                                {
                                    audioCacheService.setKeep(uri, false);
                                    changed = true;
                                }
                            }
                            else if (  cItem.status == CacheItem.CacheStatus.DOWNLOADED   )
                            {
                                boolean fileExists = autoDownload
                                                         &&
                                                         audioCacheService != null
                                                         &&
                                                         cItem.filename != null
                                                         &&
                                                         cItem.filename.length() > 0
                                                         &&
                                                         (  new File( audioCacheService
                                                                                              .getCachePath( cItem.filename )
                                                                            ).exists()
                                                         );
                                if (     fileExists   )
                                {
                                    audioCacheService.setKeep(uri, true);
                                }
                                else {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cItem.status;
                            // Queued remote, non-live items start downloading when the network is
                            // up. PLAYING or STREAMING entries that are not the service's current
                            // track of this playlist become STOPPED.
                            if (    allowDownloads  &&  status == CacheItem.CacheStatus.QUEUED   )
                            {
                                if (    item.isRemote()
                                        &&
                                        !item.type.isLiveStream()
                                        )
                                {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            }
                            else if (  status == CacheItem.CacheStatus.PLAYING   ||
                                       status == CacheItem.CacheStatus.STREAMING     )
                            {
                                if (  !playlistIsCurrent   ||   !isCurrentTrack  )
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. In any
                        // other service state the entry is left as it is and the loop moves on.
                        if ( playlistIsCurrent  &&  isCurrentTrack )
                        {
                            AudioCacheService cacheService;
                            CacheItem.CacheStatus newStatus;
                            if (  audioService.isPlaying()   )
                            {
                                if (  audioService.isStreaming()   )
                                {
                                    cacheService = audioCacheService;
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                }
                                else
                                {
                                    cacheService = audioCacheService;
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            else if (  audioService.isPaused()   )
                            {
                                cacheService = audioCacheService;
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            else
                            {
                                continue;
                            }
                            cacheService.setState(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the service, only the file checks run. Kept entries whose file
                    // exists are skipped, and entries that are neither kept nor DOWNLOADED are
                    // skipped. The rest are fixed as above and counted as a change.
                    changed = false;
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (  item == null   )   continue;
                        String uri = item.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cItem = audioCacheService.getItem(uri);
                            if (cItem.keep) {
                                boolean fileExists = autoDownload
                                                         &&
                                                         audioCacheService != null
                                                         &&
                                                         cItem.filename != null
                                                         &&
                                                         cItem.filename.length() > 0
                                                         &&
                                                         (  new File( audioCacheService
                                                                                              .getCachePath( cItem.filename )
                                                                            ).exists()
                                                         );
                                if (     !fileExists   )
                                {
                                    audioCacheService.setKeep(uri, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if ( cItem.status != CacheItem.CacheStatus.DOWNLOADED   )
                            {
                                continue;
                            }
                            else {
                                boolean fileExists = autoDownload
                                                         &&
                                                         audioCacheService != null
                                                         &&
                                                         cItem.filename != null
                                                         &&
                                                         cItem.filename.length() > 0
                                                         &&
                                                         (  new File( audioCacheService
                                                                                              .getCachePath( cItem.filename )
                                                                            ).exists()
                                                         );
                                if (     fileExists   )
                                {
                                    audioCacheService.setKeep(uri, true);
                                }
                                else {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if ( playlist != null )
            {
                AudioCacheService cacheService = audioCacheService;
                changed = false;
            }
            else
                changed = false;
            return new Boolean(changed);
        }

        /**
         * Nothing to undo here; for a cancelled task AsyncTask does not call onPostExecute.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Runs on the UI thread. The list is redrawn only for a task that was not cancelled
            // and changed something, and only while the list exists.
            if ( !isCancelled() && changed && recyclerView != null )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /*************************************************
     * Method: the activity title used for analytics.
     ************************************************/
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast1975_activity_title);
    }

    /**
     * Method: the activity type used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only under the material theme, as reported by the
        // shared ThemeHelper.
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a request is still stored, it continues through
        // requestSetAudioAs, which may still ask for storage permission; otherwise the stored
        // request is dropped. All codes are also passed to the base class.
        if ( requestCode == 50 )
        {
            // back from the write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionRequest != -1) {
                    requestSetAudioAs(pendingPermissionType, pendingPermissionRequest);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        // Toolbar playback buttons. Play hands this playlist to the service and starts it at the
        // playlist's current index, or at 0 without a playlist.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE",
                        2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast1975");
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null,	// uri
                                this,   // context
                                audioService.getClass()
                        );
                startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null,	// uri
                                this,   // context
                                audioService.getClass()
                        );
                startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            // Prev and Next go to the service when it is on this playlist. Otherwise only the
            // playlist's cursor moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getPrevAction(),
                                null,	// uri
                                this,   // context
                                audioService.getClass()
                        );
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Podcast1975.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getNextAction(),
                                null,	// uri
                                this,   // context
                                audioService.getClass()
                        );
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Podcast1975.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            String toastText;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode. Without a playlist it starts from OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastText = null;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, toastText);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateContextMenu and the group id is the
        // action; an id of -1 belongs to another menu and goes to the base class.
        int id = item.getItemId();  // track index
        if ( id == -1 )
            return super.onContextItemSelected( item );
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog (id 3), and onPrepareDialog then starts the detail
        // loader for pendingTrackItem.
        if ( groupId == 6 )
        {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId)
        {
            case 1:
                // Groups 1 to 3 set the track as a phone sound. When write-settings access is
                // already granted they go on to the storage permission step; otherwise they ask
                // for write-settings access first.
                if ( ringtonePermissionPending )
                {
                    if ( canWriteSettings() )
                    {
                        requestSetAudioAs(
                                1,
                                id
                        );
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                                1,
                                id
                        );
                    }
                }
                break;

            case 2:
                if ( alarmPermissionPending )
                {
                    if ( canWriteSettings() )
                    {
                        requestSetAudioAs(
                                2,
                                id
                        );
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                                2,
                                id
                        );
                    }
                }
                break;

            case 3:
                if ( notificationPermissionPending )
                {
                    if ( canWriteSettings() )
                    {
                        requestSetAudioAs(
                                3,
                                id
                        );
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                                3,
                                id
                        );
                    }
                }
                break;

            case 4:
                // Shares the listening_to text for the chosen track as plain text, falling back to
                // AnalyticsIds.getName when the text is empty; a missing item or playlist shows a
                // toast and nothing is shared.
                if ( shareEnabled )
                {
                    intent = null;
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null )
                        {
                            String shareString;
                            // popup menu --> share this audio
                            shareString = buildListeningToText(audioItem);
                            if ( shareString.length() == 0 )
                                shareString = getString( R.string.listening_to,
                                                             AnalyticsIds.getName( this,
                                                                                 themeColor
                                                             )
                                                       );
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG
                                          ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG
                                      ).show();
                    }
                    if ( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                break;

            case 11:
                // Download and Play: the play request for this track is prepared as a
                // PendingIntent with a new request code and handed to the cache service as the
                // autoplay intent. Without a bound cache service, the same request goes to
                // AudioCacheService as a DOWNLOAD intent with AUTOPLAY extras.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null
                            &&
                            audioItem.isRemote()   &&
                            !audioItem.type.isLiveStream()   )
                    {
                        int pendingRequestId = IdGenerator.nextId();
                        PendingIntent autoplay =
                            createPlayPendingIntent(this,
                                playlist,
                                id,
                                audioItem.title,
                                pendingRequestId
                            );
                        if (autoplay == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplay);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", autoplay);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast1975");
                    }
                }
                break;

            case 12:
                // Download only; when sent as an intent, AUTOPLAY is false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null
                            &&
                            audioItem.isRemote()   &&
                            !audioItem.type.isLiveStream()   ) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel works only through the bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream and Play both start the track through playTrack, which resumes from a saved
            // cache position.
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast1975");
                break;

            case 16:
                // Pause and Stop act only when the chosen track is the service's current track of
                // this playlist.
                if ( audioService != null  &&  playlist != null )
                {
                    boolean sameAsCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() )
                                                        &&
                                                        playlist.isCurrentIndex(id);
                    if (     sameAsCurrentPlaylist  )
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache( true );
                        intent =
                            new Intent(audioService.getPauseAction(),
                                       null,
                                       this,
                                       audioService.getClass()
                                      );
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ( audioService != null && playlist != null )
                {
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() )
                              &&
                         playlist.isCurrentIndex(id)
                       )
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache( true );
                        intent =
                            new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass()
                                      );
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Rewind seeks the service to 0 when the track is current. In both cases, with a
                // cache service present, it clears the saved position so that playTrack starts
                // from the beginning, and the rows are redrawn if anything was reset.
                if ( audioService != null && playlist != null )
                {
                    boolean rewound = false;
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() )
                              &&
                         playlist.isCurrentIndex(id)
                       )
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache( true );
                        audioService.seekTo(0);
                        if ( audioCacheService != null )
                            audioCacheService.setProgress
                                (  playlist.getUri(id),  0   );
                        rewound = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress
                            (  playlist.getUri(id),  0   );
                        rewound = true;
                    }
                    if ( rewound )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete goes through the bound cache service or, when it is not bound, as a
                // DELETE intent; the DELETED broadcast then shows a toast.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // delete file from the device
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast1975_activity_title);
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // notifyDataSetChanged does not re-measure the list.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        boolean showingDialog = false;
        if ( this.themeColor == -1 )
            this.themeColor = AnalyticsIds.getDefaultId(this);
        // Restores the track info dialog fields, the status text and the refresh flags saved by
        // onSaveInstanceState. A saved pendingTrackItem means the progress dialog was up, and it
        // counts as a shown dialog when the playlist file age is chosen below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) showingDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if ( intent != null )
        {
            // AutoPlayTrack names a track to start once playback can begin; -1 means none.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack",   -1 );
            intent.getBooleanExtra( "fromNotification",  false );
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file with the
        // one-day age limit, or 0 while a dialog is being restored, and the rest happens in
        // PlaylistManagerReceiver. A playlist that is not expandable is built at once from the
        // four string-array resources and shown.
        if (  !Podcast1975_PlaylistManager.isLoadingOrExpanding(this)   )
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast1975_track_types,
                R.array.Podcast1975_track_files
            );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                loadPlaylist(
                    (showingTrackInfo  ||  showingDialog) ?
                        0L :
                        PLAYLIST_FILE_MAX_AGE_MSEC
                );
            }
            else {
                // Otherwise, build the playlist from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast1975/podcast_playlist_195673_57219_1975";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                                         R.array.Podcast1975_track_files,
                                         R.array.Podcast1975_track_titles,
                                         R.array.Podcast1975_track_descriptions,
                                         R.array.Podcast1975_track_types
                                        );
                trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                trackBuilder.shuffleMode = getPlaylistOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast1975_Episode";
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // the playlist is being loaded or expanded; its broadcasts will follow.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast1975_track_types,
                    R.array.Podcast1975_track_files
                );
            // While the manager is busy, its broadcasts will bring the playlist. The expandable
            // flags are recomputed only on a fresh start, and the refresh progress is shown if an
            // expansion is running.
            if (Podcast1975_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,
                      findViewById(R.id.contentAdLayout)
                     );
        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog, whose inflated view stays in trackInfoView for
        // onPrepareDialog to fill. Id 3 is an indeterminate progress dialog shown while details
        // load; cancelling it cancels the loader and removes the dialog.
        switch (id)
        {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate( R.layout.audio_track_info,
                                                  null
                                                );
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dialog =
                    builder.setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                              {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      showingTrackInfo = false;
                                  }
                              }
                           )
                           .setOnCancelListener(
                              new DialogInterface.OnCancelListener()
                              {
                                  @Override
                                  public void onCancel( DialogInterface dialog )
                                  {
                                      showingTrackInfo = false;
                                  }
                              }
                           )
                           .create();
                return dialog;

            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(
                                    3
                            );
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the toolbar when visible and removed otherwise. The refresh
        // item is kept only when needRefreshAction is set, and a progress request made before the
        // menu existed is shown now.
        inflater.inflate(R.menu.podcast_list_options_menu,
                               menu
                        );
        if (  shareMenuVisible  )
        {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem( R.id.share );
        if (  needRefreshAction  )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshProgressShown )
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /*************************************************
     * Method: for loading a delayed ad
     * into the content ad layout.
     ************************************************/
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the delayed ad into the same content layout used in onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                      findViewById(R.id.contentAdLayout)
                     );
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an unfinished detail loader and drops the service reference; unbinding already
        // happened in onStop.
        if ( pendingTask != null )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;
                switch (item.getItemId())
                {
                    // Opens the episode screen for the service's current track of this playlist,
                    // or shows a toast when there is none.
                    case R.id.goto_current_track:
                        if ( playlist != null && audioService != null )
                        {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            int currentTrack = playlist.getCurrentIndex();
                            if ( isCurrentPlaylist && currentTrack != -1 )
                            {
                                intent = new Intent(this, Podcast1975_Episode.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("TRACK_INDEX", currentTrack);
                                Podcast1975_PlaylistManager.setCurrentPlaylist(playlist);
                                startActivity(intent);
                                handled = true;
                                break;
                            }
                        }
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG
                        ).show();
                        handled = true;
                        break;

                    case R.id.preferences:
                        intent = new Intent(this, PodcastPreferences.class);
                        startActivity(intent);
                        handled = true;
                        break;

                    // Refresh keeps the list position, then has the manager rebuild the playlist
                    // from resources.
                    case R.id.refresh:
                        saveListState();
                        expandPlaylist();
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Refresh", "Podcast1975");
                        handled = true;
                        break;

                    // The menu repeat items set the mode without a toast, and only when a playlist
                    // exists.
                    case R.id.repeat_mode_all:
                        if (playlist != null) {
                            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            String toastText = null;
                            setRepeatMode(repeatMode, toastText);
                            handled = true;
                        }
                        break;

                    case R.id.repeat_mode_off:
                        if (playlist != null) {
                            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                            String toastText = null;
                            setRepeatMode(repeatMode, toastText);
                            handled = true;
                        }
                        break;

                    case R.id.repeat_mode_single:
                        if (playlist != null) {
                            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String toastText = null;
                            setRepeatMode(repeatMode, toastText);
                            handled = true;
                        }
                        break;

                    // Share prefers the service's now-playing text, unless it is empty or equals
                    // the no_track text, followed by the current item's uri. Without an active
                    // service it uses the playlist's current item, and as a last resort
                    // AnalyticsIds.getName in the listening_to text.
                    case R.id.share:
                        String shareString = "";
                        if (audioService != null && audioService.isActive()) {
                            String nowPlaying = audioService.getNowPlayingText();
                            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                                shareString = getString(R.string.listening_to, nowPlaying);
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                if (shareString.length() > 0)
                                    shareString += " ";
                                shareString += currentItem.uri;
                            }
                        }
                        else if (playlist != null && playlist.getCurrentIndex() != -1) {
                            shareString = buildListeningToText(playlist.getCurrentItem());
                        }
                        if (shareString.length() == 0) {
                            shareString = getString( R.string.listening_to,
                                                     AnalyticsIds.getName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        startActivity(intent);
                        handled = true;
                        break;

                    case R.id.shuffle_mode_off:
                        {
                            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        }
                        break;

                    case R.id.shuffle_mode_on:
                        {
                            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        }
                        break;

                    // Stop is reported as handled even without a service.
                    case R.id.stop:
                        if (audioService != null) {
                            intent =
                                    new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                            startService(intent);
                        }
                        handled = true;
                        break;

                    default:
                        break;
                }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground; retainingConfig is
        // cleared here and set again by onRetainCustomNonConfigurationInstance.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields each time it is shown; nothing is done unless
        // the dialog is meant to be showing and its view exists.
        if (  id == 2  )
        {
            if (   !showingTrackInfo   ||   trackInfoView == null   )
            {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById
                                               (R.id.title_text);
            if (textView != null) {
                // A missing or empty title is shown as track_has_no_title.
                textView.setText(
                        (     trackInfoTitle == null
                                  ||
                              trackInfoTitle.length() <= 0
                        ) ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle
                );
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, line and text are shown together when its field is non-empty
            // and all set to GONE otherwise; the album, year, stream info and description sections
            // follow the same pattern.
            if (  trackInfoArtist != null     &&
                  trackInfoArtist.length() > 0   )
            {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById( R.id.album_heading );
            View albumLine = trackInfoView.findViewById( R.id.album_line );
            TextView albumText = trackInfoView.findViewById( R.id.album_text );
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
            {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById( R.id.year_heading );
            View yearLine = trackInfoView.findViewById( R.id.year_line );
            TextView yearText = trackInfoView.findViewById( R.id.year_text );
            if ( trackInfoYear != null && trackInfoYear.length() > 0 )
            {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
            View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
            TextView shoutcastText = trackInfoView.findViewById( R.id
                                                                                    .shoutcast_text
            );
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
            {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
            View descriptionLine = trackInfoView.findViewById( R.id.description_line );
            TextView descriptionText = trackInfoView.findViewById( R.id.description_text );
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
            {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the
                    // description text has been laid out and the scroll view has content to scroll
                    // into.
                    final ScrollView scroll = trackInfoView.findViewById( R.id.scrollview );
                    if (   scroll != null   ) scroll.post( new Runnable() {
                        @Override  public void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    } );
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the loader whose result opens dialog 2. A live stream fetches its
            // metadata unless its uri matches lastBadHtml; in that case the info is shown at once
            // without stream details.
            final AudioItem item = pendingTrackItem;
            if ( item != null )
            {
                if ( item.type.isLiveStream() )
                {
                    // live stream
                    if ( isNewErrorHtml( item.uri ) )
                    {
                        pendingTrackItem = item;
                        MetadataTask task = new MetadataTask(new Podcast1975SelectionListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // this page was already tried; show the item without stream info
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    // Item on device
                    pendingTrackItem = item;
                    // For items on the device, assets are read through an AssetFileDescriptor,
                    // with the playlist folder prefixed when one is set: folder "audio" and uri
                    // "ep1.mp3" open "audio/ep1.mp3". Other items go to StreamInfoTask by uri.
                    Podcast1975TrackInfoListener executor = new Podcast1975TrackInfoListener(this, item);
                    if ( item.isAsset() )
                    {
                        AssetInfoTask task =
                            new AssetInfoTask(executor);
                        pendingTask = task;
                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist.folder;
                            if ( folder != null && !"".equals(folder) )
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // Podcast1975ShowTrackInfoTask for the item is posted to the handler
                            // instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Podcast1975ShowTrackInfoTask(this, item));
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(executor);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item, a Podcast1975ErrorToast is posted.
                handler.post(new Podcast1975ErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track is visible only while the service is on this playlist and the
        // playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if ( item != null )
        {
            boolean isCurrentPlaylist =
                     playlist != null
                     &&
                     audioService != null
                     &&
                     playlist.isSamePlaylist( audioService.getPlaylist() )
                     &&
                     playlist.getCurrentIndex() != -1;
            item.setVisible(isCurrentPlaylist);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request codes are the action codes from requestSetAudioAs: 1 for the ringtone, 2 for
        // the notification sound and 3 for the alarm. The track comes from
        // pendingPermissionRequest, and the pending values are cleared afterwards whatever the
        // result.
        switch (requestCode) {
            case 1:
                // Checking whether user granted the permission or not.
                if (  grantResults.length > 0   &&
                      grantResults[0] == PackageManager.PERMISSION_GRANTED   )
                {
                    setTrackAs(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Checking whether user granted the permission or not.
                if (  grantResults.length > 0   &&
                      grantResults[0] == PackageManager.PERMISSION_GRANTED   )
                {
                    setTrackAs(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Checking whether user granted the permission or not.
                if (  grantResults.length > 0   &&
                      grantResults[0] == PackageManager.PERMISSION_GRANTED   )
                {
                    setTrackAs(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When a stopped screen returns with an expandable playlist, the ad is refreshed and the
        // playlist is reloaded according to the manager's status. EXPANDED means expanding again
        // and SAVED means loading the file with the one-day limit; other statuses do nothing.
        if (  playlistExpandable   )
        {
            AdLoader.refresh();
            PlaylistStatus status =
                 Podcast1975_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(PLAYLIST_FILE_MAX_AGE_MSEC);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The keys mirror those read in onCreate. The dialog's scroll offset is read from its view
        // only while the dialog is showing; otherwise no offset is saved and onCreate falls back
        // to 0.
        if ( pendingTrackItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo",
                                              pendingTrackItem
                                            );
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo  &&  trackInfoView != null )
        {
            View view = trackInfoView.findViewById( R.id.scrollview );
            if ( view != null )
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The StartProgressWhenActionReady key holds refreshProgressShown.
        savedInstanceState.putBoolean( "StartProgressWhenActionReady",
                                       refreshProgressShown
                                     );
        savedInstanceState.putBoolean( "NeedRefreshAction",
                                       needRefreshAction
                                     );
        savedInstanceState.putBoolean( "PlaylistIsExpandable",
                                       playlistExpandable
                                     );
        savedInstanceState.putString( "StatusText",
                                       statusText
                                     );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds AudioService with a START intent unless a bind is done or pending; serviceBinding
        // blocks a second bind before playerConnection's callback arrives.
        if ( !serviceBound  &&  !serviceBinding  )
        {
            serviceBinding = true;
            Intent startIntent =
                new Intent("com.SoldeDex.andapps16.audio.action.START",
                    null,
                    this,
                    AudioService.class
                );
            startIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE",
                2);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. When it is already bound, the two cache files are reloaded instead, in the same
        // order as in the connection callback.
        if (  !cacheBound   &&   !cacheStarted  )
        {
            cacheStarted = true;
            Intent intent =
                new Intent("com.SoldeDex.andapps16.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
                );
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (    cacheBound
                 &&
                 audioCacheService != null
               )
        {
            audioCacheService.selectCacheFile
                                  ( "audio_cache.dat" );
            audioCacheService
                .mergeAndLoad( "Podcast1975_cache.dat" );
        }
        // Each receiver is registered with LocalBroadcastManager for its service's actions only
        // once, because its field is nulled only in onStop.
        if ( cacheReceiver == null )
        {
            IntentFilter filter =
                new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (       cacheReceiver != null   )
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter =
                new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
            filter.addAction( "com.SoldeDex.andapps16.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if (         audioServiceReceiver != null   )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver,
                                                                 filter
                                              );
            }
        }
        if ( ringtoneReceiver == null )
        {
            IntentFilter filter =
                new IntentFilter("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps16.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (        ringtoneReceiver != null   )
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if ( playlistReceiver == null )
        {
            IntentFilter filter =
                new IntentFilter("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (       playlistReceiver != null  )
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the playlist file for expandable playlists unless the manager is busy saving or
        // expanding.
        if (  playlistExpandable  &&
              !Podcast1975_PlaylistManager.isSavingOrExpanding( this )   )
        {
            savePlaylistFile();
        }
        // Stops background cache work and unbinds from AudioService; a service that was started
        // keeps running.
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }
        if( serviceBound || serviceBinding )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter lets go of the cache before the cache is saved and the service unbound, so
        // no row reads from a disconnected service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null  )
        {
            adapter.setCache((AudioCacheControl) null);
        }
        AudioCacheService.saveCache( this,
                                     audioCacheService
        );
        if ( cacheBound || cacheStarted )
        {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        // Unregisters all four receivers; their nulled fields let the next onStart register them
        // again.
        if ( cacheReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }
        if (  audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver
            );
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            localBroadcastManager
                .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops views that are looked up lazily, and removes the refresh progress view from the
        // menu.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        // -1 means no swatch color, so the previous value is kept.
        if ( swatchColor != -1 ) this.toolbarColor = swatchColor;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
