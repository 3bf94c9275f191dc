/*
 * Keeps one in-memory audio cache map, chosen by a cache file name, and runs all work on it
 * through helper services: FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver read
 * and write cache files, and AudioCacheUpdater records finished downloads that belong to a cache
 * file other than the current one. Each helper answers with local broadcasts, and four inner
 * receivers registered in onCreate turn those answers into map updates and into the service's own
 * AudioCache.broadcast events. Shared state is currentCache and currentFile, a static name-to-map
 * registry, a count of running downloads that holds the foreground notification, and a pair of
 * timestamps that decide whether a save is due. onCreate must run before any broadcast is sent,
 * since every broadcast goes through the manager it sets up.
 */
package com.mivorio.dev594165.app804810;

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

/**
 * Clients either bind, getting a ServiceBinder around this instance, or send start intents that
 * onStartCommand maps onto the same public methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Each of the four receiver fields is non-null only while registered: onCreate creates and
     * registers them, and onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Static, so it outlives any one service instance; it is created lazily by registerCache.
     * startSave puts the map here under the file name and sends only that name to AudioCacheSaver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Built once and reused, so each progress update changes the text and bar of the same ongoing
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * URIs with a download started by download() or reported as DOWNLOADING; it is set back to
     * null whenever it becomes empty, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file whose map is currentCache. Empty means no file has been chosen yet,
     * which makes the next switchFile merge rather than save.
     */
    private String currentFile = "";

    /**
     * Name of the save in flight; startSave refuses a second save of the same name until a saver
     * reply sets this back to "".
     */
    private String savingFile;

    /**
     * Name of the load in flight; loadFile refuses a second load of the same name until a loader
     * reply sets this back to "".
     */
    private String loadingFile;

    /**
     * A load to start once the save in flight finishes; each saver reply for the saving file
     * starts it and clears it.
     */
    private String queuedFile = "";

    /**
     * Incremented once per download job started. Each finishing, cancelled or failed reply for a
     * pending URI takes one off, and at zero or below it is clamped to 0, the cache is saved if
     * changed and the foreground notification is dropped.
     */
    private int activeDownloads;

    /**
     * Stamped on every status change and after a load or merge; hasChanges compares it with
     * lastSaveTime.
     */
    private long lastUpdateTime;

    /**
     * Set when the SAVED reply arrives, to the time that save started. A status change made between
     * the two therefore still counts as unsaved.
     */
    private long lastSaveTime;

    /**
     * When the save in flight started; its SAVED reply copies this to lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Attached to every map that becomes current. It turns the map's delete results into a DELETED
     * broadcast, or an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Starts without a status listener; onCreate attaches statusChangeListener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteListener);

    /**
     * Assigned in onCreate. Every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * When non-null, it is told of every status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener statusListener;

    /**
     * Attached to each map that becomes current, so any state change inside the map reaches this
     * service and the rest of the app.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheItemState state) {
            // Stamping here is what marks the cache dirty for hasChanges and saveIfChanged.
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev594165.app804810.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev594165.app804810.extra.FILE", fromUri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and any other
     * map replaces whatever was registered under it.
     */
    public static void registerCache(String name, AudioCacheMap audioCacheMap) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(name, audioCacheMap);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String name) {
        if (name == null || name.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(name);
    }

    /**
     * Called when the last running download ends and on shutdown, so an unchanged cache is not
     * written again.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, currentCache);
        }
    }

    /**
     * Sets the private preference "notfound_<name>" to true. mergeAndDelete reads this flag and
     * does not ask the loader for a name that carries it.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    // apply writes the preference asynchronously, so this call does not wait for
                    // disk.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name that is already being saved.
     * Otherwise it registers the map, records the start time for lastSaveTime and starts
     * AudioCacheSaver; its reply arrives at AudioCacheSaverReceiver.
     */
    private void startSave(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null && !name.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, map);
            intent.putExtra("com.mivorio.dev594165.app804810.extra.FILENAME", name);
            // Set before the saver starts, so a repeat request that comes before the reply is
            // dropped by the check above.
            savingFile = name;
            saveStartTime = System.currentTimeMillis();
            // On Android O and later this uses startForegroundService, which requires the started
            // service to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * On a registry hit the registered map becomes current, and when merge is true and it differs
     * from the old current map, the old map is merged into it. On a miss a new empty map is
     * registered and made current at once, and its contents are requested from the loader; the
     * LOADED reply for the current file calls this method again with merge true.
     */
    private void selectFile(String name, boolean merge) {
        AudioCacheMap map = getCache(name);
        if (map == null) {
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = statusChangeListener;
            registerCache(name, currentCache);
            loadFile(name);
        } else {
            // Listeners are rebound on every selection, so whichever map is current reports to
            // this service.
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if (merge && currentCache != null && map != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFile = name;
    }

    // True when the cache changed after the last save.
    private boolean hasChanges() {
        // Strictly greater: a save that started at 1000 sets lastSaveTime to 1000, so a change
        // stamped at 1000 counts as saved and one stamped at 1001 does not. Both start at 0, so a
        // fresh service has no changes.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. It is ongoing
     * and alerts only once, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes currentCache, whatever name is given, so saving under another name stores the
     * current map's contents under that name.
     */
    private void saveFile(String name) {
        startSave(name, currentCache);
    }

    /**
     * A set, so a URI reported twice is held once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Sends ERROR with an empty FILE and no message; broadcastErrorMessage is the variant that
     * carries a URI and text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips a null or empty name and a name already loading. The result arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev594165.app804810.extra.FILENAME", name);
            loadingFile = name;
            startService(intent);
            // Starting the queued name here keeps the saver receiver from loading it a second
            // time.
            if (name.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * These setters only act on the current map and do nothing when there is none, as after
     * onDestroy.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheItemState state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    /**
     * Announces a finished download to the rest of the app with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemCached(String fromUri, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(fromUri, cached);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists
     * (state READY plus an ALREADY_IN_CACHE broadcast), or when a new job was started. It returns
     * false for a null or empty URI, when there is no current map, or when no network is
     * available.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a second request for a running download starts no second job;
        // isPending handles a null URI itself.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!overwrite && currentCache.isInCache(fromUri)) {
            String toPath = currentCache.getPath(fromUri);
            // A cache entry whose file has gone falls through and is downloaded again.
            if (new File(toPath).exists()) {
                currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev594165.app804810.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Checked after the cache hit, so items already on disk are reported even when offline.
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // One count per job, matched by exactly one decrement when a finishing, cancelled or
        // failed reply for the URI arrives.
        this.activeDownloads++;
        // Every job uses the same notification id, so starting another job replaces the
        // notification rather than adding one.
        startForeground(R.id.audio_download_notification, notification);
        currentCache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
        // The cache directory must exist before the downloader writes into the path made for it
        // below.
        new File(currentCache.getDirectory()).mkdirs();
        // A fresh path is stored in the map first and then read back for TO_PATH, so the map and
        // the downloader agree on the target.
        currentCache.setPath(fromUri, currentCache.createPath(fromUri));
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev594165.app804810.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev594165.app804810.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY", autoplay);
        // Tags the job with the cache file current at start; FileDownloaderReceiver compares this
        // tag with currentFile to decide where the result belongs.
        downloadIntent.putExtra("com.mivorio.dev594165.app804810.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.mivorio.dev594165.app804810.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether the cache check above is skipped; the
        // downloader is always sent false.
        downloadIntent.putExtra("com.mivorio.dev594165.app804810.extra.OVERWRITE", false);
        // A reply of type text/html is listed as unacceptable for an audio download.
        ArrayList<String> list = new ArrayList();
        list.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev594165.app804810.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(downloadIntent);
        // Added after the job starts; a later DOWNLOADING reply adds it again, which the set
        // ignores.
        addPendingDownload(fromUri);
        return true;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file in merge mode; AudioCacheLoaderReceiver then
     * merges it into the current map and deletes the file. A null name throws
     * NullPointerException.
     */
    public final void mergeAndDelete(String name) {
        if (name.length() > 0) {
            boolean markedNotFound = false;
            if (name.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    markedNotFound = sp.getBoolean("notfound_" + name, false);
                }
            }
            // Names flagged as not found and the current file itself are never requested.
            if (!markedNotFound && !name.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev594165.app804810.extra.FILENAME", name);
                intent.putExtra("com.mivorio.dev594165.app804810.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sends ERROR carrying the URI in FILE and a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or the current name; a null name throws NullPointerException.
     * On the first choice of a file, the map built so far is merged into the target. Otherwise the
     * outgoing map is saved under its own name and the target is selected without a merge.
     */
    public final void switchFile(String name) {
        if (name.length() > 0) {
            if (currentCache != null) {
                if (name.equals(currentFile)) {
                    return;
                }
                // With no file chosen yet there is nothing to save, so items gathered so far are
                // carried over by merging.
                if (currentFile == null || currentFile.length() <= 0) {
                    selectFile(name, true);
                    return;
                }
                registerCache(currentFile, currentCache);
                // The save runs in the background while selectFile below replaces currentCache;
                // the registry keeps the outgoing map under its old name.
                saveFile(currentFile);
            }
            // Also reached when there is no current map, in which case nothing is saved or merged.
            selectFile(name, false);
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain background download: cached copies are reused and nothing plays afterwards.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only an item in QUEUED or DOWNLOADING state in the current map is cancelled; any other
     * state, or a null or empty URI, is ignored. The outcome comes back as a FileDownloader
     * CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemState state = currentCache.getState(fromUri);
            // getState is read from the current map only, so a job tagged with another cache file
            // is cancelled only if this map holds that state.
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev594165.app804810.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev594165.app804810.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev594165.app804810.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no current map, the URI is null or empty, or the item is not in
     * the cache; otherwise it returns true at once. With no stored path nothing changes. An
     * existing file is deleted in the background and the map is updated in the callback. A missing
     * file is marked uncached and READY right away, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (currentCache.isInCache(fromUri)) {
            String toPath = currentCache.getPath(fromUri);
            // An entry with no path has no file to remove, so it counts as deleted without
            // touching the map.
            if (toPath == null || toPath.length() <= 0) {
                return true;
            } else if (new File(toPath).exists()) {
                // The callback reads currentCache when the delete finishes, not when it started.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            AudioCacheService.this.currentCache.setCached(fromUri, false);
                            AudioCacheService.this.currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{toPath}));
                    }
                }).execute(new String[]{toPath});
                return true;
            } else {
                // The file is already gone, so only the map needs updating.
                currentCache.setCached(fromUri, false);
                currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        // With no current map an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {
        return currentCache != null && currentCache.isDownloaded(fromUri);
    }

    public final boolean isInCache(String fromUri) {
        return currentCache != null && currentCache.isInCache(fromUri);
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCachePath(String file) {
        if (currentCache != null) {
            return currentCache.getPath(file);
        }
        return "";
    }

    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app804810.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Order matters: the broadcast manager comes first because every receiver registration uses
     * it, and the channel exists before any notification is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkUtils is initialised here because download() asks it for network state.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; on older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Download progress shows without sound, and not on the lockscreen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // AudioCacheMap.EMPTY is never used as the working cache; a fresh map takes its place.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }
        // Attached on every create, so a map already present at construction also reports status
        // changes.
        currentCache.statusListener = statusChangeListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804810.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804810.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev594165.app804810.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804810.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSave for any name goes through.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadFile for any name goes through.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804810.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev594165.app804810.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804810.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED reply of that save no longer
     * reaches this instance and lastSaveTime is not updated by it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSave still registers the map and starts the saver even though this instance is
        // going away.
        saveIfChanged();
        if (currentCache != null) {
            // Detached so the map, which may stay in the static registry, no longer calls back
            // into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this the public item methods take their no-map paths: setters do nothing and
        // queries return false, empty or an empty item.
        currentCache = null;
        super.onDestroy();
    }

    /**
     * START and SET_ITEM only make sure the service is running. An empty FILENAME falls back to
     * currentFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is read without a null check, so every start intent must carry an action;
        // START_NOT_STICKY means the system will not restart the service later with a null intent.
        String action = intent.getAction();
        String filename;
        if (!action.equals("com.mivorio.dev594165.app804810.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev594165.app804810.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                // With ONLY_IF_CHANGED set, the save happens only when hasChanges is true; without
                // it, the save always runs.
                if (!intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                    // If both the extra and currentFile are empty, startSave ignores the empty
                    // name and nothing is saved.
                    saveFile(filename);
                }
            } else if (action.equals("com.mivorio.dev594165.app804810.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                loadFile(filename);
            } else if (action.equals("com.mivorio.dev594165.app804810.AudioCache.action.SET_ITEM")) {
            } else {
                if (action.equals("com.mivorio.dev594165.app804810.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI"),
                            intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev594165.app804810.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI"));
                }
            }
        }
        // Not restarted after the process is killed; clients must start it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles the loader's replies. A normal LOADED reply for the current file selects it; a
     * merge-mode LOADED reply folds that file into the current map. CANCELLED, FILE_NOT_FOUND and
     * ERROR matter only when they name the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            AudioCacheMap cache;
            File file;
            String path;
            if ("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded file's map is looked up in the registry under its own
                    // name, and nothing happens unless it is there.
                    if (intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                            cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = AudioCacheService.this.deleteListener;
                                    cache.statusListener = AudioCacheService.this.statusChangeListener;
                                    // The current map's items are merged into the loaded map,
                                    // which then becomes current.
                                    if (cache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                        cache.mergeFrom(AudioCacheService.this.currentCache);
                                    }
                                    AudioCacheService.this.currentCache = cache;
                                    // The merged map is registered under the current file name, so
                                    // a later save of currentFile writes the combined contents.
                                    AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.currentCache);
                                }
                                // The merged cache file is deleted and not loaded again.
                                file = AudioCacheService.this.getFileStreamPath(filename);
                                path = file.getAbsolutePath();
                                // The source cache file in the app's private files directory is
                                // deleted in the background, and the result is ignored.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Flagged and removed from the registry, so mergeAndDelete will
                                // not ask for this name again and no stale map stays registered.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping makes hasChanges true, so the merged result is saved at the
                            // next saveIfChanged.
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // selectFile finds the map registered under this name and, if it is not
                        // already current, merges the current map into it and makes it current.
                        AudioCacheService.this.selectFile(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, so loadFile for this name stays blocked until selection
                        // and the LOADED broadcast are done.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                // A reply for some other file is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                // In merge mode a missing file is only flagged, so mergeAndDelete skips it later;
                // nothing is broadcast and loadingFile is untouched.
                if (intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null) {
                    if (filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                // Merge-mode errors are dropped entirely; only a failed normal load of the file in
                // flight is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null) {
                        if (filename.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Only a reply naming savingFile counts. Each of SAVED, CANCELLED
     * and ERROR clears savingFile and starts any queued load, but only SAVED moves lastSaveTime
     * forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev594165.app804810.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                // Replies for an older or unknown save leave the state alone.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev594165.app804810.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFile = "";
                    // The queued load starts only after the save in flight ends, whichever way it
                    // ended.
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev594165.app804810.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev594165.app804810.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                            AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                            AudioCacheService.this.queuedFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for cache files that are not
     * current. KEY carries the source URI and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;
            PendingIntent pendingIntent;
            if ("com.mivorio.dev594165.app804810.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // SAVED fires the autoplay intent when asked and announces the download; only a
                // pending URI also updates the pending set and the counter.
                fromUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY", false)) {
                        pendingIntent = intent.getParcelableExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped quietly; the download still
                                // counts as done.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // For a pending URI, DOWNLOADED is broadcast inside this branch, which then
                    // returns; a URI that is not pending is broadcast below instead.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        // Clamped at zero so extra replies cannot push the count negative. The
                        // last job saves any changes, and stopForeground(true) also removes the
                        // notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A download that was not pending here is still announced, but the counter is
                    // left alone.
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.mivorio.dev594165.app804810.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.KEY");
                // CANCELLED and ERROR from the updater only clean up pending state for URIs this
                // service counted; nothing is broadcast for them.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev594165.app804810.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply changes the current map only when its job was tagged
     * with the current file, or when the current map already reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.AUDIO_CACHE_FILENAME");
            // Example: a job started while currentFile was "a"; after a switch to "b" its reply
            // carries "a", so isCurrent is false and the reply touches the map of "b" only if that
            // map already reports the URI as downloaded.
            boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);
            String fromUri;
            String toPath;
            if ("com.mivorio.dev594165.app804810.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI");
                // The map moves to DOWNLOADING and the service re-announces the event with the
                // target path.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isDownloaded(fromUri))) {
                    toPath = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // Added again so a later finishing reply finds the URI pending and takes it
                    // off the counter.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev594165.app804810.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev594165.app804810.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev594165.app804810.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // A reply that matches updates the current map here; a reply that is not current
                // may also be handed to AudioCacheUpdater below, so one reply can lead to both.
                if (isCurrent || currentCache.isDownloaded(fromUri)) {
                    toPath = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.TO_PATH");
                    currentCache.setCached(fromUri, true);
                    currentCache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URI is removed below, so the counter decision sees whether
                    // it was pending. A reply for the current file counts even when the URI is not
                    // in the set, and the clamp keeps the counter from going below zero.
                    boolean isPending = isCurrent || isPending(fromUri);
                    // Removal runs even when the reply was not pending, and the set is dropped to
                    // null once empty.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Sent before the counter check, so listeners hear of the download before any
                    // final save starts.
                    broadcastDownloaded(fromUri, toPath);
                    if (isPending) {
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is recorded by the updater service.
                if (!isCurrent) {
                    // A reply for another cache file is recorded by AudioCacheUpdater only when
                    // the file tag, URI and path are all non-empty; otherwise it is dropped.
                    toPath = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.TO_PATH");
                    if (!(cacheFile == null || cacheFile.length() <= 0 || fromUri == null || fromUri.length() <= 0)) {
                        if (!(toPath == null || toPath.length() <= 0)) {
                            // Carries all of the downloader's extras, including the autoplay flag
                            // and intent, so the updater's SAVED reply can still trigger playback.
                            Intent serviceIntent = new Intent("com.mivorio.dev594165.app804810.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            // KEY and PATH are what AudioCacheUpdaterReceiver later reads back
                            // from the updater's replies.
                            serviceIntent.putExtra("com.mivorio.dev594165.app804810.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            serviceIntent.putExtra("com.mivorio.dev594165.app804810.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev594165.app804810.extra.PATH", toPath);
                            // The updater is started as a foreground service, so it must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            String message;
            // PROGRESS only redraws the shared notification; the map and the download counter are
            // untouched.
            if ("com.mivorio.dev594165.app804810.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isDownloaded(fromUri))) {
                    // A missing count defaults to 0, and 0 of 0 draws an empty determinate bar.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev594165.app804810.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev594165.app804810.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.TO_PATH");
                    message = "";
                    if (path != null) {
                        // Show only the file name of the target path.
                        message = path;
                        // For example, "/music/cache/song.mp3" becomes "song.mp3". A path with
                        // neither separator is shown whole.
                        int ix = message.lastIndexOf('/');
                        if (ix < 0) {
                            ix = message.lastIndexOf('\\');
                        }
                        if (ix >= 0) {
                            message = message.substring(ix + 1);
                        }
                    }
                    // The long byte counts are cast to int for the bar, so values above
                    // 2,147,483,647 do not keep their size; for example 3,000,000,000 turns
                    // negative.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(message)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.mivorio.dev594165.app804810.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isDownloaded(fromUri))) {
                    // CANCELLED is set in the map even when the URI was not pending; only the
                    // counter step below depends on it.
                    currentCache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                    // As with DOWNLOADED, any reply tagged with the current file takes one off the
                    // counter, pending or not.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app804810.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isDownloaded(fromUri))) {
                    // ERROR is set first, so status listeners hear of the failure before the error
                    // broadcast.
                    currentCache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                    message = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.ERROR_MESSAGE");
                    // With no message, the generic error is sent, with an empty FILE; otherwise
                    // the message is sent together with the URI.
                    if (message == null || message.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(fromUri, message);
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
