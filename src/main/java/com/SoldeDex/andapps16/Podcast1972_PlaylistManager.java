/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a playlist file, treats it as
 * stale when it is older than a given age, and keeps the result in a static field that EXPAND and
 * SAVE later read, so those two need a prior successful LOAD or a setCurrentPlaylist call. EXPAND
 * builds a new playlist from the current one plus tracks taken from four string-array resources,
 * replaces the current one with it, and can save it. Each step's status is written to
 * SharedPreferences, so static helpers can report progress from any context. CANCEL intents are
 * caught in onStartCommand on the calling thread, which flags the worker and cancels its loader or
 * builder; onDestroy does the same, except that it leaves the loader alone during a save.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service implemented as a subclass of IntentService to load/expand/save the PlayList.

// Service Actions:
//   LOAD - Loads playlist and stores it (as static object) for future use.
//   EXPAND - Expands the previously loaded playlist with the string arrays given as resource ids.
//   SAVE - Saves the stored playlist to the file given as Intent extra.
//   CANCEL - Cancels current action.

/**
 * Service that loads and expands the playlist and tells of the load or expansion by local broadcast.
 *
 * @see Podcast1972
 */
public class Podcast1972_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and the rest of the package; set by a successful LOAD or
     * EXPAND or by setCurrentPlaylist, and read by EXPAND and SAVE as their source.
     */
    private static Playlist currentPlaylist = null;

    // Actions.
    private static final String PLAYLIST_MANAGER = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager";

    /**
     * Action strings matched in onHandleIntent; CANCEL is also checked in onStartCommand before
     * the intent is queued.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.action.CANCEL";

    // Extras.
    private static final String EXTRA_PLAYLIST_STATUS = "com.SoldeDex.andapps16.PlaylistManager.extra.STATUS";

    /**
     * Ids of string-array resources for EXPAND; each is read with a default of 0 when absent, and
     * the four arrays are passed together to addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Age limit for LOAD; createLoadIntent puts 0, which turns the stale check off, while an
     * intent without this extra uses one day.
     */
    private static final String EXTRA_FILENAME = "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast Intents.
    private static final String BROADCAST_PREFIX = "com.SoldeDex.andapps16.Podcast1972.PlaylistManager.broadcast";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them; ERROR and NOT_LOADED carry the status name under EXTRA_PLAYLIST_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    // Shared Preferences.
    private static final String STATUS = "STATUS";

    /**
     * Mirrors the last value passed to setStatus so broadcasts can include it; volatile because
     * onDestroy reads it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the worker thread by loadPlaylist and savePlaylist, and read on the main thread by
     * onStartCommand and onDestroy to cancel work, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a CANCEL in onStartCommand and not cleared anywhere in this class, so a later LOAD or
     * EXPAND handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onStartCommand or onHandleIntent call, so the
     * send methods use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    // Constructor.
    public Podcast1972_PlaylistManager() {
        // The name is given to the worker thread on which IntentService runs onHandleIntent.
        super("Podcast1972_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the loaded file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Podcast1972_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;

    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the age check
     * passes; every other path returns null and leaves the reason in status (ERROR_LOADING, STALE,
     * NOT_FOUND) or in the loader's cancel state, which onHandleIntent checks afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist newPlaylist = null;
        // Stored in the field before load starts, so a CANCEL arriving on the main thread can set
        // its cancel reason while the file is read.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {

                // Taken before the load, so the age is measured from when the request started
                // rather than after a slow read.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    // Example: now = 10,000, timestamp = 4,000 and maxAge = 5,000 give an age of
                    // 6,000, which exceeds the limit, so the playlist is STALE and null is
                    // returned; a timestamp later than now gives a negative age and is also stale.
                    long playlistAge = now - playlistLoader.timestamp;

                    // A max age of 0 or less skips this check entirely.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {

                        // Stale playlist.
                        setStatus(PlaylistStatus.STALE);

                    }
                    else {

                        newPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);

                    }

                }

            }
            catch(FileNotFoundException fnf) {

                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            }
            catch(IOException ioe) {

                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return newPlaylist;

    }

    /**
     * Reads the status persisted by setStatus, so any component can check progress without a
     * reference to the running service; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    /**
     * Returns the manager name followed by a dot.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER + ".";
    }

    /**
     * Sets the stored static playlist object.
     *
     * @param playlistToSet The playlist object to store. It can be null to reset the playlist.
     */
    static void setCurrentPlaylist(Playlist playlistToSet) {

        currentPlaylist = playlistToSet;

    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; on success it sends
     * PLAYLIST_SAVED with the filename and returns early, while every other outcome, including an
     * IOException from save, falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist and is kept in the field; onDestroy sees status
            // SAVING and does not flag this loader as cancelled during the write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {

                try {

                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistSaved.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistSaved);

                    // Returning here skips the error handling below, which every other path
                    // reaches.
                    return;

                }
                catch (IOException err) {

                    err.printStackTrace();

                }

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Updates the in-memory field and commits the name synchronously to the PLAYLIST_MANAGER
     * preferences, so a getStatus call made after this returns reads the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {

                prefsEditor.putString(STATUS, playlistStatus.name());
                prefsEditor.commit();

            }

        }

    }

    /**
     * Sends the current status name plus whichever of filename and playlist id is non-null;
     * callers call setStatus first so the broadcast carries the failure status.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

        if (filename != null) {

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        }

        if (playlistId != null) {

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Gets the stored static playlist object.
     *
     * @return The stored playlist object, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * These checks read the persisted status, so they give the last value written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Runs on the main thread when the service stops, for example after stopSelf from a CANCEL or
     * once the intent queue is empty.
     */
    @Override
    public void onDestroy() {

        PlaylistStatus currentStatus = status;

        // The loader is not cancelled while the playlist is being saved.

        if (currentStatus != PlaylistStatus.SAVING && playlistLoader != null) {

            if (playlistLoader.isRunning() || playlistLoader.isPending()) {

                // The loader is flagged through its cancelReason field, while the builder below is
                // stopped by calling cancel().
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;

            }

        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())){

            playlistExpander.cancel();

        }

        super.onDestroy();

    }

    /**
     * Runs on the worker thread one intent at a time in arrival order, so a LOAD queued before an
     * EXPAND finishes, and sets currentPlaylist, before the EXPAND reads it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_PLAYLIST_LOAD.equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename ends here with ERROR_LOADING and an ERROR broadcast,
                // and currentPlaylist is left unchanged.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;

                }

                Playlist localPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over a loaded result: even a fully read playlist is dropped,
                // and currentPlaylist keeps its old value.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                                 playlistExpander != null && playlistExpander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                }
                else if (localPlaylist != null) {

                    // Tell that the playlist has loaded.
                    if (localPlaylist != null) {

                        Intent playlistLoaded = new Intent();

                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = localPlaylist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);

                        broadcastManager.sendBroadcast(playlistLoaded);

                    }

                }
                else {

                    // Tell that the playlist could not be loaded.

                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Here status is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist,
                    // which tells receivers why nothing was loaded.
                    playlistNotLoaded.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistNotLoaded);

                }

            }
            else if (ACTION_PLAYLIST_EXPAND.equals(action)) {

                // Get the playlist's id.
                // Get the ids of the resources.
                // Get the Playlist object, which LOAD must have loaded already.
                // Expand it and, if asked, save it.
                // Tell that the playlist has been expanded.

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist source = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;

                if (source != null) {

                    playlistId = source.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag counts only when the filename is not empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, source.id);
                        return;

                    }
                    else if (source != null) {

                        Resources currentResources = getResources();

                        if (currentResources != null) {

                            // Built from the source's id and name, and kept in the field so
                            // onStartCommand or onDestroy can cancel it while addTracks runs.
                            playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);

                            if (playlistExpander != null) {

                                // Get the strings of the resources.
                                String[] files = currentResources.getStringArray(filesResId);
                                String[] titles = currentResources.getStringArray(titlesResId);
                                String[] descriptions = currentResources.getStringArray(descriptionsResId);
                                String[] trackTypes = currentResources.getStringArray(trackTypesResId);

                                // Init fields, taken from the source playlist.
                                playlistExpander.header = source.header;

                                // These and the header above are plain reference assignments, so
                                // the builder points to the same objects as the source playlist.
                                playlistExpander.properties = source.properties;
                                playlistExpander.metadata = source.metadata;
                                playlistExpander.extras = source.extras;

                                // Expand the list and get the new Playlist.
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

                            }

                        }

                    }

                    // Cancelled while expanding.

                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        // Checked after build, so a cancel that arrives mid-expansion discards the
                        // result and currentPlaylist keeps the source.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                    else {

                        if (expanded != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {

                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, as in LOAD, so receivers reading
                                // getCurrentPlaylist get the expanded playlist.
                                currentPlaylist = expanded;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcastManager.sendBroadcast(expandedIntent);

                            }

                            if (saveAfterExpanding) {

                                // Saving comes after the EXPANDED broadcast; its own SAVED or
                                // ERROR broadcast follows, and status moves on to SAVING, then
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expanded, filename);

                            }

                        }
                        else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        }

                    }

                }
                else {

                    // Reached when no playlist is current; the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            }
            else if (ACTION_PLAYLIST_SAVE.equals(action)) {

                // Setting SAVING here, before savePlaylist checks its inputs, means onDestroy
                // leaves the loader alone from this point on.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            }
            else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
            }

        }

    }

    /**
     * Handles CANCEL intents at once, before they are queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread for every startService call before the intent is queued, so a
        // CANCEL acts at once instead of waiting behind the work it is meant to stop.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_PLAYLIST_CANCEL.equals(action)) {

                // Set before the loader and builder are cancelled, so the worker sees the flag
                // when it checks after loading or before expanding.
                cancelled = true;

                // Cancel the load and the expansion under way.

                if (playlistLoader != null) {

                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;

                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();

                }

                // Stops the service, after which onDestroy runs on the main thread.
                stopSelf();

            }

        }

        // super is still called for CANCEL, which queues it like any other intent.
        return super.onStartCommand(intent, flags, startId);

    }

}
