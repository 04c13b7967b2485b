/*
 * Loads a playlist from a file, expands a loaded playlist with tracks from resource string arrays,
 * and saves a playlist to a file, each as an intent handled on the IntentService worker thread.
 * Results go out as local broadcasts. The playlist from the last successful LOAD or EXPAND sits in
 * a static field that EXPAND and SAVE read, so EXPAND needs an earlier LOAD or a call to
 * setLoadedPlaylist. Every status change is kept in a field and also written to private
 * SharedPreferences, so the static helpers can read it from other components. CANCEL is acted on
 * in onStartCommand, ahead of the queue, by flagging the current loader or builder.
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

public class Podcast39158_PlaylistManager extends IntentService {

    /**
     * Returns the prefix that the action and broadcast names below begin with; the extra keys use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.SoldeDex.andapps16.Podcast39158.PlaylistManager.";
    }
    /**
     * Loader for the current LOAD or SAVE. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Builder for the current EXPAND, cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by CANCEL and never reset. Afterwards, a LOAD with a file name ends as CANCELLED_LOADING
     * and an EXPAND with a loaded playlist ends as CANCELLED_EXPANDING, for as long as this
     * instance lives.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance. LOAD and EXPAND write it on success, and
     * EXPAND, SAVE and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Latest status. setStatus mirrors it into SharedPreferences, and the error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Podcast39158_PlaylistManager() {
        super("Podcast39158_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent only reaches an
     * intent after the earlier ones finish. A CANCEL intent is still passed to super and queued,
     * and the empty CANCEL branch in onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent!=null) {

            final String action=intent.getAction();

            if ("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader!=null) {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }
                if (playlistExpander!=null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then flags any loader or builder that is
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used while the status is SAVING is not flagged, so a save in progress is not
        // marked as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread, choosing the branch by action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails before any file access. The error broadcast
                // carries ERROR_LOADING and leaves out the file-name extra when the name is null.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns a playlist only after it has set FRESH.
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading, so a playlist that finished loading is
                // dropped if CANCEL arrived in the meantime.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast is sent, so receivers that
                        // call getLoadedPlaylist see the new playlist.
                        Podcast39158_PlaylistManager.loadedPlaylist = playlist;
                        broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                    // Reached when no playlist came back. The status extra tells receivers why,
                    // for example STALE for an old file or NOT_FOUND for a missing one.
                    final Intent broadcast=new Intent();
                    broadcast.setAction("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
            } else if ("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the static playlist and fails at once with ERROR_EXPANDING
                // when there is none.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // A missing resource-id extra gives 0, which is not a valid resource id, so
                // getStringArray below would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME");
                // A null name passes the empty check. With the flag set, savePlaylist then rejects
                // the null name and reports ERROR_SAVING.
                final boolean save = (!"".equals(fileName) && intent.getBooleanExtra("com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist playlist = null;
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources activityResources = this.getResources();
                    if (activityResources != null) {
                        // The builder takes the source id and name. Author, image, description and
                        // link are copied across, and the tracks come from the four resource
                        // arrays.
                        this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.playlistExpander != null) {
                            String[] resolvedFiles = activityResources.getStringArray(filesResId);
                            String[] resolvedTitles = activityResources.getStringArray(titlesResId);
                            String[] resolvedDescriptions = activityResources.getStringArray(descriptionsResId);
                            String[] resolvedTypes = activityResources.getStringArray(trackTypesResId);
                            this.playlistExpander.author = sourcePlaylist.author;
                            this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            this.playlistExpander.description = sourcePlaylist.description;
                            this.playlistExpander.link = sourcePlaylist.link;
                            playlist = this.playlistExpander.addTracks(resolvedFiles, resolvedTitles, resolvedDescriptions, resolvedTypes).build();
                        }
                    }
                }
                // A cancelled builder takes precedence even if build already returned a playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The listener and the static field below get the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast39158_PlaylistManager.loadedPlaylist = playlist;
                        broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast. The status then moves to SAVING
                    // and on to SAVED or ERROR_SAVING, and receivers get a second broadcast.
                    if (save) {
                        this.savePlaylist(playlist, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }

            } else if ("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.action.SAVE".equals(action)) {
                        // Saves whatever playlist is in the static field; when it is empty,
                        // savePlaylist reports ERROR_SAVING.
                        this.setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Podcast39158_PlaylistManager.loadedPlaylist, fileName);
            } else if ("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
    /**
     * Null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }    
    /**
     * These helpers read the persisted status rather than the field, so they need only a context
     * and no service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        final PlaylistStatus status=readStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {

        final PlaylistStatus status=readStatus(context);
        return (status==PlaylistStatus.EXPANDING);
    }    
    static boolean isSavingOrExpanding(ContextWrapper context) {

        final PlaylistStatus status=readStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent=new Intent("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.action.LOAD", null, context, Podcast39158_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

        

    /**
     * Lets callers supply the playlist that EXPAND and SAVE use without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast39158_PlaylistManager.loadedPlaylist=loadedPlaylist;
    }

    private Playlist loadPlaylist(String fileName,long maxAgeMillis) {

        Playlist playlist=null;
        // Stored in the field before load runs, so a CANCEL arriving during the load can reach
        // this loader.
        this.playlistLoader=new Playlist.PlaylistLoader();
        if (this.playlistLoader!=null) {
            try {
                // start is taken before loading, so age is measured from the time of the request.
                // Example: with maxAge 86,400,000 ms (one day) and a timestamp 90,000,000 ms
                // before start, age exceeds the limit and the status becomes STALE.
                final long start=System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    if (this.playlistLoader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long age=start-this.playlistLoader.timestamp;
                // A negative age, meaning a timestamp later than start, also counts as stale;
                // maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis>0 && (age<0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist=this.playlistLoader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only for fresh loads.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces playlistLoader with one wrapping the playlist, and the SAVING status keeps
     * onDestroy from flagging it. Success gives SAVED and a PLAYLIST_SAVED broadcast. A null
     * playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist!=null && fileName!=null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader=new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader==null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                        this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcast=new Intent();
                broadcast.setAction("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Sends the current status field, so callers must set the status before calling. The file-name
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.SoldeDex.andapps16.Podcast39158.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes the value before returning, so readStatus in another component sees it once
     * this call returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status=status;
        final Context context=this;
                final SharedPreferences prefs = context.getSharedPreferences("com.SoldeDex.andapps16.Podcast39158.PlaylistManager", Context.MODE_PRIVATE);
                if (prefs == null) {
                    return;
                }
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor==null) {
                    return;
                }
                prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();  
    }
        
    /**
     * Returns UNKNOWN when nothing has been written yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.SoldeDex.andapps16.Podcast39158.PlaylistManager", Context.MODE_PRIVATE);
                if (prefs!=null && prefs.contains("STATUS")) {
                    
                    status=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }
        
        return status;
        }    
}
