/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus in private SharedPreferences, which
 * the static is… helpers read from any component. A load reads a file through PlaylistLoader,
 * checks its age and makes the result the static current playlist. An expand needs that playlist
 * already set: it rebuilds it with tracks from four string-array resources through
 * PlaylistBuilder, and can then save it. Cancel intents are caught in onStartCommand, which flags
 * the instance and stops the active loader or builder.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2107_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD                = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND              = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE                = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL              = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR            = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED  = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED   = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME             = "com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID          = "com.SoldeDex.andapps16.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS               = "com.SoldeDex.andapps16.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID         = "com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = "com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS    = "com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String PLAYLISTMANAGER_PREFS = "com.SoldeDex.andapps16.Podcast2107.PlaylistManager";
	private final static String PLAYLISTMANAGER_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, since both loading and saving replace it, so cancellation
	 * and onDestroy act on that one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it to tell receivers why.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and is what getPlaylist returns to other
	 * components. It is replaced only through setPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast2107_PlaylistManager () {
		super("Podcast2107_PlaylistManager");
	}

	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast2107_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
		// without this extra gets one day from onHandleIntent's default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // -- UNLIMITED;
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IO error. Every case
	 * except a plain cancellation also sets a status; the caller detects cancellation itself.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured from the start of the request
				// rather than from its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less skips the check. Otherwise the file counts as stale
					// when too old, or when its timestamp lies in the future: with maxAge
					// 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds maxAge
					// and the status becomes STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded (playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from other components and when
	 * no service instance exists; it returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PLAYLISTMANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix () {
		return PLAYLISTMANAGER_PREFS + ".";
	}

	static void setPlaylist (Playlist playlist) {
		Podcast2107_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist ends in ERROR_SAVING with an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader and written, and the saved broadcast
	 * carries the filename.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus (PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// For building responses
	private void setStatus (PlaylistStatus status) {
		// The field is updated first, then commit writes synchronously, so a getStatus call made
		// after this returns sees the new value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PLAYLISTMANAGER_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name so receivers can tell which step failed;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	// End for building responses

	static Playlist getPlaylist () {
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every result path broadcasts
		// through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// The loader is marked cancelled only when the status is not SAVING, so a save under way
		// at destruction is not asked to stop; a running or pending builder is cancelled in any
		// case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy ();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals (action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				} else {
					Playlist playlist = loadPlaylist (filename, maxAge);
					// Cancellation is checked before the result, so a load cancelled after a
					// playlist came back still reports CANCELLED_LOADING. The builder here may be
					// one left by an earlier expand in the same instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before broadcasting so receivers calling getPlaylist
							// get the newly loaded playlist.
							setPlaylist (playlist);
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here explains the failure, for example STALE, NOT_FOUND or
						// ERROR_LOADING as set by loadPlaylist.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					}
				}
			} else if (ACTION_EXPAND.equals (action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfter = false;
				Playlist playlist;
				Playlist result = null;
				// The four resource ids default to 0, which is not a valid resource id, so
				// getStringArray would throw if an extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = Podcast2107_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A null filename also passes this test, because "".equals(null) is false;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						// The new playlist keeps the id, name, header, extras, properties and
						// metadata of the current one, and gets the tracks built from the four
						// arrays.
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (builder != null) {
							String [] files = r.getStringArray(filesResId);
							String [] titles = r.getStringArray(titlesResId);
							String [] descriptions = r.getStringArray(descriptionsResId);
							String [] trackTypes = r.getStringArray(trackTypesResId);
							builder.header = playlist.header;
							builder.extras = playlist.extras;
							builder.properties = playlist.properties;
							builder.metadata = playlist.metadata;
							result = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled builder wins over any result it produced, as in the load branch.
				if (builder != null && builder.isCancelled()) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlist.id);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded (result);

					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before broadcasting so receivers calling getPlaylist get the
						// expanded playlist.
						setPlaylist (result);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the expanded broadcast, so receivers hear of the expansion
					// first; the save then overwrites the EXPANDED status with SAVED or
					// ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, playlist.id);
				}
			} else if (ACTION_SAVE.equals (action)) {
				// savePlaylist sets SAVING again, but only when the playlist and filename are
				// valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist (Podcast2107_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals (action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
		// request the worker is handling. The intent still goes to super and is queued, where
		// onHandleIntent ignores it. stopSelf without an id stops the service even if other
		// intents are queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
}
