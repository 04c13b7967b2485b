/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * builds a full playlist from the current one plus resource string arrays, and SAVE writes a
 * playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can query it through the static helpers without holding a
 * reference to the service. Results go out as local broadcasts, and the static currentPlaylist
 * carries the playlist from LOAD to EXPAND and SAVE. CANCEL is acted on in onStartCommand on the
 * main thread, so it can reach a loader or builder that is still running on the worker thread.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2105_PlaylistManager extends IntentService {
    
    /**
     * Name of the preferences file that holds the status; getPreferenceKeyPrefix returns this name
     * followed by a dot.
     */
    private static final String PREFS_NAME = "com.SoldeDex.andapps16.Podcast2105.PlaylistManager";
    
    public static String getPreferenceKeyPrefix() {
        return PREFS_NAME + ".";
    }
    
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * ACTION_CANCEL is handled in onStartCommand, while the other three actions run in order on
     * the worker thread.
     */
    private static final String ACTION_LOAD =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_FILENAME =
        "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.SoldeDex.andapps16.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        "com.SoldeDex.andapps16.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    protected static final String BROADCAST_ERROR =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Set in onCreate, before any intent is delivered; every broadcast path uses it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Each load or save replaces these fields. They are read from onStartCommand and onDestroy on
     * the main thread while the worker thread writes them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives the service instance: LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and other classes use the getter and setter.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the stored status; broadcastError and the not-loaded broadcast report its
     * current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result =
                PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading too, so callers see one busy state across both phases.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The max age of 0 disables the staleness check, so a load started with this intent accepts a
     * file with any timestamp; an intent without the extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, ctx, Podcast2105_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    public Podcast2105_PlaylistManager() {
        super("Podcast2105_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
            && playlistStore != null
            && (playlistStore.isPending()
                || playlistStore.isRunning())) {
            playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        }
        if (playlistExpander != null
            && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file is read, so isLoading reports true during the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                    intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any loaded result. The check covers the flag set by
                    // CANCEL, the loader's own state and a builder left over from an earlier
                    // EXPAND in this instance.
                    if (cancelled
                        || (playlistStore != null
                            && playlistStore.isCancelled())
                        || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancellation. The
                        // extra carries the status that loadPlaylist set, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in currentPlaylist, from an earlier LOAD or from
                // setCurrentPlaylist.
                Playlist compactPlaylist = currentPlaylist;
                if (compactPlaylist != null) {
                    final String playlistId = compactPlaylist.id;
                    Playlist result = null;
                    
                    // A missing extra gives id 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int filesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        "".equals(filename) ? false : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancellation that arrived before the build reports an error and returns
                    // without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (compactPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before it builds, so
                            // onStartCommand or onDestroy can cancel it mid-build. It keeps the
                            // compact playlist's id, name and metadata and gets its tracks from
                            // four resource arrays that are read in step.
                            playlistExpander =
                            	new Playlist.PlaylistBuilder(compactPlaylist.id,
                            		compactPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files =
                                    resources.getStringArray(filesId);
                                String[] titles =
                                    resources.getStringArray(titlesId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesId);
                                
                                playlistExpander.author = compactPlaylist.author;
                                playlistExpander.link = compactPlaylist.link;
                                playlistExpander.description = compactPlaylist.description;
                                playlistExpander.imageUrl = compactPlaylist.imageUrl;
                                
                                result =
                                    playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The builder's cancelled state is checked before the result, so an expansion
                    // that was cancelled reports CANCELLED_EXPANDING.
                    if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is replaced
                        // by it only afterwards.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, for the same reason as in LOAD.
                            currentPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                result.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saves the expanded result itself rather than re-reading currentPlaylist.
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither an id nor a filename to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist, or a missing or empty filename, makes savePlaylist set
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Only the fresh path returns a playlist; every other outcome returns null with the reason
     * left in the status. The new loader is stored in the field first, so CANCEL can reach it
     * during load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the load, so the age is measured from when the request started. For
                // example, with maxAgeMillis of one day (86,400,000 ms), a timestamp 90,000,000 ms
                // before now is stale, and a timestamp after now gives a negative age that is also
                // stale.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged; a failed one
                // returns null with ERROR_LOADING.
                if (playlistStore.isCancelled()) {
                    // A cancelled load leaves the status for onHandleIntent to set to
                    // CANCELLED_LOADING.
                    ;
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A stored playlist older than maxAgeMillis (or dated in the future) is stale.
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only for a fresh playlist, before onHandleIntent makes it the
                        // current playlist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException and must be caught first to
                // be told apart as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Wraps the playlist in a new loader and stores it in playlistStore. Because the status is
     * then SAVING, onDestroy will not cancel it.
     */
    private void savePlaylist(Playlist result, String filename) {
        if (result != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(result);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field is set first, then commit writes the value to preferences before returning, so a
     * readStatus call made after setStatus returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, value.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Reads the status from the field, so callers set the status before calling this, as every
     * caller does. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent;
        errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
}
