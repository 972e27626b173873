/*
 * Runs as an Android service that owns the in-memory audio cache map for one cache file at a time
 * and hands downloading, saving, loading and cross-file updates to other services. Each of those
 * services reports back through local broadcasts, which four receivers registered in onCreate turn
 * into map updates and into this service's own broadcasts for the UI. A download raises
 * activeDownloads and puts the service in the foreground; every finish, cancel or error lowers the
 * count, and at zero the map is saved if it changed and the foreground notification is dropped.
 * The static caches map hands map instances between this service and the saver and loader by cache
 * filename. Saving happens only when lastChangeTime is newer than lastSaveTime.
 */
package com.Wellano.newsongs;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListenerHost {
    /**
     * Name of the cache file whose map is in cacheMap, set only by loadCacheFile. Downloads are
     * tagged with it, and FileDownloaderReceiver compares the tag with it to decide whether a
     * result belongs to the map in use.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set only when the saver reports SAVED for the file being saved. hasChanged compares it with
     * lastChangeTime, so a cancelled or failed save leaves the map counted as changed.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change through itemListener and on each accepted load. A change
     * at time 1500 after a save at 1200 makes hasChanged true until the next successful save.
     */
    private long lastChangeTime;
    /**
     * Name of the load in flight, or empty when idle. loadCache refuses to start a second load of
     * the same name, and loader results for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty when idle. startSave skips a save for this same name,
     * and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * A cache file to load once the running save finishes. The saver receiver loads it after
     * SAVED, CANCELLED or ERROR, and it is cleared when a load of that name starts or completes.
     */
    private String pendingSaveFilename = "";
    /**
     * URLs whose download this service counts in activeDownloads. The set is null rather than
     * empty when nothing is pending, so every read goes through isPendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads still running. It is raised once per started download and lowered once
     * per reported end. It is clamped at zero, and reaching zero triggers saveCacheIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra receiver of item status changes, called after the local broadcast when it is
     * non-null.
     */
    private CacheListenerHost.StatusListener statusListener;

    /**
     * Shared by all instances because it is static. putCache creates it lazily as a
     * ConcurrentHashMap, and it maps a cache filename to its map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Reports the outcome of a file deletion made by the map. On success it sends DELETED with the
     * key and path; otherwise it sends an error message that names the path.
     */
    private AudioCacheMap.OnFileDeleteListener mapListener = new AudioCacheMap.OnFileDeleteListener() {
        @Override
        public final void onFileDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced when a load or merge swaps in another map, and set to null in onDestroy, so public
     * methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Stamping lastChangeTime here is what lets saveCacheIfChanged and the ONLY_IF_CHANGED save
     * detect unsaved work.
     */
    private CacheListenerHost.StatusListener itemListener = new CacheListenerHost.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles the updater's reports for downloads that were recorded into a cache file other than
     * the one in use.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.Wellano.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Wellano.newsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Wellano.newsongs.extra.PATH");
                    // Autoplay fires before the download bookkeeping. A cancelled PendingIntent is
                    // swallowed so the bookkeeping still runs.
                    if (intent.getBooleanExtra("com.Wellano.newsongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.Wellano.newsongs.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a download counted as pending lowers activeDownloads. Any other key
                    // just gets the DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // For example, with one download left the count drops from 1 to 0, the map
                        // is saved if changed, and stopForeground(true) removes the notification.
                        // A count that went below zero is reset so the next download starts from
                        // 1.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
            } else if ("com.Wellano.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Wellano.newsongs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Wellano.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Wellano.newsongs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the loader's results. Plain loads replace the map in use, and merge loads fold
     * another file's map into it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.Wellano.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // mergeAndDelete returns false for the current file or when no map for that
                    // name sits in caches, and then nothing is broadcast.
                    if (intent.getBooleanExtra("com.Wellano.newsongs.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        loadCacheFile(filename, true);
                        if (filename.equals(pendingSaveFilename)) {
                            pendingSaveFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after the broadcast, so that a later loadCache of the same
                        // name can start again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.Wellano.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Wellano.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                // For a merge load, a missing file is only recorded in preferences, so isNotFound
                // reports it later; no error is broadcast.
                if (intent.getBooleanExtra("com.Wellano.newsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.Wellano.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.Wellano.newsongs.extra.MERGE_AND_DELETE", false)) {
                String filename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each of the three outcomes clears savingFilename for the matching file and then starts any
     * deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.Wellano.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // Only SAVED advances lastSaveTime. After a cancel or an error, hasChanged
                    // stays true, so the next saveCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(savedFilename);
                    savingFilename = "";
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        // loadCache runs before the field is cleared. loadCache clears it itself
                        // when the names match, so the assignment after it only matters when the
                        // load was refused.
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            } else if ("com.Wellano.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastCancelled(savedFilename);
                    savingFilename = "";
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            } else if ("com.Wellano.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFilename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns downloader events into map status changes, broadcasts and download accounting. An
     * event counts as this map's when it is tagged with currentFilename or when the map already
     * has an entry for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            String downloadFilename = intent.getStringExtra("com.Wellano.newsongs.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so such events rely on cacheMap.hasEntry alone.
            boolean isCurrentCache = downloadFilename != null && downloadFilename.equals(AudioCacheService.this.currentFilename);
            String key;
            if ("com.Wellano.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.Wellano.newsongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.hasEntry(key))) {
                    String toPath = intent.getStringExtra("com.Wellano.newsongs.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Recording the URL here lets a later end event lower activeDownloads, even
                    // for a download begun under another file name. The set makes a repeated
                    // DOWNLOADING harmless.
                    addPendingDownload(key);
                    broadcastDownloading(key, toPath);
                }
            }
            if ("com.Wellano.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.Wellano.newsongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(key)) {
                        String toPath = intent.getStringExtra("com.Wellano.newsongs.extra.TO_PATH");
                        // The status change goes through itemListener, which stamps
                        // lastChangeTime, so the final saveCacheIfChanged will write the new flag.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Wellano.newsongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.Wellano.newsongs.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is read before removePendingDownload, because after the removal
                        // isPendingDownload would always be false.
                        boolean decrement = isCurrentCache || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, toPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.Wellano.newsongs.extra.TO_PATH");
                        // All four values must be non-empty. The updater gets the original extras,
                        // with the cache filename, key and path overwritten under its own extra
                        // names.
                        if (downloadFilename != null && downloadFilename.length() > 0 && key != null && key.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.Wellano.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Wellano.newsongs.extra.AUDIO_CACHE_FILENAME", downloadFilename);
                            updaterIntent.putExtra("com.Wellano.newsongs.extra.KEY", key);
                            updaterIntent.putExtra("com.Wellano.newsongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Wellano.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map and the broadcasts are
                // untouched.
                key = intent.getStringExtra("com.Wellano.newsongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.hasEntry(key))) {
                    long progress = intent.getLongExtra("com.Wellano.newsongs.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Wellano.newsongs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.Wellano.newsongs.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // The file name is taken after the last '/', falling back to '\\'.
                        // "/music/a/song.mp3" gives "song.mp3", and a path with neither separator
                        // is shown whole.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            index++;
                            fileName = toPath.substring(index);
                        } else {
                            fileName = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(fileName)
                            .setProgress(
                            (int) total,
                            (int) progress,
                            false
                    ).build();
                    // This uses the same id as startForeground in download, so the foreground
                    // notification itself is updated rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Wellano.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.Wellano.newsongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.hasEntry(key))) {
                    // The status is set to CANCELLED even when the download is not counted as
                    // pending; only the counting depends on the check below.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Wellano.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.Wellano.newsongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.hasEntry(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.Wellano.newsongs.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast carries it and the URL as FILE. Without
                    // one, the generic error with an empty FILE is sent.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Wellano.newsongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Wellano.newsongs.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.Wellano.newsongs.extra.FILE", key);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * filename must not be null, since its length is read directly. An empty name is never
     * reported as not found.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            // Reads the flag markNotFound writes, under the key "notfound_" plus the filename in
            // the private "AudioCacheService" preferences.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return preferences != null && preferences.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * A null map removes the entry. Null or empty names are ignored, and the first call creates
     * the shared map.
     */
    public static void putCache(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null) {
                caches.put(filename, audioCacheMap);
            } else {
                caches.remove(filename);
            }
        }
    }

    public IBinder onBind(Intent intent) {
        // Bound clients get this instance wrapped, so they can call the public item methods
        // directly instead of sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the local broadcaster, the low-importance notification channel required on Android O
     * and later, and the four receivers. Each registration is guarded by a null check so it
     * happens once per live instance.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The listener is attached to a map owned by this service, never to the shared EMPTY
        // instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = this.itemListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Wellano.newsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Wellano.newsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Wellano.newsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Wellano.newsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Wellano.newsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Wellano.newsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Wellano.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Wellano.newsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcaster.registerReceiver(this.saverReceiver, filter);
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Wellano.newsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Wellano.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Wellano.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Wellano.newsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcaster.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Wellano.newsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Wellano.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Wellano.newsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcaster.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final saveCacheIfChanged, so the result of that save
     * is not handled by this instance.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (this.cacheMap != null) {
            // Listeners are detached because the map can outlive the service in the static caches
            // and must not call back into a destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * The intent and its action must be non-null, because the action is dereferenced directly.
     * START only starts the service. The other actions fall back to currentFilename when FILENAME
     * is missing or empty.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.Wellano.newsongs.AudioCache.action.START")) {
            if (action.equals("com.Wellano.newsongs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED the save runs only when hasChanged is true; without it the
                // save always runs.
                if (!intent.getBooleanExtra("com.Wellano.newsongs.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.Wellano.newsongs.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                loadCache(filename);
            } else if (!action.equals("com.Wellano.newsongs.AudioCache.action.DOWNLOAD")) {
                if (action.equals("com.Wellano.newsongs.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.Wellano.newsongs.extra.FROM_URI"));
                }
            } else {
                download(
                        intent.getStringExtra("com.Wellano.newsongs.extra.FROM_URI"),
                        intent.getBooleanExtra("com.Wellano.newsongs.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.Wellano.newsongs.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.Wellano.newsongs.extra.AUTOPLAY_INTENT")
                );
            }
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    private boolean hasChanged() {
        // For example, lastChangeTime 2000 against lastSaveTime 1500 gives true, and equal times
        // give false.
        return this.lastChangeTime > this.lastSaveTime;
    }

    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    private void saveCacheIfChanged() {
        if (hasChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Does nothing for an empty name, a null map or a save of the same name already in flight. The
     * map is stored in caches under the name before the saver starts, since the saver intent
     * carries only the filename.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            saverIntent.putExtra("com.Wellano.newsongs.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Does nothing for an empty name or a load of the same name already in flight. It marks the
     * load in flight before starting the loader and drops a matching deferred load.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.Wellano.newsongs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingSaveFilename)) {
                pendingSaveFilename = "";
            }
        }
    }

    /**
     * If caches holds no map for the name, it installs a fresh empty map under that name and asks
     * for a load. Otherwise it adopts the stored map, attaches both listeners and, when
     * mergeCurrent is set, merges the map in use into it. Either way the name becomes
     * currentFilename.
     */
    final void loadCacheFile(String filename, boolean mergeCurrent) {
        AudioCacheMap audioCacheMap = getCache(filename);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            putCache(filename, cacheMap);
            loadCache(filename);
        } else {
            audioCacheMap.deleteListener = mapListener;
            audioCacheMap.statusListener = itemListener;
            // Skipped when both are the same object, so a map is never merged into itself.
            if (mergeCurrent && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.merge(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        currentFilename = filename;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }


    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }


    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Returns false for an empty name, the current file, or a file with no map in caches.
     * Otherwise the other file's map absorbs the current one and takes over as the current map.
     * Its file is then deleted, flagged as not found and dropped from caches.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap audioCacheMap = getCache(filename);
        if (audioCacheMap == null) {
            return false;
        }
        audioCacheMap.deleteListener = mapListener;
        audioCacheMap.statusListener = itemListener;
        if (audioCacheMap != cacheMap && cacheMap != null) {
            audioCacheMap.merge(cacheMap);
        }
        cacheMap = audioCacheMap;
        // The merged map is registered under the current name. If currentFilename is empty,
        // putCache ignores it.
        putCache(currentFilename, cacheMap);
        File cacheFile = getFileStreamPath(filename);
        final String absolutePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            // The deletion runs asynchronously and its result is ignored; the method returns true
            // without waiting for it.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {}
            });
            task.execute(absolutePath);
        }
        markNotFound(this, filename);
        removeCache(filename);
        return true;
    }

    private static void removeCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            caches.remove(filename);
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    public boolean downloadItem(String url) {
        return download(url, false, false, null);
    }

    public final boolean download(String url, boolean overwrite, boolean play, PendingIntent autoplay) {
        // A URL already pending returns true before any other check. isPendingDownload also
        // tolerates a null URL.
        if (isPendingDownload(url)) {
            return true;
        }
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        String path;
        // A cached entry counts only if its file still exists. If the file is gone, the flow falls
        // through to a fresh download.
        if (!overwrite && cacheMap.isCached(url)) {
            path = cacheMap.getPath(url);
            if (new File(path).exists()) {
                cacheMap.setStatus(url, CacheItem.Status.READY);
                broadcastCached(url, path);
                return true;
            }
        }
        // When offline the method returns false before touching activeDownloads or the foreground
        // state.
        if (!ConnectivityUtil.isOnline()) {
            return false;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count is raised before startForeground, and every end event lowers it once. A
        // pending URL returned early above, so a repeated call does not count the same download
        // twice.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);
        // The directory is created first so the path from createPath can be written. The path is
        // stored in the map before the downloader is started with it.
        new File(cacheMap.getDirectory()).mkdirs();
        path = cacheMap.createPath(url);
        cacheMap.setPath(url, path);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.Wellano.newsongs.extra.FROM_URI", url);
        downloaderIntent.putExtra("com.Wellano.newsongs.extra.TO_PATH", cacheMap.getPath(url));
        downloaderIntent.putExtra("com.Wellano.newsongs.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.Wellano.newsongs.extra.AUTOPLAY", play);
        downloaderIntent.putExtra("com.Wellano.newsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloaderIntent.putExtra("com.Wellano.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplay != null) {
            downloaderIntent.putExtra("com.Wellano.newsongs.extra.AUTOPLAY_INTENT", autoplay);
        }
        downloaderIntent.putExtra("com.Wellano.newsongs.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.Wellano.newsongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(downloaderIntent);
        // The URL is marked pending only after the downloader has been started.
        addPendingDownload(url);
        return true;
    }

    /**
     * Built once and reused, so each PROGRESS event only changes the text and progress on the same
     * builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so adding a URL twice keeps a single entry.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            // An emptied set is dropped to null, which isPendingDownload treats as no pending
            // downloads.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private boolean isPendingDownload(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Returns false when there is no map, the key is empty or the key is not cached. It returns
     * true even when the stored path is empty and nothing is changed.
     */
    public boolean deleteItem(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    // When the file exists it is deleted asynchronously. On success the item is
                    // set to not downloaded and READY and DELETED is broadcast; on failure an
                    // error message names the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                    return true;
                }
                // A file that is already missing is reset at once, without any DELETED broadcast.
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // After onDestroy nulls the map, callers get an empty item rather than null.
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    public boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * The path of a file of that name in the cache folder.
     */
    public String getCachedFilePath(String fileName) {
        // The folder comes from AudioCacheMap.EMPTY, so the result does not depend on which cache
        // file is loaded.
        return new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        // After onDestroy nulls the map this returns an empty string instead of null.
        return "";
    }

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers in this process see
     * them, and they must carry CATEGORY_DEFAULT to match the filters used here.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Wellano.newsongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Wellano.newsongs.extra.FROM_URI", url);
        intent.putExtra("com.Wellano.newsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Wellano.newsongs.extra.FROM_URI", url);
        intent.putExtra("com.Wellano.newsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent instead of any download when the file is already present, with the existing path.
     */
    private void broadcastCached(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Wellano.newsongs.extra.FROM_URI", url);
        intent.putExtra("com.Wellano.newsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, and status must not be null.
        intent.putExtra("com.Wellano.newsongs.extra.STATUS", status.name());
        intent.putExtra("com.Wellano.newsongs.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Wellano.newsongs.extra.FROM_URI", url);
        intent.putExtra("com.Wellano.newsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Wellano.newsongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Wellano.newsongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is always empty here. Only broadcastErrorMessage and the downloader error path fill
        // it with a key.
        intent.putExtra("com.Wellano.newsongs.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.Wellano.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Wellano.newsongs.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.Wellano.newsongs.extra.FILE", url);
        broadcaster.sendBroadcast(intent);
    }
}
