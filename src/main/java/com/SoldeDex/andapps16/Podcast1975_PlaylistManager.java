/*
 * Runs playlist work on the background thread of an IntentService. LOAD reads a playlist file and
 * accepts it if it is young enough. EXPAND rebuilds the current playlist with tracks from
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * Each step records its status both in a volatile field and in private SharedPreferences, so the
 * static query methods can read progress from any Context without a service instance. Results go
 * out as local broadcasts carrying the file name, playlist id or status name. The loaded or
 * expanded playlist is kept in a static field, and a CANCEL intent sets flags on the main thread
 * that the worker checks after loading and around building.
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

/**
 * Intents are queued and handled one at a time by onHandleIntent, and onCreate must run first so
 * that broadcastManager is set before any broadcast is sent.
 */
public class Podcast1975_PlaylistManager
  extends IntentService
{
  /**
   * Also names the SharedPreferences file that holds the persisted status, and is the base of
   * every broadcast action.
   */
  private static final String MANAGER_NAME = "com.SoldeDex.andapps16.Podcast1975.PlaylistManager";
  private static final String PREFIX = MANAGER_NAME + ".";
  /**
   * Extra keys use a shorter base than the actions and are not covered by PREFIX.
   */
  private static final String EXTRA_STATUS = "com.SoldeDex.andapps16.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PLAYLIST_LOADED = MANAGER_NAME + ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = MANAGER_NAME + ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = MANAGER_NAME + ".broadcast.ERROR";
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * these fields on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set only by a CANCEL intent, and checked after loading and before building.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance; it is written by LOAD, EXPAND and
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  
  public Podcast1975_PlaylistManager()
  {
    super("Podcast1975_PlaylistManager");
  }
  
  /**
   * The literal extra keys here must stay equal to EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. A
   * max age of 0 makes loadPlaylist accept a file of any age, while a LOAD intent without that
   * extra defaults to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.LOAD", null, context, Podcast1975_PlaylistManager.class);
    loadIntent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME", fileName);
    loadIntent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable or cancelled. Every failure except
   * cancel leaves a matching status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    try
    {
      // Taken before the load, so the computed age leaves out the time spent reading the file.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      // A cancelled load returns without setting a status; onHandleIntent then sees the loader's
      // cancelled flag and sets CANCELLED_LOADING.
      if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
        if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // For example, a timestamp ten hours old gives an age of 36,000,000 ms, which is within a
      // one-day limit of 86,400,000 ms, so the playlist is FRESH; a future timestamp gives a
      // negative age and counts as STALE under any positive limit.
      long age = now - this.loader.timestamp;
      // a non-positive maximum age accepts a playlist of any age
      if ((maxAgeMillis <= 0L) || (
        
        (age >= 0L) && (age <= maxAgeMillis)))
      {
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
        // broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      setStatus(PlaylistStatus.STALE);
      return null;
    }
    catch (FileNotFoundException notFound)
    {
      // Only a missing file maps to NOT_FOUND; any other IOException becomes ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }
  }
  
  /**
   * Every action string this service matches starts with this prefix; extra keys do not.
   */
  public static String getActionPrefix()
  {
    return PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Requires a non-null playlist and a non-empty file name. If either is missing, or if the write
   * throws, it ends with ERROR_SAVING and an error broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field so that onStartCommand can reach the save; onDestroy leaves the
      // loader alone while status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so the new status is visible through getStatus as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences(MANAGER_NAME, MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name so receivers can tell the loading, expanding, saving and
   * cancelled outcomes apart; null ids are left out rather than stored as extras.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      errorIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }
  
  /**
   * Reads the persisted status rather than a service field, so callers need only a Context, and
   * with no stored value it returns UNKNOWN. The stored name must match a PlaylistStatus constant
   * for valueOf to succeed.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(MANAGER_NAME, MODE_PRIVATE);
    if (preferences != null)
    {
      boolean hasStatus = preferences.contains("STATUS");
      if (hasStatus) {
        savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return savedStatus;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || 
      (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || 
      (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A running or pending load is marked as cancel-requested, except while saving, so a save
   * already under way is not interrupted; a running or pending build is cancelled outright.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
    }
    if ((this.builder != null) && ((this.builder.isRunning()) || (this.builder.isPending()))) {
      this.builder.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    String action;
    if (intent != null)
    {
      action = intent.getAction();
      if ("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing max-age extra means one day, while createLoadIntent always passes 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Checked before the null test because a cancelled load also returns null, and it must
        // report CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
          return;
        }
        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from whatever LOAD, an earlier EXPAND or setCurrentPlaylist left
        // behind; if there is none, it ends at ERROR_EXPANDING with no ids in the broadcast.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // Each id must name a string-array resource; an absent extra defaults to 0, which
          // getStringArray cannot resolve.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saves only when requested and the name is not empty; a null name passes this test and
          // is then rejected by savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expanded playlist keeps the source's id and name and copies its author, image,
              // description and category; only the tracks come from the resource arrays.
              this.builder = new Playlist.PlaylistBuilder(source.id, source.name);
              if (this.builder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.builder.author = source.author;
                this.builder.imageUrl = source.imageUrl;
                this.builder.description = source.description;
                this.builder.category = source.category;
                expanded = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A CANCEL that arrives during the build is caught here, once build has returned.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // When saving is requested, the status moves on from EXPANDED to SAVING, then to SAVED
            // or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist. currentPlaylist is replaced only afterwards.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING is set here and again inside savePlaylist; the file name extra must be supplied,
        // and a current playlist must already exist.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, fileName);
        return;
      }
      // CANCEL is handled in onStartCommand
      if ("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while
   * onHandleIntent is still busy with an earlier intent. The intent is still passed on to the
   * queue, where its branch does nothing.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.SoldeDex.andapps16.Podcast1975.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
      }
      if (this.builder != null) {
        this.builder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
