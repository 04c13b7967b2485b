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
import android.media.MediaMetadataRetriever;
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

/**
 * Activity that lists and plays the podcast episodes
 */
public class Podcast2105 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnContextMenuCreator {
	/** Customization: set to true to enable the feature to download an audio track */
	private static boolean downloadOptionsEnabled = true;
	private static AndromoActivity.ThemeHelper adHelper = new AndromoActivity.ThemeHelper();

	/**
	 * -1 until onCreate loads the theme color.
	 */
	int themeColor = -1;

	/** Customization: set to true to enable the feature to set an audio track as the ringtone */
	private boolean ringtoneEnabled = false;

	/** Customization: set to true to enable the feature to set an audio track as the notification sound */
	private boolean notificationEnabled = false;

	/** Customization: set to true to enable the feature to set an audio track as the alarm sound */
	private boolean alarmEnabled = false;

	/** Customization: set to true to enable the feature to share an audio track using the context menu */
	private boolean contextShareEnabled = true;

	/** Customization: set to true to enable the feature to share the track that is playing using the options menu */
	private boolean shareMenuEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Tells us if the activity is in the middle of a configuration change
	 */
	private boolean configChanging;

	private Playlist playlist;
	private AudioCacheControl playlistAdapterItem;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Tells us if the activity is currently bound to the AudioService component
	 */
	private boolean audioServiceBinding = false;
	private boolean audioServiceBound = false;
	private AudioService audioService;

	/**
	 * Tells us if the activity is currently bound to the AudioCacheService component
	 */
	private boolean cacheServiceBinding;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Track info state
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private CacheSyncTask cacheSyncTask;
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader trackInfoTask;

	private boolean needRefreshAction; // True if we need to create the refresh action, false otherwise
	private boolean startProgressWhenReady; // Set when the refresh progress is started before the refresh action is available
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	/**
	 * Keep track of the pending request code and track index for instances where permissions
	 * need to be granted before they can be used
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayMode playbackSource = PlayMode.STREAM;

	/**
	 * Keep a toast to display general status messages
	 */
	private Toast statusToast = null;

	/**
	 * UI components
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;

	private int toolbarColor;

	private int cachedPosition = -536870913;
	private int cachedDuration = -536870913;

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int initialRotation = -1;

	/**
	 * Track to play automatically, as requested by the launching intent
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 starts once the service and playlist are both available; onCreate clears
	 * it.
	 */
	private boolean autoPlayPending;

	/**
	 * Set a listener for connections and disconnections to the AudioService component
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			updatePlayerControls();
			if (playlist != null && audioService != null) {
				// The service keeps its playlist between activity instances. If that list is
				// non-empty and matches, the activity adopts the service's object, so both share
				// one current index and state. Otherwise the activity's list is handed to the
				// service.
				Playlist temp = audioService.getPlaylist();
				if (temp != null && temp.size() != 0) {
					// Check whether the service's playlist matches the current one
					if (playlist.isSamePlaylist(temp)) {
						playlist = temp;
						audioService.playerType = 2;
						audioService.setUseCache(isAutoPlayEnabled());
						isAutoPlayEnabled();
						// Refresh the adapter with the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(temp);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();
				// Cache states depend on which track the service is on, so they are synced again
				// once the service is known.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit AutoPlayTrack from the launching intent wins over the pending play
				// of track 0. Both are cleared so a later reconnect doesn't start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is reset here; audioService keeps pointing at the old instance
			// until onDestroy clears it.
			audioServiceBound = false;
		}
	};

	/**
	 * Set a listener for connections and disconnections to the AudioCacheService component
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// The shared cache file is selected first and this screen's own cache file is merged
			// into it. onStart repeats the same pair when the service is still bound, and the
			// LOADED receiver resyncs only for these two names.
			cacheServiceBound = true;
			// Select the cache files
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeAndLoad("Podcast2105_cache.dat");
			isAutoPlayEnabled();
			// Match the cache to the existing audio player
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
			// Set the cache service on the adapter, to reflect status and download progress
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// A new task replaces the field reference, and onStop cancels only the latest one.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistAdapterItem = null;
			isAutoPlayEnabled();
			// Detach the cache control from the adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Toggles the visibility of the current time view on each run
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Visibility follows blinkVisible before it flips, so the first run hides the view and
			// each later run alternates.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time once a second while playing
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means none is known, and the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself every 1000 ms only while playing; a pause or stop ends
					// the loop until it is posted again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast2105.this.seekBarUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar, the controls are refreshed instead and the loop stops.
				updatePlayerControls();
			}
		}
	};

	/**
	 * Static function to build play intents for items in a playlist 
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String autoPlayTitle,
			int requestCode) {
		// The playlist id is added only when a playlist is given, and the title only when it is
		// non-empty. The embedded load intent points the manager at Podcast2105_playlist.json.
		Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast2105_PlaylistManager.getPreferenceKeyPrefix());

		// Set "playlist title" properly
		if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
			intent.putExtra("com.SoldeDex.andapps16.extra.TITLE", autoPlayTitle);
		}
		// Add an intent for reloading the playlist
		Intent loadIntent = Podcast2105_PlaylistManager.createLoadIntent(context,
				"Podcast2105_playlist.json");
		// With flags 0, an existing PendingIntent with the same request code and an equal intent
		// is returned unchanged. A fresh code from IdGenerator keeps each reload intent distinct.
		int loadIntentId = IdGenerator.nextId();
		PendingIntent pendingIntent = PendingIntent.getService(context, loadIntentId, loadIntent, 0);
		intent.putExtra("com.SoldeDex.andapps16.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		// The caller picks requestCode; onContextItemSelected draws it from IdGenerator for the
		// same reason.
		PendingIntent ret = PendingIntent.getService(context, requestCode, intent, 0);
		return ret;
	}

	/**
	 * Builds the share text for one item. Example: title "Episode 1", artist "Host", no album,
	 * year set gives "Episode 1 (Host, <date>) <uri>" inside the listening_to string. With no
	 * title, only the URI is used. With neither, or a null item, listening_to gets an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				nowPlaying = item.title;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							Date date = DateParser.parse(year);
							nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							Date date = DateParser.parse(year);
							nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);
						nowPlaying += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying += ")";
				}
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		String text = getString(R.string.listening_to, nowPlaying);
		return text;
	}

	/**
	 * Operations 1, 2 and 3 mean ringtone, notification and alarm. The same numbers serve as the
	 * context menu groups and as the permission request codes handled in
	 * onRequestPermissionsResult. The pending pair is stored first because the permission answer
	 * arrives later through a callback. Any other operation only clears the pending pair.
	 */
	private void ensureStoragePermissionThenSet(int operation, int trackIndex) {
		// Keep track of the operation conducted and its associated parameters in case the user needs to be asked for permission
		pendingRequestCode = operation;
		pendingTrackIndex = trackIndex;
		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user accepts the dialog;
			// declining or cancelling clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Podcast2105.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						operation);
			}
		} else {
			int type = RingtoneManager.TYPE_ALL;
			switch (operation) {
			case 1: {
				type = RingtoneManager.TYPE_RINGTONE;
				setAsRingtone(trackIndex, type);
				break;
			}
			case 2: {
				type = RingtoneManager.TYPE_NOTIFICATION;
				setAsRingtone(trackIndex, type);
				break;
			}
			case 3: {
				type = RingtoneManager.TYPE_ALARM;
				setAsRingtone(trackIndex, type);
				break;
			}
			default: {
				// No special action is needed
			}
			}
			// Done with the pending operation
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened in
	 * requestWriteSettingsPermission. If the user granted access, the stored operation continues
	 * with the storage permission check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View target) {
		if (target != null) {
			int id = target.getId();
			if (id == R.id.play) {
				// Play current track
				if (audioService != null) {
					// The service gets this playlist before the play request, so the index refers
					// to it. With no playlist, the index is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", position);
					intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
					startService(intent);
					// Track the event
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast2105");
				}
			} else if (id == R.id.pause) {
				// Pause current track
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Stop playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous track
				if (!isCurrentPlaylistPlaying()) {
					// The service isn't on this playlist here, so previous and next only move the
					// local selection and redraw the list; otherwise the service changes track.
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.next) {
				// Next track
				if (!isCurrentPlaylistPlaying()) {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					String toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					String toastText = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF: {
					String toastText = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
					break;
				}
				case ONE_TRACK: {
					String toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
					break;
				}
				case ALL_TRACKS: {
					String toastText = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastText);
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context items carry the track index as their id and the action as their group. The codes
		// match those added in onCreateContextMenuItems. An id of -1 is left to the parent.
		int id = menuItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}
		boolean triggerAnalytics = false;
		int group = menuItem.getGroupId();
		switch (group) {
		// Groups 1 to 3 need the system write-settings grant before the storage permission.
		// Without it, the user is first sent to the settings screen.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					// OK to proceed to check permission for external storage at this point
					ensureStoragePermissionThenSet(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					// OK to proceed to check permission for external storage at this point
					ensureStoragePermissionThenSet(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					// OK to proceed to check for external storage permission
					ensureStoragePermissionThenSet(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
		case 4:
			if (contextShareEnabled) {
				Intent emailIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						String nowPlaying = buildNowPlayingText(item);
						// Use the theme name if the current title is empty
						if (nowPlaying.length() == 0) {
							String type = AnalyticsIds.getName(this, themeColor);
							nowPlaying = getString(R.string.listening_to, type);
						}
						emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (emailIntent != null) {
					startActivity(emailIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					boolean isStream = item.type.isLiveStream();
					pendingTrackInfoItem = item;
					// Dialog 3 is the progress dialog; onPrepareDialog starts loading the info for
					// pendingTrackInfoItem.
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					// Create a pending intent that plays the track once it's downloaded
					int reqCode = IdGenerator.nextId();
					PendingIntent pending = buildPlayIntent(this, playlist, id, item.title, reqCode);
					if (pending != null) {
						// Without a bound cache service, the download is requested through an
						// intent with the same URI, autoplay flag and play intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true, pending);
						} else {
							Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", item.uri);
							intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);
							intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", pending);
							startService(intent);
						}
						triggerAnalytics = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
						.show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(item.uri, false);
					} else {
						Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", item.uri);
						intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
		case 15: {
			playTrack(id);
			triggerAnalytics = true;
			break;
		}
		case 16:
			// Pause and stop act only when the chosen row is the current track of the service's
			// matching playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setUseCache(true);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setUseCache(true);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				// Check if playing, so we can reset to position 0
				boolean resetAudio = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				// For the current track, the player seeks to 0 and the saved position is cleared.
				// For any other track only the saved position is cleared, and that needs the cache
				// service.
				if (resetAudio) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}
				} else if (audioCacheService != null) {
					// Just reset the saved position for this file
					audioCacheService.setProgress(playlist.getUri(id), 0);
					resetAudio = true;
				}
				if (resetAudio) {
					// Let the adapter know that a change has occurred
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item.uri);
					} else {
						Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Only play, stream and download-and-play count as play events.
		if (triggerAnalytics) {
			// Track the event
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast2105");
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Initialize vital components
		setToolbarTitle(R.string.Podcast2105_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AnalyticsIds.getDefaultId(this);
		}
		// Restore transient screen state
		boolean needTrackInfoTask = false;
		if (savedInstanceState != null) {
			// Check if we need to retrieve the info for a track
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The "LastBad7Html" key must stay spelled the same as in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needTrackInfoTask = true;
			}
			// Restore track info strings
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore UI-related variables
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asked for no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// When the manager is already loading, nothing is built below; its broadcast delivers the
		// playlist later.
		autoPlayPending = false;
		if (!Podcast2105_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2105_track_types,
					R.array.Podcast2105_track_files);
			if (playlistExpandable) {
				// Be sure the refresh action will be created
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// A pending or showing track info dialog passes a maximum age of 0 instead of one
				// day.
				if (showingTrackInfo || needTrackInfoTask) {
					maxAge = 0;
				}
				refreshPlaylist(maxAge);
			} else {
				// expandPlaylist uses the same id. Both builds use manual advance and repeat off.
				String playlistDescriptionId = "Podcast2105/podcast_playlist_195673_57219_2105";
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = playlistDescriptionId;
				builder = builder.fromResources(this, R.array.Podcast2105_track_files,
						R.array.Podcast2105_track_titles,
						R.array.Podcast2105_track_descriptions,
						R.array.Podcast2105_track_types);
				builder.advanceMode = Playlist.AdvanceMode.MANUAL;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast2105_Episode";
				playlist = builder.build();
				// Update the adapter
				refreshAdapter();
			}
		} else {
			// Only reset the flag if there's no bundle, because the activity could have been restarted while the playlist was expanding
			// or saving
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2105_track_types,
						R.array.Podcast2105_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion could be in progress, so set the refresh progress to pending
			if (Podcast2105_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Set the volume to be handled with the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load and show general ads
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
		// Remember the current rotation
		WindowManager wMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wMgr.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Managed dialogs are cached per id. removeDialog(3) discards this one, so the next
		// showDialog(3) builds a fresh dialog and onPrepareDialog starts a new load.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling stops the background load, forgets the pending item and discards
					// the dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		case 2: {
			// Keep the inflated view, so the text can be updated when the dialog is prepared
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Both ways of closing clear showingTrackInfo, so a recreated activity
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the template
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Customize the menu items that depend on configuration
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share action item declared in XML
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// The item is kept so the spinner calls can reach it. A progress request made before
			// the menu existed is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			// Without a refresh action, the field is nulled so startRefreshProgress only records
			// the request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean upgrade = true;
		return super.onCreateOptionsMenu(inflater, menu, upgrade);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load and show general ads
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	@Override
	protected void onDestroy() {
		// Cancel the task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			boolean found = false;
			if (playlist != null && audioService != null) {
				// Only show the current track if the playlist and service match
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (match && index != -1) {
					found = true;
					Intent intent = new Intent(this, Podcast2105_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);

					// Make sure the playlist is in memory
					Podcast2105_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
				}
			}
			if (!found) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.preferences: {
			// Show the options activity
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		}
		case R.id.stop:
			// Stop playback
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Preferences are saved before expanding, so listIndex and the current track are on disk
		// when the playlist is replaced.
		case R.id.refresh:
			// Refresh the playlist
			savePreferences();
			expandPlaylist();
			// Record the event
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast2105");
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeat, null);
			} else {
				done = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeat, null);
			} else {
				done = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeat, null);
			} else {
				done = false;
			}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
			// Shuffle items are not handled here and go on to the parent.
			done = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SHUFFLE;
			done = false;
			break;
		}
		case R.id.share:
			// Share the now playing song or track that's selected
			String nowPlaying = "";
			if (audioService != null && audioService.isActive()) {
				// Show the name of the current track
				String currentTitle = audioService.getNowPlayingText();
				// The "no track" placeholder title counts as empty.
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, currentTitle);
				}
				// Get the current item to append the URI
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else {
				// Check the current selection in the playlist
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With no service track, the selected playlist item is shared. An empty result
					// falls back to the theme name.
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
			}
			String text = "";
			// Use the theme name if the "now playing" text is empty
			if (nowPlaying.length() == 0) {
				String type = AnalyticsIds.getName(this, themeColor);
				text = getString(R.string.listening_to, type);
			} else {
				text = nowPlaying;
			}
			// Build the intent to respond to the share menu item
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			break;
		default:
			// The subclass didn't handle the item, so let the parent try...
			done = false;
			break;
		}
		if (!done) {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

	@Override
	protected void onPause() {
		// configChanging is set in onRetainCustomNonConfigurationInstance during recreation and
		// cleared here, so it stays true only until the next pause.
		super.onPause();
		// Save any unsaved preferences
		savePreferences();
		// Clear the flag
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		// Dialog 3 starts the metadata load for pendingTrackInfoItem. Dialog 2 fills the info view
		// from the trackInfo fields, which also survive recreation through the saved state.
		if (id != 2) {
			if (id == 3) {
				// Retrieve the descriptive components that are attached to individual tracks
				AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					boolean isStream = item.type.isLiveStream();
					if (isStream) {
						// A stream URI equal to lastBadHtml is not fetched again; the dialog shows
						// it with empty stream info.
						if (isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							final AudioItem streamItem = item;
							// Read the stream metadata in the background
							MetadataTask task = new MetadataTask(new Podcast2105SelectionListener(this, streamItem));
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
							return;
						}
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					pendingTrackInfoItem = item;
					final AudioItem assetItem = item;
					// Read the track metadata in the background
					Podcast2105TrackInfoListener listener = new Podcast2105TrackInfoListener(this, assetItem);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String trackUri = item.uri;
							String folder = playlist.folder;
							// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". A
							// null or empty folder opens the uri alone.
							String path = (folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri);
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast2105ShowTrackInfoTask(this, assetItem));
							}
							return;
						}
					}
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
					return;
				}
				// With no pending item, the progress dialog is removed and a toast says so.
				if (handler != null) {
					handler.post(new Podcast2105ErrorToast(this));
				}
			}
		} else {
			// Each section below uses GONE to hide its heading, rule and text when its value is
			// null or empty, so no blank space is left.
			if (showingTrackInfo && trackInfoView != null) {
				text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					String title = trackInfoTitle;
					if (title != null && title.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					text.setText(title);
				}
				// Update the artist line. If it's empty, remove the heading and the horizontal line as well so it's obvious that
				// there is no artist info for this selection
				boolean artistEmpty = (trackInfoArtist == null || trackInfoArtist.length() == 0);
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (!artistEmpty) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// Update the album line. If it's empty, remove the heading and the horizontal line as well so it's obvious that
				// there is no album info for this selection
				boolean albumEmpty = (trackInfoAlbum == null || trackInfoAlbum.length() == 0);
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (!albumEmpty) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// Update the year line. If it's empty, remove the heading and the horizontal line as well so it's obvious that
				// there is no year info for this selection
				boolean yearEmpty = (trackInfoYear == null || trackInfoYear.length() == 0);
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (!yearEmpty) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// Update the shoutcast line. If it's empty, remove the heading and the horizontal line as well so it's obvious
				// that there is no shoutcast info for this selection
				boolean shoutcastEmpty = (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0);
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (!shoutcastEmpty) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// Update the description line. If it's empty, remove the heading and the horizontal line as well so it's obvious
				// that there is no description for this selection
				boolean descriptionEmpty = (trackInfoDescription == null || trackInfoDescription.length() == 0);
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (!descriptionEmpty) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY is 0 for a newly shown item and the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				// Enable the menu option only if the playlist and service are the same, and a current track exists
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (match && index != -1) {
					enable = true;
				}
			}
			gotoItem.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the operations passed from ensureStoragePermissionThenSet. The pending
		// pair is cleared afterwards whatever the outcome, including codes handled by the parent.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Done with the pending operation
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded: an expanded one is expanded again, and a saved
		// one is reloaded with a one-day maximum age. Other statuses leave the list as it is.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast2105_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				refreshPlaylist(maxAge);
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
		// Indicate that the activity is being automatically recreated
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If the track info task is in progress, keep the track info around
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// If the track info dialog is showing, keep track of it
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is saved only while the info dialog shows; onCreate reads 0
			// otherwise.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Retain track info strings
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Retain UI-related variables
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Load the current play mode as the playback source
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the media player 
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Start and bind to the cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent cacheIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// When still bound, the cache files are selected again, as on first connection.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeAndLoad("Podcast2105_cache.dat");
		}
		// Register a listener to respond to app-specific intents related to cache operations
		if (audioCacheReceiver == null) {
			// Each receiver is registered only while its field is null, and onStop unregisters and
			// nulls it, so a start never registers it twice. Local broadcasts stay within the app.
			IntentFilter iFilter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, iFilter);
			}
		}
		// Register a listener to respond to app-specific intents related to audio playback
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
			iFilter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		// Register a listener to respond to app-specific intents related to setting ringtones
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.SoldeDex.andapps16.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// If the playlist isn't being saved or expanded...
			if (!Podcast2105_PlaylistManager.isSavingOrExpanding(this)) {
				// Save the playlist
				savePlaylist();
			}
		}
		// The sync task checks cancellation before each item, so cancelling it here ends its loop
		// early.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the media player service
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// Order matters here: the adapter drops its cache control, the cache is saved while
		// audioCacheService still refers to the bound service, and only then is the service
		// unbound and the reference nulled.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		// Save the cache of the cache service
		AudioCacheService.saveCache(this, audioCacheService);
		// Unbind from the audio cache service
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		// Unregister intent receivers
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// setStatusText looks up trackTitleView again. With seekBar null, position broadcasts call
		// updatePlayerControls instead.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor) {
		// Do not reset the color if no palette was possible
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int track) {
		// Negative indexes are ignored. The playlist is published to the manager before the
		// episode screen starts, and the start waits behind the interstitial through
		// AdLaunchAction.
		if (track >= 0) {
			// Open the episode detail for the selected track
			Intent intent = new Intent(this, Podcast2105_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", track);
			// Make sure the playlist is in memory
			Podcast2105_PlaylistManager.setCurrentPlaylist(playlist);
			AdLaunchAction action = new AdLaunchAction(this, intent);
			AdLoader.launchAfterAd(this, action);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Add context menu items
		if (playlist != null && playlist.isValidIndex(position)) {
			// Every item uses the row position as its id and an action code as its group, read
			// back in onContextItemSelected. All use order 0, so they appear in the order added,
			// with share always last. With no cache service, only the header and share are added.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Downloadable items that are not in the cache get the download and stream options
				if (item != null && item.isRemote() && !item.isDownloadDisabled() && !audioCacheService.isCached(item.uri)) {
					if (downloadOptionsEnabled) {
						// Check if we are allowed to trigger a new download
						boolean queueDownload = false;
						String nextUri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheStatus state = audioCacheService.getState(nextUri);
							// Download is offered only when the file is not queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// file streams.
							queueDownload = (state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING
									&& state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING);
						}
						if (queueDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Offer to cancel a download in progress
					String nextUri = item.uri;
					boolean cancelDownload = false;
					if (audioCacheService != null) {
						cancelDownload = audioCacheService.getState(nextUri) == CacheItem.CacheStatus.DOWNLOADING;
					}
					if (cancelDownload) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Let the user stream IF there's no streaming or download in progress
					boolean stream = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus state = audioCacheService.getState(item.uri);
						// Streaming follows the same rule, except that a queued file can be
						// streamed while a streaming one cannot.
						stream = (state != CacheItem.CacheStatus.STREAMING && state != CacheItem.CacheStatus.DOWNLOADING
								&& state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING);
					}
					if (stream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// If the selected item is the current one in the service, add pause, stop and rewind options
					boolean isTrack = false;
					if (audioService != null) {
						isTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isPlayingTrack = (isTrack && playlist.isCurrentIndex(position));
					if (isPlayingTrack && audioService.isPlaying()) {
						// Add a "Pause" option
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop and rewind need the row to be the service's current track, playing or
					// paused; rewind also needs a position above 0. Other rows get rewind when the
					// cache holds saved progress.
					if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
						// Add a "Stop" option
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							// Add a "Rewind" option
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						// Add a "Rewind" option
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// If the selected item is the current one in the service, offer the matching controls,
					// otherwise a "Play" option
					boolean isTrack = false;
					if (audioService != null) {
						isTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isPlayingTrack = (isTrack && playlist.isCurrentIndex(position));
					// In this branch the state comes from the playlist, not the service. Play is
					// offered unless the row is current and Playing, pause while Playing or
					// Preparing, and stop unless Stopped.
					AudioService.PlaybackState state = playlist.state;
					if (!isPlayingTrack || state != AudioService.PlaybackState.Playing) {
						// Add a "Play Track" option
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlayingTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							// Add a "Pause" option
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							// Add a "Stop" option
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							// Add a "Rewind" option
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						// Add a "Rewind" option
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// A file found in the cache can be deleted.
					if (item != null) {
						// Check the cache for a file associated with the item
						boolean isCached = audioCacheService.isCached(item.uri);
						if (isCached) {
							// Offer to delete the file
							menu.add(19, position, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}
			if (contextShareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Tells the app not to use a custom window color
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Tells the app that this is not a detail view
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Tells the app that there's a toolbar
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast2105_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * @return An array of the class names of the parents of this activity
	 */
	@Override
	public String[] getParentClassNamesArray() {
		int arrayRes = R.array.activity_000_classes;
		return getResources().getStringArray(arrayRes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when adHelper allows the "material" type.
		String testTypeName = "material";
		boolean typeAllowed = adHelper.hasTheme(this, testTypeName);
		return typeAllowed;
	}

	@Override
	protected void setContentView() {
		// Apply an XML layout
		setContentView(R.layout.audio_main);
	}

	/**
	 * Synchronizes the cache states of the playlist items with the cache files and the audio service
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on a background thread and returns whether any cache entry changed. Cancellation is
		 * checked before each item.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// The fields are read once, as the main thread may null or replace them meanwhile.
			final AudioService audioService = Podcast2105.this.audioService;
			final AudioCacheService audioCacheService = Podcast2105.this.audioCacheService;
			final Playlist playlist = Podcast2105.this.playlist;
			boolean modified = false;
			if (playlist != null && audioCacheService != null) {
				boolean hasStorage = StorageChecker.isExternalStorageReadable();
				boolean autoDownload = StorageChecker.isNetworkAvailable();
				if (audioService != null) {
					boolean currentMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = (currentMatches ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);
							if (audioCacheService.hasEntry(from)) {
								CacheItem cache = audioCacheService.getItem(from);
								// A kept entry loses its keep flag when storage is off, its path
								// is empty, or its file is gone.
								if (cache.keep) {
									// Make sure the file can still be found in the cache
									boolean validLocation = false;
									if (hasStorage && audioCacheService != null) {
										String filePath = cache.filename;
										if (filePath != null && filePath.length() > 0) {
											File file = new File(audioCacheService.getCachePath(filePath));
											if (file.exists()) {
												validLocation = true;
											}
										}
									}
									if (!validLocation) {
										audioCacheService.setKeep(from, false);
										modified = true;
									}
								} else {
									// Only change the status for downloaded files, since
									// other ones may be in progress of downloading
									if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean validLocation = false;
										if (hasStorage && audioCacheService != null) {
											String filePath = cache.filename;
											if (filePath != null && filePath.length() > 0) {
												File file = new File(audioCacheService.getCachePath(filePath));
												if (file.exists()) {
													validLocation = true;
												}
											}
										}
										// A downloaded entry whose file exists becomes kept;
										// without the file, the entry returns to NONE.
										if (validLocation) {
											audioCacheService.setKeep(from, true);
										} else {
											audioCacheService.setState(from, CacheItem.CacheStatus.NONE);
										}
										modified = true;
									}
								}
								CacheItem.CacheStatus status = cache.status;
								// Queued entries are downloaded here only when auto-download is on
								// and the item is a downloadable non-stream.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// If not the current one, set stopped
									if (!currentMatches || !isCurrent) {
										audioCacheService.setState(from, CacheItem.CacheStatus.STOPPED);
										modified = true;
									}
								}
							}
							// The service's current item then takes the service's state: STREAMING
							// or PLAYING while playing, PAUSED while paused. A stopped service
							// leaves the entry as set above.
							if (currentMatches && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(from, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setState(from, CacheItem.CacheStatus.PLAYING);
									}
									modified = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(from, CacheItem.CacheStatus.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file locations are checked.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							if (audioCacheService.hasEntry(from)) {
								CacheItem cache = audioCacheService.getItem(from);
								if (cache.keep) {
									// Make sure the file can still be found in the cache
									boolean validLocation = false;
									if (hasStorage && audioCacheService != null) {
										String filePath = cache.filename;
										if (filePath != null && filePath.length() > 0) {
											File file = new File(audioCacheService.getCachePath(filePath));
											if (file.exists()) {
												validLocation = true;
											}
										}
									}
									if (!validLocation) {
										audioCacheService.setKeep(from, false);
										modified = true;
									}
								} else {
									// Only change the status for downloaded files, since
									// other ones may be in progress of downloading
									if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean validLocation = false;
										if (hasStorage && audioCacheService != null) {
											String filePath = cache.filename;
											if (filePath != null && filePath.length() > 0) {
												File file = new File(audioCacheService.getCachePath(filePath));
												if (file.exists()) {
													validLocation = true;
												}
											}
										}
										if (validLocation) {
											audioCacheService.setKeep(from, true);
										} else {
											audioCacheService.setState(from, CacheItem.CacheStatus.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			Boolean ret = new Boolean(modified);
			return ret;
		}

		/**
		 * Once execution is complete update the UI to reflect the data changes made during execution
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// The list is redrawn only when something changed and the task wasn't cancelled.
			if (!isCancelled() && modified && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePreferences() {
		// Remember the first completely visible item of the list
		if (layoutManager != null) {
			// NO_POSITION (-1), as when no row is fully visible, is stored as 0. playerState and
			// currentTrack hold the state name and the index, which is -1 when nothing is
			// selected.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					// Save the current vertical scroll location
					String key = "listIndex";
					prefsEditor.putInt(key, firstItem);
					// Save the current state of the playlist
					if (playlist != null) {
						String name = "playerState";
						String value = playlist.state.name();
						prefsEditor.putString(name, value);
						name = "currentTrack";
						int val = playlist.getCurrentIndex();
						prefsEditor.putInt(name, val);
					}
					// Write the values to persistent storage
					prefsEditor.commit();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// match is decided against the old playlist, before it is replaced. The service takes
			// the loaded list back only if it had none or held a matching one.
			boolean match = false;
			if ("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
						playlist))) {
					match = true;
				}
				// The current repeat and shuffle modes carry over to the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Use the playlist that was loaded
				Playlist temp = Podcast2105_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Refresh the UI to reflect the new state of the Playlist
					refreshAdapter();
					// Save the playlist to disk, since the prefs and current track may have changed
					savePlaylist();
					// If the audio service's playlist is the same, restore the playlist to the audio service
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					updateRefreshAction();
					updatePlayerControls();
					isAutoPlayEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is built by expanding instead.
				expandPlaylist();
			} else if ("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
						playlist))) {
					match = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Use the playlist that was expanded
				Playlist temp = Podcast2105_PlaylistManager.getCurrentPlaylist();
				// Unlike the load case, no save is requested here, because expandPlaylist asks the
				// manager to save after expanding.
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Refresh the UI to reflect the new state of the Playlist
					refreshAdapter();
					// If the audio service's playlist is the same, restore the playlist to the audio service
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayEnabled();
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when no playlist came back.
				stopRefreshProgress();
			} else if ("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.SoldeDex.andapps16.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus constant. Only an expansion error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshProgress();
						break;
					}
					case ERROR_LOADING:
					case ERROR_SAVING: {
						break;
					}
					default: {
						// Do nothing
						break;
					}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.SoldeDex.andapps16.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Get the event name to be logged by Analytics
	 * 
	 * @return The event name for this activity type
	 */
	private static String getAnalyticsEventName() {
		// Always returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
			String action = intent.getAction();
			if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String nextUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if (nextUri != null && nextUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(nextUri);
				}
			} else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action)) {
				String nextUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if (nextUri != null && nextUri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(nextUri);
					// The toast shows only for files belonging to this playlist.
					if (index != -1) {
						// Notify the user about the deleted file
						int resId = R.string.downloaded_file_deleted;
						Toast.makeText(Podcast2105.this, resId, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files used by this screen trigger a resync.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast2105_cache.dat")) {
						// Sync the playlist with the loaded cache file
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast2105.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service holds some other playlist.
			if (!isCurrentPlaylistPlaying()) {
			} else if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
				int playerType = intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
				// Trigger an adapter update to refresh the playing/paused/finished icon
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action)) {
				// With seekBar null, as after onStop, updatePlayerControls is called instead.
				if (seekBar != null) {
					// Update the progress
					int position = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// Update the current time text
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String text = formatTime(position);
						currentTimeView.setText(text);
					}
				} else {
					updatePlayerControls();
				}
			} else if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
			} else if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action)) {
				// Show the error message
				String error = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Show a status text in the track title view
	 * 
	 * @param statusText
	 *            The text to show
	 */
	private void setStatusText(String statusText) {
		// Update the status UI if possible
		this.statusText = statusText;
		// statusText is stored first, so onSaveInstanceState keeps it even when the view can't be
		// found yet.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	private static boolean updatePlayerControls() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	private static boolean isAutoPlayEnabled() {
		return true;
	}

	private static boolean updateRefreshAction() {
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Sets the playlist on the adapter, restores the list position and auto-plays a track if requested
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
		} else {
			// The adapter is created once. Later calls swap in the playlist and, when bound, the
			// cache service.
			if (recyclerView.getAdapter() == null) {
				int layout = R.layout.podcast_list_row_podcast2105;
				recyclerView.setAdapter(new PlaylistAdapter(this, // context for drawing resources
						this, // listener for item selection
						this, // listener for context menu creation
						playlist, // play list items to display
						audioCacheService, // the cache service used to determine what items are downloaded & available
						layout)); // the list item layout
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Restores the first fully visible row saved by savePreferences, 0 by default.
				int num = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(num);
				}
			}
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					// Auto-play the selected track if the service is stopped, or paused on another playlist
					boolean isTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay starts only when the service is stopped, or paused on a different
					// playlist, so it never takes over a track that is playing. The requested
					// track is cleared even when it didn't play.
					if (audioService.isStopped() || (audioService.isPaused() && !isTrack)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (!autoPlayPending) {
						return;
					}
					// Perform the same actions as above but auto-play track 0
					boolean isTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isTrack)) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Start playing the given track of the playlist
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set before asking the service, so the adapter and the service agree on
			// the current track. Nothing is sent when the adapter has no item at that index or the
			// service is unbound.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// Resume from the saved position
				int position = audioCacheService.getProgress(item.uri);
				// A saved position of 0 or more is passed as SEEK_TO, so playback resumes where it
				// stopped.
				if (position >= 0) {
					intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			trackTitleView = null;
			// If the service isn't bound yet, binding uses the same play intent.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hand the given playlist to the audio service, keeping the service's current track and playback state
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Hands the new list to the service while keeping the track the service is on. When the
		// service holds some other playlist, that track is found in the new list in three steps:
		// the old index if it still names the service's item, then the item itself, then its URI.
		// The playback state is copied from the service in every case where the service already
		// had a list.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				// If the service already holds this activity's own playlist object, the index
				// lookup is skipped and only the state is copied.
				if (!oldList.equals(playlist)) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}
					// Reached only when the service's list differs from the activity's. A list
					// that doesn't match the new one ends the method before anything is handed to
					// the service.
					int oldIndex = oldList.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areEqual(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Find the current track using the service as the reference
							oldIndex = newList.indexOf(item);
							if (oldIndex == -1) {
								oldIndex = newList.indexOfUri(item.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					if (newList.isValidIndex(oldIndex)) {
						newList.setCurrentIndex(oldIndex);
					}
				}
				newList.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}

	/**
	 * Ask the user to allow this app to modify the system settings
	 */
	private void requestWriteSettingsPermission(int operation, int trackIndex) {
		// Keep track of the operation conducted and its associated parameters in case the user needs to be asked for permission
		pendingRequestCode = operation;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this package; the result arrives in
							// onActivityResult under code 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.SoldeDex.andapps16");
							intent.setData(uri);
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Set the repeat mode for a playlist and its related service
	 * 
	 * @param repeat
	 *            The repeat mode to set
	 * @param toastText
	 *            The text to show on a toast, or a null string if no text should be displayed
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
		// Modify the mode values for the playlist and audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		// Persist the new values as app preferences
		SharedPreferences settings = getSharedPreferences("com.SoldeDex.andapps16.SoundBoardActivity", MODE_PRIVATE);
		// The mode is stored as its enum name under REPEAT_MODE in this named preferences file. A
		// reader must use the same file name and key.
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				String name = "REPEAT_MODE";
				String val = repeat.name();
				prefsEditor.putString(name, val);
				// Write the values to persistent storage
				prefsEditor.commit();
			}
		}
		// Show the toast
		if (toastText != null && toastText.length() > 0) {
			// One toast is reused, so quick changes replace its text instead of queuing more
			// toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(toastText);
				statusToast.show();
			}
		}
	}

	/** 
	 * Display a dialog asking that the required permission be granted
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the button constant.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True for a non-null URI other than lastBadHtml; a null URI is never new.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean isNew = (uri != null && !uri.equals(lastBadHtml));
		return isNew;
	}

	/**
	 * Fill the track info fields for the selected item and show the track info dialog
	 * 
	 * @param streamItem
	 *            The item to show track info for
	 * @param streamInfo
	 *            The stream info of the item, if any
	 */
	void showTrackInfo(final AudioItem streamItem, final StreamInfo streamInfo) {
		// The task and pending item are cleared at once, before the posted UI work runs.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// Dismiss the progress dialog, then show the track info dialog
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Example: item "Radio" with now-playing "Song" gives "Radio", two line
					// breaks, then "Song". The shoutcast text has five lines: status, current and
					// total listeners, peak, maximum and bitrate. Null or the shared empty info
					// shows the item title alone.
					String title = streamItem.title;
					String shoutcast = "";
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						title = streamItem.title;
						shoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						String nowPlaying = streamInfo.getSongTitle();
						boolean validNowPlaying = (nowPlaying.length() > 0);
						if (validNowPlaying) {
							title = streamItem.title + newLine + newLine + streamInfo.getSongTitle();
						} else {
							title = streamItem.title;
						}
						boolean online = (streamInfo.status != 0);
						int statusRes = (online ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = getString(statusRes) + newLine +
							getString(R.string.metadata_current_listeners,
									streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are reset to empty and the scroll to 0 for each newly
					// shown item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = streamItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					boolean isNewBadHtml = isNewBadHtml(streamItem.uri);
				}
			});
		}
	}

	/**
	 * Begin the process of expanding the playlist
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.SoldeDex.andapps16.Podcast2105.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast2105_PlaylistManager.class);
		// The manager gets a playlist built without tracks, with the same id and modes as in
		// onCreate. The resource arrays tell it which tracks to add, and it saves to
		// Podcast2105_playlist.json afterwards.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		String id = "Podcast2105/podcast_playlist_195673_57219_2105";
		builder.playlistId = id;
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.SoldeDex.andapps16.Podcast2105_Episode";
		Podcast2105_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast2105_track_files);
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast2105_track_titles);
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast2105_track_descriptions);
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast2105_track_types);
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
				"Podcast2105_playlist.json");
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The refresh spinner runs until the PLAYLIST_EXPANDED broadcast or an expansion ERROR.
		startRefreshProgress();
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode activeShuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (activeShuffle == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			activeShuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return activeShuffle;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.SoldeDex.andapps16.Podcast2105.PlaylistManager.action.SAVE", null, this,
				Podcast2105_PlaylistManager.class);
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
				"Podcast2105_playlist.json");
		// The playlist is published before the service starts, since the SAVE intent carries only
		// the file name.
		Podcast2105_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshProgress() {
		boolean handled = false;
		if (refreshMenuItem != null) {
			handled = true;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		// If the refresh item doesn't exist yet, the request is remembered and onCreateOptionsMenu
		// starts it.
		startProgressWhenReady = !handled;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaylist(long age) {
		Intent intent = new Intent(
				"com.SoldeDex.andapps16.Podcast2105.PlaylistManager.action.LOAD", null,
				this, Podcast2105_PlaylistManager.class);
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.FILENAME",
				"Podcast2105_playlist.json");
		// age is in milliseconds: onCreate and onRestart pass one day (86,400,000), or 0.
		intent.putExtra("com.SoldeDex.andapps16.PlaylistManager.extra.MAX_AGE_MILLISECS",
				age);
		startService(intent);
	}

	private boolean canWriteSettings() {
		boolean ret = true;
		// Before API 23 there is no runtime grant for WRITE_SETTINGS, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds a matching playlist, even while paused or stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setAsRingtone(int trackIndex, int type) {
		// Ensure we have access to external storage
		boolean hasStorage = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// stream, and a phone for the ringtone type. Each failure shows a toast and nothing is
		// set.
		if (!hasStorage) {
			int resId = R.string.unable_to_set_no_external_storage;
			String typeName = getRingtoneTypeName(type);
			String toastText = getString(resId, typeName);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		} else {
			// Retrieve the track from the playlist
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} else {
					// Ensure the track is not a stream
					boolean playable = (!item.type.isLiveStream());
					if (!playable) {
						int resource = R.string.unable_to_set_live_stream;
						String typeName = getRingtoneTypeName(type);
						String toastText = getString(resource, typeName);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG)
								.show();
					} else {
						// Ringtones can't be set on devices without a phone
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone. Only the ringtone
						// type is blocked on devices without one.
						boolean hasPhone = (telephonyManager == null
								|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
							int resId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, resId, Toast.LENGTH_LONG)
									.show();
						} else {
							// Start up a service to set the selected track as the ringtone
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.SoldeDex.andapps16.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.SoldeDex.andapps16.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.SoldeDex.andapps16.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other throws.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			resId = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			resId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			resId = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		String ret = getString(resId);
		return ret;
	}

}
