/*
 * Runs an Android service that keeps the audio cache map for one named cache file at a time and
 * drives downloads, saves and loads by starting other services and reacting to their local
 * broadcasts. A download request goes to FileDownloader, and its DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR broadcasts update the item state in cacheMap, the
 * pendingDownloads set and the activeDownloads counter. A foreground notification stays up while
 * that counter is above zero. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater handle the
 * cache files, and savingFilename, loadingFilename and currentFilename decide which of their
 * results still apply. A static registry maps filenames to maps, and comparing lastChangeTime with
 * lastSaveTime decides whether a save is needed.
 */
package com.SoldeDex.andapps16;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.SoldeDex.andapps16.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    //*****************************************************************************************************************
    //* Cache map registry                                                                                            *
    //*****************************************************************************************************************

    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * Adds or replaces the map registered under a filename, or removes that entry when map is
     * null. A null or empty filename is ignored. The registry is a ConcurrentHashMap created on
     * first use, and it accepts neither null keys nor null values, so both checks have to come
     * before the put.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename!=null && filename.length()>0) {
            if (cacheMaps==null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map!=null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null when the filename is null or empty, when nothing has been registered yet, or
     * when no map is held under that name. Otherwise it returns the same instance that
     * registerCacheMap stored, so changes made through it are seen by every holder.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename!=null && filename.length()>0 && cacheMaps!=null)
            return cacheMaps.get(filename);
        return null;
    }

    //*****************************************************************************************************************
    //* StatusListener                                                                                                *
    //*****************************************************************************************************************

    private StatusListener clientListener;

    /**
     * This implementation passes the status change on to clients.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void itemStatusChanged(String filename, CacheStatus status) {
            // Any item status change marks the cache as changed. A later saveIfChanged then sees
            // lastChangeTime greater than lastSaveTime and starts a save of the current file.
            lastChangeTime = System.currentTimeMillis();
            // Send a broadcast notification to subscribers
            Intent intent = new Intent();
            intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string, so a subscriber has to turn
            // it back with CacheStatus.valueOf. The client listener gets the enum itself after the
            // broadcast has been sent.
            intent.putExtra("com.SoldeDex.andapps16.extra.STATUS", status.name());
            intent.putExtra("com.SoldeDex.andapps16.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            // If the client asked for callbacks, forward the notification to them
            if (clientListener!=null)
                clientListener.itemStatusChanged(filename, status);
        }
    };

    //*****************************************************************************************************************
    //* AudioCacheMap.DeleteListener                                                                                  *
    //*****************************************************************************************************************

    /**
     * This implementation broadcasts a deletion notification, or an error notification if the
     * file could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void fileDeleted(String fromUrl, String toPath, boolean success) {
            // On failure no DELETED broadcast goes out. Subscribers get a general ERROR broadcast
            // for the URL instead, and its message is built from a string resource with the target
            // path filled in.
            if (success)
                broadcastDeleted(fromUrl, toPath);
            else
                broadcastErrorFor(fromUrl, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    //*****************************************************************************************************************
    //* Service Intents                                                                                               *
    //*****************************************************************************************************************

    /**
     * Saves the cache if it has changed, either directly through the given service or by
     * starting the service with a save request.
     */
    static void saveCache(Context context, AudioCacheService service) {
        // With a running instance at hand, the save goes straight through saveIfChanged. Otherwise
        // a SAVE_CACHE intent with ONLY_IF_CHANGED set and no FILENAME extra is sent, and
        // onStartCommand falls back to currentFilename. On an instance whose currentFilename is
        // still empty, that leaves an empty name, which startSaver ignores.
        if (context!=null) {
            if (service!=null) {
                service.saveIfChanged();
                return;
            }
            Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.SoldeDex.andapps16.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    //*****************************************************************************************************************
    //* Service Lifecycle                                                                                             *
    //*****************************************************************************************************************

    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Receives FileDownloader broadcasts and maps each one onto the current cache map. It keeps
     * the counters and the pending set in step so that every download counted in startDownload is
     * counted down exactly once, either here or in AudioCacheUpdaterReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.AUDIO_CACHE_FILENAME");
            // Each download request carries the value currentFilename had when it was sent. A
            // match means the item belongs to the map that is open now. When there is no match,
            // the broadcast is still handled for the current map if that map already has an entry
            // for the URL.
            boolean inCurrentCache = (filename!=null && filename.equals(currentFilename));
            if ("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0 && (inCurrentCache || cacheMap.hasEntry(fromUrl))) {
                    String toPath = intent.getStringExtra("com.SoldeDex.andapps16.extra.TO_PATH");
                    // Set the status of the item to downloading
                    cacheMap.setState(fromUrl, CacheStatus.DOWNLOADING);
                    // Records the URL so that its terminal broadcast can find and count it down
                    // later, even if the open cache file changes in between. Adding a URL that is
                    // already pending changes nothing, because the set holds each URL once.
                    addPendingDownload(fromUrl);
                    // Send a broadcast notification to subscribers
                    Intent downloading = new Intent();
                    downloading.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", fromUrl);
                    downloading.putExtra("com.SoldeDex.andapps16.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (inCurrentCache || cacheMap.hasEntry(fromUrl)) {
                        String toPath = intent.getStringExtra("com.SoldeDex.andapps16.extra.TO_PATH");
                        // Mark the file as kept and downloaded
                        cacheMap.setKeep(fromUrl, true);
                        cacheMap.setState(fromUrl, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                        // The pending intent is sent only when AUTOPLAY is true and the intent is
                        // present. A canceled PendingIntent is ignored so that the bookkeeping and
                        // the DOWNLOADED broadcast below still happen.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent!=null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                        }
                        // The decision has to be made before the URL is removed from
                        // pendingDownloads, because isPendingDownload would return false
                        // afterwards and the count would never come down.
                        boolean decrement = inCurrentCache || isPendingDownload(fromUrl);
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUrl);
                            // pendingDownloads is set back to null whenever it empties. Each
                            // reader therefore checks for null, and addPendingDownload recreates
                            // the set.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Send a broadcast notification to subscribers
                        broadcastDownloaded(fromUrl, toPath);
                        if (decrement) {
                            activeDownloads-=1;
                            // The counter is clamped at zero so that extra terminal broadcasts
                            // cannot push it below zero. Example: two downloads started give 2.
                            // The first DOWNLOADED leaves 1 and nothing else happens. The second
                            // reaches 0, which saves a changed map and removes the foreground
                            // notification through stopForeground(true).
                            if (activeDownloads<=0) {
                                activeDownloads=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Record the download in the cache file it belongs to
                    if (!inCurrentCache) {
                        String toPath = intent.getStringExtra("com.SoldeDex.andapps16.extra.TO_PATH");
                        if (filename!=null && filename.length()>0 &&
                                fromUrl!=null && fromUrl.length()>0 &&
                                toPath!=null && toPath.length()>0) {
                            // Send downloaded request to the AudioCacheUpdater
                            Intent update = new Intent("com.SoldeDex.andapps16.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            update.putExtras(intent.getExtras());
                            update.putExtra("com.SoldeDex.andapps16.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.SoldeDex.andapps16.extra.KEY", fromUrl);
                            update.putExtra("com.SoldeDex.andapps16.extra.PATH", toPath);
                            // AudioCacheUpdater is started as a foreground service, so this works
                            // even when the app is not in the foreground.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            if ("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0 && (inCurrentCache || cacheMap.hasEntry(fromUrl))) {
                    long progress = intent.getLongExtra("com.SoldeDex.andapps16.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.SoldeDex.andapps16.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.SoldeDex.andapps16.extra.TO_PATH");
                    // Only the last path segment is shown in the notification. Forward slashes are
                    // tried first and backslashes only if none are found. For example,
                    // "dir/sub/track.mp3" becomes "track.mp3", a name without separators stays as
                    // it is, and a missing path shows as an empty string.
                    if (fileName==null)
                        fileName = "";
                    else {
                        int index = fileName.lastIndexOf('/');
                        if (index<0)
                            index = fileName.lastIndexOf('\\');
                        if (index>=0)
                            fileName = fileName.substring(index+1);
                    }
                    // The byte counts go to setProgress as int values, with total as the maximum
                    // and progress as the current value. Determinate mode is used because the last
                    // argument is false.
                    Notification notification = getNotificationBuilder().
                            setContentText(fileName).
                            setProgress((int)total, (int)progress, false).build();
                    // This uses the same notification id that startForeground used, so each update
                    // replaces the foreground notification in place and does not add a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                // A cancel changes the item's state and, if the download was counted, lowers the
                // count. No AudioCache broadcast of its own is sent from here.
                if (fromUrl!=null && fromUrl.length()>0 && (inCurrentCache || cacheMap.hasEntry(fromUrl))) {
                    cacheMap.setState(fromUrl, CacheStatus.CANCELLED);
                    boolean decrement = inCurrentCache || isPendingDownload(fromUrl);
                    if (decrement) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads-=1;
                        if (activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0 && (inCurrentCache || cacheMap.hasEntry(fromUrl))) {
                    // The error state is set before the ERROR broadcast is sent, so a subscriber
                    // that queries the state on receipt already sees ERROR. The count is then
                    // lowered under the same rule as a cancel.
                    cacheMap.setState(fromUrl, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                    broadcastErrorFor(fromUrl, errorMessage);
                    boolean decrement = inCurrentCache || isPendingDownload(fromUrl);
                    if (decrement) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads-=1;
                        if (activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Registers the receiver once, on first call, for the five FileDownloader actions. Later calls
     * return the same instance. onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver getFileDownloaderReceiver() {
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        return downloaderReceiver;
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles AudioCacheSaver results. Only a result for savingFilename is accepted, so results
     * for a save that was replaced by a later request are dropped. Every accepted result clears
     * savingFilename and then starts any load waiting in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps16.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    // lastSaveTime takes the time the save started, not the time it finished. A
                    // change made while the save was running therefore still counts as unsaved.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        loadFile(queuedFilename); // Calls AudioCacheLoader
                        queuedFilename = "";
                    }
                }
            }
            if ("com.SoldeDex.andapps16.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    // A cancelled or failed save leaves lastSaveTime as it is. The cache stays
                    // marked as changed, and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        loadFile(queuedFilename); // Calls AudioCacheLoader
                        queuedFilename = "";
                    }
                }
            }
            if ("com.SoldeDex.andapps16.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        loadFile(queuedFilename); // Calls AudioCacheLoader
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader results. Plain loads are matched against currentFilename or
     * loadingFilename. Merge loads, flagged by MERGE_AND_DELETE, fold another file's map into the
     * current one and then delete that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps16.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    boolean merge = intent.getBooleanExtra("com.SoldeDex.andapps16.extra.MERGE_AND_DELETE", false);
                    if (!merge) {
                        // A plain load result counts only while its file is still the one
                        // selected. openCacheFile then takes the map registered under that name
                        // and copies status into it only when it is a different object from the
                        // map now in use.
                        if (filename.equals(currentFilename)) {
                            openCacheFile(filename, true); // true = copy the current status into the loaded map
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis(); // because we updated the cache
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    } else {
                        boolean broadcast = false;
                        // Merging applies only to a file other than the current one whose map the
                        // loader registered. That map becomes the current map, takes over the
                        // listeners and the status of the old map, and is registered under
                        // currentFilename. This replaces the earlier entry there.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // Take over the just-loaded map, copying the current status into it,
                                // then delete its file.
                                map.deleteListener = deleteListener;
                                map.statusListener = itemStatusListener;
                                if (map != cacheMap && cacheMap!=null)
                                    map.copyStatusFrom(cacheMap);
                                cacheMap = map;
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is not used.
                                File file = getFileStreamPath(filename);
                                String toPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFileDelete(boolean success) {
                                            // Nothing to do once the merged file is deleted
                                        }
                                    }).execute(toPath);
                                }
                                // The notfound flag makes later mergeAndLoad calls skip this file.
                                // The direct remove is possible because getCacheMap returned a
                                // map, so the registry exists.
                                markNotFound(AudioCacheService.this, filename);
                                cacheMaps.remove(filename);
                                broadcast = true;
                            }
                        }
                        if (broadcast) {
                            lastChangeTime = System.currentTimeMillis(); // because we updated the cache
                            broadcastLoaded(filename); // Same broadcast as a normal load
                        }
                    }
                }
            }
            if ("com.SoldeDex.andapps16.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.SoldeDex.andapps16.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.SoldeDex.andapps16.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so it is never requested again. A missing
                // plain load produces an ERROR broadcast only when it is for the file being
                // loaded.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.SoldeDex.andapps16.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.SoldeDex.andapps16.extra.MERGE_AND_DELETE", false);
                // Merge errors are ignored and do not set the notfound flag, so a later
                // mergeAndLoad will try that file again.
                if (!merge && filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another cache file. A
     * URL is counted down here only if it is still pending, which means the DOWNLOADED handler did
     * not count it because the current map had no entry for it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps16.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.KEY");
                if (fromUrl!=null && fromUrl.length()>0) {
                    String toPath = intent.getStringExtra("com.SoldeDex.andapps16.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent!=null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                    }
                    // DOWNLOADED is broadcast whether or not the URL was pending. Only the counter
                    // and the pending set depend on that check.
                    if (isPendingDownload(fromUrl)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        activeDownloads-=1;
                        if (activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUrl, toPath);
                }
            }
            if ("com.SoldeDex.andapps16.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.KEY");
                if (fromUrl!=null && fromUrl.length()>0 && isPendingDownload(fromUrl)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads-=1;
                    if (activeDownloads<=0) {
                        activeDownloads=0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.SoldeDex.andapps16.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.KEY");
                if (fromUrl!=null && fromUrl.length()>0 && isPendingDownload(fromUrl)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads-=1;
                    if (activeDownloads<=0) {
                        activeDownloads=0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel. The channel id "audio_cache" created
        // here is the one getNotificationBuilder uses. It has low importance, stays hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // The user-visible name of the channel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The priority of the channel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // ZERO_LENGTH_MAP is treated like a missing map and replaced with a new one. The status
        // listener is attached in both cases so that item changes reach subscribers.
        if (cacheMap==null || cacheMap==AudioCacheMap.ZERO_LENGTH_MAP)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = itemStatusListener;
        getFileDownloaderReceiver();
        // Register the AudioCacheSaver receiver
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SoldeDex.andapps16.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The filename fields start out empty, which means no save or load is in flight. The
            // receivers compare incoming filenames against them.
            savingFilename = "";
        }
        // Register the AudioCacheLoader receiver
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SoldeDex.andapps16.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        // Register the AudioCacheUpdater receiver
        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SoldeDex.andapps16.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Receivers are unregistered first, so no broadcast can reach state that is being torn down. A
     * changed map is then handed to the saver, which stays registered under its filename. Finally
     * the listeners are detached and cacheMap is released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance. Returning true from
        // onUnbind asks the system to call onRebind when clients bind again later.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
        // service. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME extra
        // is given. START_NOT_STICKY means the system does not recreate the service after killing
        // it.
        String action = intent.getAction();
        if (action.equals("com.SoldeDex.andapps16.AudioCache.action.START")) {
        } else if (action.equals("com.SoldeDex.andapps16.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
            if (filename==null || filename.length()==0) {
                if (currentFilename!=null && currentFilename.length()>0)
                    filename = currentFilename;
            }
            boolean save = true;
            boolean onlyIfChanged = intent.getBooleanExtra("com.SoldeDex.andapps16.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                // With ONLY_IF_CHANGED, the save happens only when a change is newer than the last
                // completed save. Without it, the file is saved unconditionally.
                save = hasChangedSinceSave();
            }
            if (save)
                saveFile(filename);
        } else if (action.equals("com.SoldeDex.andapps16.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
            if (filename==null || filename.length()==0) {
                if (currentFilename!=null && currentFilename.length()>0)
                    filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.SoldeDex.andapps16.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.SoldeDex.andapps16.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT");
            startDownload(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.SoldeDex.andapps16.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
            deleteCachedFile(fromUrl);
        }
        return START_NOT_STICKY;
    }

    //*****************************************************************************************************************
    //* AudioCacheMap                                                                                                 *
    //*****************************************************************************************************************

    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private String currentFilename = ""; // The name of the cache file we're working on
    private String savingFilename; // The name of the cache file being saved
    private String loadingFilename; // The name of the cache file being loaded (empty if none)
    private String queuedFilename = ""; // The name of the cache file we should load when the current save is finished

    /**
     * lastChangeTime is set from System.currentTimeMillis() on every item status change and every
     * accepted load. lastSaveTime holds the start time of the last save that AudioCacheSaver
     * reported as SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime; // When the save in progress started

    /**
     * Sets the preference notfound_<filename> to true in the private "AudioCacheService"
     * preferences that mergeAndLoad reads. apply() writes in the background, and null or empty
     * names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With no map, a zero-length item is returned rather than null, so callers can use the result
     * without a null check.
     */
    public final CacheItem getItem(String fromUrl) {
        if (cacheMap!=null)
            return cacheMap.getItem(fromUrl);
        else
            return CacheItem.zeroLengthItem();
    }

    /**
     * The current map is always the one saved, whatever filename is given. selectCacheFile
     * registers that map under currentFilename first, so the name and the map match.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // A second request for the file already being saved is dropped. A request for a different
        // file replaces savingFilename, so the result of the earlier save will then be ignored.
        // The map is registered under the filename before AudioCacheSaver starts, because the
        // saver is given only the filename.
        if (filename!=null && filename.length()>0 && map!=null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.SoldeDex.andapps16.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Selecting the file that is already current does nothing. With no current file, the new one
     * opens with status copied over. Otherwise the current map is registered and saved first, and
     * the new file opens without copying. filename must not be null.
     */
    public final void selectCacheFile(String filename) {
        if (filename.length()>0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    openCacheFile(filename, true);
                    return;
                }
                registerCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            openCacheFile(filename, false);
        }
    }

    public final void mergeAndLoad(String filename) {
        if (filename.length()>0) {
            // First check whether the file is known not to exist. If so, skip it
            boolean skip = false;
            // The preference store and key are the same ones markNotFound writes, so a file
            // flagged there is never requested again.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                skip = prefs.getBoolean("notfound_" + filename, false);
            }
            // The file must not have already been merged, and it must not be the current file
            if (!skip && !filename.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.SoldeDex.andapps16.extra.FILENAME", filename);
                intent.putExtra("com.SoldeDex.andapps16.extra.MERGE_AND_DELETE", true);
                // No loadingFilename is set here, so a merge neither blocks nor is blocked by a
                // plain load. Its result is recognised by the MERGE_AND_DELETE extra instead.
                startService(intent);
            }
        }
    }

    final void loadFile(String filename) {
        if (filename!=null && filename.length()>0) {
            // A repeat request for the file already being loaded is ignored. A different file
            // replaces loadingFilename, so results for the earlier file then fail the receiver's
            // match.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.SoldeDex.andapps16.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * If no map is registered under the name, an empty map is created, registered and made
     * current, and the load is started. Example: selecting "b" with nothing registered creates map
     * M under "b". LOADED "b" then calls this with copyStatus true, finds M, and since M is
     * already cacheMap no copy is made.
     */
    private void openCacheFile(String filename, boolean copyStatus) {
        AudioCacheMap map = getCacheMap(filename);
        if (map==null) {
            // Data file is not open, open it
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename); // Calls AudioCacheLoader
        } else {
            // Map already held in memory
            map.deleteListener = deleteListener;
            map.statusListener = itemStatusListener;
            if (copyStatus && map!=cacheMap && cacheMap!=null)
                map.copyStatusFrom(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }

    private boolean hasChangedSinceSave() {
        // Both times come from System.currentTimeMillis(). With a change at 1000 and a save
        // started at 1500 this is false; a change at 1600 makes it true again. lastSaveTime is
        // set to the save's start time only when the saver reports SAVED.
        return (lastChangeTime>lastSaveTime);
    }

    /**
     * This uses currentFilename. While that is empty, startSaver ignores the request even when
     * there are changes.
     */
    private void saveIfChanged() {
        if (!hasChangedSinceSave())
            return;
        startSaver(currentFilename, cacheMap);
    }

    //*****************************************************************************************************************
    //* AudioCacheService                                                                                             *
    //*****************************************************************************************************************

    private Set<String> pendingDownloads; // Downloads in progress or queued at this moment
    /**
     * activeDownloads counts the requests made by startDownload that have not yet had a terminal
     * broadcast. pendingDownloads holds their URLs and is null whenever it is empty. The
     * foreground notification stays up until the count drops back to zero.
     */
    private int activeDownloads;          // Number of downloads in progress

    /**
     * Returns the progress of loaded items.
     * @param fromUrl the "filename" or unique ID of the item
     * @return the progress, or -1 if there is no cache map
     */
    @Override
    public final int getProgress(String fromUrl) {
        if (cacheMap!=null)
            return cacheMap.getProgress(fromUrl);
        return -1;
    }

    /**
     * Sets the progress and state of a stream request.
     * @param fromUrl the "filename" or unique ID of the item
     * @param progress the progress
     * @param state the state of the item
     */
    public final void setProgressState(String fromUrl, int progress, CacheStatus state) {
        if (cacheMap!=null) {
            cacheMap.setProgressState(fromUrl, progress, state);
        }
    }

    /**
     * Sets the saved play position of an item.
     * @param fromUrl the "filename" or unique ID of the item
     * @param progress the play position in milliseconds
     */
    public final void setProgress(String fromUrl, int progress) {
        if (cacheMap!=null) {
            cacheMap.setProgress(fromUrl, progress);
        }
    }

    /**
     * Checks whether a particular file is downloaded yet.
     * @param fromUrl the original URL of the file
     * @return true iff the map reports the file as cached
     */
    public final boolean isCached(String fromUrl) {
        if (cacheMap!=null)
            return cacheMap.isCached(fromUrl);
        return false;
    }

    /**
     * Checks whether a particular file is listed in the cache.
     * @param fromUrl the original URL of the file
     * @return true iff the file is in the map
     */
    public final boolean hasEntry(String fromUrl) {
        if (cacheMap!=null)
            return cacheMap.hasEntry(fromUrl);
        return false;
    }

    /**
     * Returns the local path to get the file from the cache
     * @param fromUrl the original URL of the file
     * @return the filesystem path to the local copy of the file
     */
    public final String getCachePath(String fromUrl) {
        if (cacheMap!=null)
            return cacheMap.getCachePath(fromUrl);
        return "";
    }

    /**
     * Returns the status of the item, or NONE if there is no cache map.
     * @param fromUrl the original URL of the item
     * @return the status of the item
     */
    @Override
    public final CacheStatus getState(String fromUrl) {
        if (cacheMap!=null)
            return cacheMap.getState(fromUrl);
        return CacheStatus.NONE;
    }

    /**
     * Sets the state of an item in the cache.
     * @param fromUrl the original URL of the item
     * @param state the new state
     */
    public final void setState(String fromUrl, CacheStatus state) {
        if (cacheMap!=null)
            cacheMap.setState(fromUrl, state);
    }

    /**
     * Marks a file as to be kept or not.
     * @param fromUrl the original URL of the item
     * @param keep the new value for "keep"
     */
    public final void setKeep(String fromUrl, boolean keep) {
        if (cacheMap!=null)
            cacheMap.setKeep(fromUrl, keep);
    }

    /**
     * Deletes a file from the local cache. After the file has been deleted, its state is changed
     * to READY for future download.
     * @param fromUrl the original URL of the item
     * @return true iff the item was cached
     */
    public final boolean deleteCachedFile(final String fromUrl) {
        // Returns false when there is no map, the URL is empty, the storage check fails, or the
        // item is not cached. An empty path returns true without changing the item. A missing file
        // is reset to READY at once, with no broadcast. An existing file returns true before the
        // asynchronous delete finishes, and the reset and the DELETED or ERROR broadcast come
        // later in the callback.
        if (cacheMap!=null) { // Can't delete without a cache map to delete FROM
            if (fromUrl != null && fromUrl.length()>0 && StorageAccessFramework.checkStorageSpace()) {
                if (cacheMap.isCached(fromUrl)) {
                    final String path = cacheMap.getCachePath(fromUrl);
                    if (path == null || path.length()==0) {
                        // No path, nothing to delete
                        return true;
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onFileDelete(boolean success) {
                                if (success) {
                                    cacheMap.setKeep(fromUrl, false);
                                    cacheMap.setState(fromUrl, CacheStatus.READY);
                                    broadcastDeleted(fromUrl, path);
                                } else {
                                    broadcastErrorFor(fromUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }
                    cacheMap.setKeep(fromUrl, false);
                    cacheMap.setState(fromUrl, CacheStatus.READY);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a request to download the indicated item to the local cache.
     * @param fromUrl the original URL of the item
     * @param autoplay iff true, start playing the downloaded file
     * @return true iff the item could be queued for download
     */
    public final boolean downloadFile(String fromUrl, boolean autoplay) {
        // No PendingIntent is passed. With autoplay true, the DOWNLOADED handler therefore finds
        // no intent to send.
        return startDownload(fromUrl, false, autoplay, null);
    }

    /**
     * Sends a request to download the indicated item to the local cache.
     * @param fromUrl the original URL of the item
     * @param overwrite iff true, the file is downloaded again even if it is already cached
     * @return true iff the item could be queued for download
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL that is already pending returns true without a second request, so the count is not
        // raised twice. A cached item whose file still exists is only set to READY and announced
        // with ALREADY_IN_CACHE. A cached item whose file is gone is downloaded again.
        if (isPendingDownload(fromUrl)) // The download is already in progress
            return true;
        if (cacheMap!=null && fromUrl !=null && fromUrl.length()>0) {
            if (!overwrite && cacheMap.isCached(fromUrl)) {
                String toPath = cacheMap.getCachePath(fromUrl);
                if (new File(toPath).exists()) {
                    // The file is already downloaded
                    cacheMap.setState(fromUrl, CacheStatus.READY);
                    // Send a broadcast notification to subscribers
                    Intent intent = new Intent();
                    intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.SoldeDex.andapps16.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (StorageAccessFramework.checkStorageSpace()) {
                cacheMap.setState(fromUrl, CacheStatus.QUEUED);
                // The cache root directory is created before the target path is generated and
                // stored on the item. The downloader then receives the path that was stored, read
                // back from the map.
                File broot = new File(cacheMap.getFileRoot());
                broot.mkdirs();
                String toPath = cacheMap.makeFilePath(fromUrl);
                cacheMap.setCachePath(fromUrl, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", fromUrl);
                intent.putExtra("com.SoldeDex.andapps16.extra.TO_PATH", cacheMap.getCachePath(fromUrl));
                intent.putExtra("com.SoldeDex.andapps16.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", autoplay);
                // Make sure to put this one in!
                // AudioCacheService uses it to determine how to process broadcasts.
                intent.putExtra("com.SoldeDex.andapps16.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.SoldeDex.andapps16.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null)
                    intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.SoldeDex.andapps16.extra.OVERWRITE", false); // Because we checked above!
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.SoldeDex.andapps16.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // activeDownloads goes up here for every download that is queued. It goes down
                // only in the DOWNLOADED, CANCELLED and ERROR handlers.
                activeDownloads+=1;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the queued or running download of the indicated item.
     * @param fromUrl the original URL of the item
     */
    public final void cancelDownload(String fromUrl) {
        // Only items in the QUEUED or DOWNLOADING state are cancelled, and every other state is
        // left alone. currentFilename goes with the request, as in startDownload.
        if (cacheMap!=null && fromUrl !=null && fromUrl.length()>0) {
            CacheStatus state = cacheMap.getState(fromUrl);
            if (state==CacheStatus.QUEUED || state==CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.SoldeDex.andapps16.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", fromUrl);
                intent.putExtra("com.SoldeDex.andapps16.extra.TIMESTAMP", System.currentTimeMillis());
                // Make sure to put this one in!
                // AudioCacheService uses it to determine how to process broadcasts.
                intent.putExtra("com.SoldeDex.andapps16.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
            // Notification of actual cancelling is sent by Broadcasts from FileDownloader
        }
    }

    /**
     * Returns false for a null URL or while no downloads are pending, when the set is null.
     */
    final boolean isPendingDownload(String fromUrl) {
        return (pendingDownloads!=null && fromUrl!=null && pendingDownloads.contains(fromUrl));
    }

    /**
     * The set is created on first use. The terminal handlers set it back to null once it empties.
     */
    private void addPendingDownload(String fromUrl) {
        if (pendingDownloads==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUrl);
    }

    //*****************************************************************************************************************
    //* Broadcasts                                                                                                    *
    //*****************************************************************************************************************

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps16.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like every broadcast sent here, this goes through LocalBroadcastManager with
     * CATEGORY_DEFAULT, so only receivers registered with that manager in this process get it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps16.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", fromUrl);
        intent.putExtra("com.SoldeDex.andapps16.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", fromUrl);
        intent.putExtra("com.SoldeDex.andapps16.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache filename goes into the FROM_URI extra, the same key that download broadcasts use
     * for item URLs. Subscribers read it from there.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass an item URL as the first argument, and it is sent as FROM_URI together with the
     * message.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This is used for failures of cache-file saves and loads. It carries no message or URI, only
     * an empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps16.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    //*****************************************************************************************************************
    //* Notification                                                                                                  *
    //*****************************************************************************************************************

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The builder is created once on the "audio_cache" channel and then reused. Text set through
     * setContentText and setProgress stays on it between builds. startDownload clears the text,
     * but a progress bar set by an earlier PROGRESS broadcast stays until a new one replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                            setCategory(Notification.CATEGORY_SERVICE).
                            setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").
                            setOnlyAlertOnce(true).
                            setOngoing(true).
            setShowWhen(false);
        }
        return notificationBuilder;
    }
}
