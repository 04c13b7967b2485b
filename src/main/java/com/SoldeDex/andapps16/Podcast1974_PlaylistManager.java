/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Static helpers build the load intent and read
 * status, and the status itself is kept both in the volatile mStatus and in private
 * SharedPreferences, so any context can query progress without binding to the service. A loaded or
 * expanded playlist becomes the process-wide mCurrentPlaylist, which expand and save then read, so
 * a successful load or setCurrentPlaylist call must come first. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * may be using at that moment.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast1974_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.SoldeDex.andapps16.Podcast1974.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String INTENT_PREFIX = "com.SoldeDex.andapps16.PlaylistManager.extra.";

    private static final String INTENT_FILENAME = INTENT_PREFIX + "FILENAME";
    private static final String INTENT_FILES_RES_ID = INTENT_PREFIX + "FILES_RES_ID";
    private static final String INTENT_TITLES_RES_ID = INTENT_PREFIX + "TITLES_RES_ID";
    private static final String INTENT_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String INTENT_TRACK_TYPES_RES_ID = INTENT_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String INTENT_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String INTENT_STATUS = INTENT_PREFIX + "STATUS";
    private static final String INTENT_MAX_AGE_MILLISECS = INTENT_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Computed in int arithmetic, 86,400,000, which fits without overflow; it is used only when a
     * load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // One day in ms

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String INTENT_PLAYLIST_ID = INTENT_PREFIX + "PLAYLIST_ID";

    private static final String STATUS_PREFS = "com.SoldeDex.andapps16.Podcast1974.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist in the same process.
     */
    private static Playlist mCurrentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mBroadcastManager;

    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistBuilder mPlaylistExpander;
    private volatile boolean mCancelled;

    public Podcast1974_PlaylistManager() {
        super("Podcast1974_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast1974_PlaylistManager.class);
        intent.putExtra(INTENT_FILENAME, filename);
        // A zero max age makes loadPlaylist skip the freshness check, so a playlist loaded through
        // this intent is never reported STALE.
        intent.putExtra(INTENT_MAX_AGE_MILLISECS, 0l); // Ignore age

        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and it is fresh enough; stale, missing,
     * failed and cancelled loads all return null, with the reason left in mStatus for the caller
     * to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        PlaylistStatus error = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();

        if (mPlaylistLoader != null) {

            try {
                // Captured before load so the time spent loading does not count toward the file's
                // age.
                long nowMS = System.currentTimeMillis();

                mPlaylistLoader.load(this, filename);

                // A cancelled load sets no status here; onHandleIntent detects the cancellation
                // afterwards and records CANCELLED_LOADING.
                if (mPlaylistLoader.isCancelled() || mPlaylistLoader.isFailed()) {
                    // Nothing to return
                    if (mPlaylistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {
                    boolean freshEnough = true;
                    if (maxAgeMS > 0l) { // Negative and zero used to ignore age
                        long ageMS = nowMS - mPlaylistLoader.timestamp;

                        // A negative age, meaning a timestamp later than now, also counts as
                        // stale; for example, with the one-day default of 86,400,000 ms, a file
                        // written 90,000,000 ms ago gives ageMS above the limit and STALE.
                        if (ageMS < 0l || ageMS > maxAgeMS) {
                            freshEnough = false;
                        }
                    }

                    if (!freshEnough) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mPlaylistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist here, before onHandleIntent
                        // stores it as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                error = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            if (error != null) {
                setStatus(error);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than mStatus, so it works from any context;
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * Null or empty input and any IOException both fall through to ERROR_SAVING plus an error
     * broadcast; only a successful save returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader == null) {
                return;
            }

            try {
                mPlaylistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(INTENT_FILENAME, filename);
                mBroadcastManager.sendBroadcast(broadcastIntent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is current before the broadcast that
     * follows each status change and before getStatus is next called.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;

        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever mStatus holds, so callers must set the error status before calling this.
        errorBroadcastIntent.putExtra(INTENT_STATUS, mStatus.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(INTENT_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(INTENT_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well as busy, so both checks are true during an
        // expansion.
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone so an ongoing save is not flagged as cancelled;
        // otherwise a pending or running load is marked as requested-cancelled.
        if (mStatus != PlaylistStatus.SAVING
            && mPlaylistLoader != null
            && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        }

        // The expander is cancelled regardless of status, since expansion results are discarded
        // when it reports cancelled.
        if (mPlaylistExpander != null
            && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before validation, so even an empty filename passes briefly
            // through LOADING before ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(INTENT_FILENAME);
                long maxAgeMS = intent.getLongExtra(INTENT_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation wins over any result: even a playlist that did load is dropped
                    // and reported as CANCELLED_LOADING.
                    if (mCancelled
                        || (mPlaylistLoader != null && mPlaylistLoader.isCancelled())
                        || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist == null) {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart
                        // through the status extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(INTENT_STATUS, mStatus.name());
                        broadcastIntent.putExtra(INTENT_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcastIntent);

                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist is now the current playlist
                            mCurrentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(INTENT_FILENAME, filename);
                            broadcastIntent.putExtra(INTENT_PLAYLIST_ID, loadedPlaylist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // The current playlist is copied to a local so a setCurrentPlaylist call on
                // another thread cannot swap it partway through the expansion.
                setStatus(PlaylistStatus.EXPANDING);

                PlaylistStatus error = null;
                Playlist newPlaylist = null;
                Playlist currentPlaylist = mCurrentPlaylist;
                String playlistId;

                if (currentPlaylist == null) {
                    error = PlaylistStatus.ERROR_EXPANDING;
                    playlistId = null;
                } else {

                    playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesCategoryId = intent.getIntExtra(INTENT_FILES_RES_ID, 0),
                        titlesCategoryId = intent.getIntExtra(INTENT_TITLES_RES_ID, 0),
                        descriptionsCategoryId = intent.getIntExtra(INTENT_DESCRIPTIONS_RES_ID, 0),
                        trackTypeCategoryId = intent.getIntExtra(INTENT_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(INTENT_FILENAME);

                    boolean saveAfterExpanding = false;
                    // A null filename is not equal to the empty string, so the save flag is still
                    // read; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(INTENT_SAVE_AFTER_EXPANDING, false);
                    }

                    if (mCancelled) {
                        error = PlaylistStatus.CANCELLED_EXPANDING;

                    } else if (currentPlaylist == null) {
                        error = PlaylistStatus.ERROR_EXPANDING;

                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            error = PlaylistStatus.ERROR_EXPANDING;

                        } else {
                            // The builder starts from the current playlist's id and name, and the
                            // lines below copy its link, author, description and image URL, so the
                            // expanded playlist keeps the same identity and metadata with the
                            // resource tracks added.
                            mPlaylistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (mPlaylistExpander == null) {
                                error = PlaylistStatus.ERROR_EXPANDING;

                            } else {
                                String[] newFiles = resources.getStringArray(filesCategoryId),
                                    newTitles = resources.getStringArray(titlesCategoryId),
                                    newDescriptions = resources.getStringArray(descriptionsCategoryId),
                                    newTrackTypes = resources.getStringArray(trackTypeCategoryId);

                                Playlist.PlaylistBuilder expander = mPlaylistExpander;
                                expander.link = currentPlaylist.link;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                newPlaylist = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives during addTracks or build
                    // discards the new playlist and reports CANCELLED_EXPANDING.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        newPlaylist = null;
                        error = PlaylistStatus.CANCELLED_EXPANDING;

                    } else if (newPlaylist == null) {
                        // Keeps a more specific error set earlier, such as CANCELLED_EXPANDING,
                        // instead of overwriting it.
                        if (error == null) {
                            error = PlaylistStatus.ERROR_EXPANDING;
                        }

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; mCurrentPlaylist is
                        // replaced just after.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the expanded playlist.
                        mCurrentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(INTENT_PLAYLIST_ID, newPlaylist.id);
                        mBroadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after EXPANDED has been broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }

                // Error broadcasts from expansion carry the playlist id, or none when there was no
                // current playlist, but never a filename.
                if (error != null) {
                    setStatus(error);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the process-wide current playlist; if none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = mCurrentPlaylist;
                String filename = intent.getStringExtra(INTENT_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier request is still being handled on the worker thread.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            // Once set, the flag makes later load and expand requests in this service instance
            // report cancelled.
            mCancelled = true;
            if (mPlaylistLoader != null) {
                mPlaylistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
            if (mPlaylistExpander != null) {
                mPlaylistExpander.cancel();
            }
            // Requests that the service stop, which leads to onDestroy and its own cancellation
            // checks.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
