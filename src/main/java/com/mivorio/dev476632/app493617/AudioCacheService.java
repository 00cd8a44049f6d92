/*
 * Keeps one in-memory cache map of audio URIs for the current cache file and drives helper
 * services that load, save, download and update it. Requests come in two ways: as start intents
 * handled in onStartCommand, or as direct calls on the bound instance. Work goes to
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, whose result broadcasts
 * return to four inner receivers registered in onCreate. Those receivers update the shared state:
 * the current map and its file name, the in-flight load and save names, the pending download set
 * and a download counter that drives a foreground notification. A save is due when the last
 * status-change time is later than the start time of the last confirmed save. A static registry
 * keyed by file name keeps maps reachable across file switches and by the helper services.
 */
package com.mivorio.dev476632.app493617;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service; the public methods act on currentCache and fall back to neutral
 * values once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are matched there but trigger no
     * work.
     */
    public static final String ACTION_START             = "com.mivorio.dev476632.app493617.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE        = "com.mivorio.dev476632.app493617.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE        = "com.mivorio.dev476632.app493617.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM          = "com.mivorio.dev476632.app493617.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD          = "com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE            = "com.mivorio.dev476632.app493617.AudioCache.action.DELETE";

    /**
     * Extras read from start intents; the download-related ones are also forwarded unchanged to
     * FileDownloader.
     */
    public static final String EXTRA_FROM_URI           = "com.mivorio.dev476632.app493617.extra.FROM_URI";
    public static final String EXTRA_TO_PATH            = "com.mivorio.dev476632.app493617.extra.TO_PATH";
    public static final String EXTRA_FILENAME           = "com.mivorio.dev476632.app493617.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED    = "com.mivorio.dev476632.app493617.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE          = "com.mivorio.dev476632.app493617.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY           = "com.mivorio.dev476632.app493617.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT    = "com.mivorio.dev476632.app493617.extra.AUTOPLAY_INTENT";

    /**
     * Actions of the local broadcasts this service sends; each is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE      = "com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED              = "com.mivorio.dev476632.app493617.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED             = "com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED          = "com.mivorio.dev476632.app493617.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR              = "com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING        = "com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED         = "com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED            = "com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE   = "com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * EXTRA_FILE carries a URI or cache file name in status and error broadcasts; EXTRA_STATUS
     * carries CacheState.name(), so listeners compare by string.
     */
    public static final String EXTRA_FILE               = "com.mivorio.dev476632.app493617.extra.FILE";
    public static final String EXTRA_STATUS             = "com.mivorio.dev476632.app493617.extra.STATUS";

    public static final String EXTRA_ERROR_MESSAGE      = "com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE";

    /**
     * SharedPreferences file holding the not-found flags; each key is NOTFOUND followed by the
     * cache file name.
     */
    private static final String FS_PREFERENCES = "AudioCacheService";
    private static final String NOTFOUND = "notfound_";

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Name of the cache file whose map is currentCache; empty until changeFile first runs, and
     * compared against the file tag of loader and downloader results.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight; startLoader refuses to start the same name twice, and loader
     * results for other names are ignored. It is an empty string when idle.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight; it blocks repeated saves of the same name and filters stale
     * saver results. It is an empty string when idle.
     */
    private String savingFileName;
    /**
     * Load deferred until the running save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR.
     */
    private String pendingFileName = "";

    /**
     * Local broadcast channel for both directions, sending this service's broadcasts and receiving
     * the helpers' results; it must be set before any receiver registers or any broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. It is null when
     * empty: it is created lazily and reset to null when the last entry is removed.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Started downloads not yet finished. startDownload raises it, and each terminal result lowers
     * it; at zero or below, the service saves and removes the notification.
     */
    private int activeDownloads;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns the map's deletion reports into DELETED or ERROR broadcasts; it is attached to each
     * map that becomes current and detached in onDestroy.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(final String fileName, final String filePath, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Map created with the instance; onCreate replaces it only if it is null or the EMPTY
     * sentinel.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Status changes stamp lastChangeTime first, so every change counts as unsaved, then go out as
     * a broadcast and to the optional external listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, state);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Optional extra listener; cacheStatusListener forwards to it only when it is non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Millisecond times compared by hasUnsavedChanges. Example: a change at 1000 and a confirmed
     * save started at 1200 give 1000 > 1200, which is false, so nothing is due. A later change at
     * 1300 makes a save due again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Shared by every instance and by the helpers through getCache. It stays null until the first
     * registerCache call, so getCache returns null before then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * The setup order matters: the broadcast manager and cache directory come first, then the
     * notification channel and the map's listener, and the result receivers are registered last.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives AudioCacheMap this context for resolving its cache directory, before any map path
        // is asked for.
        AudioCacheMap.setCacheDirectory(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; the id "audio_cache" must match the one used by
        // getNotificationBuilder, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            final CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

            // A low-importance, silent channel: hidden on the lock screen, with no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }

        // The initial map needs the listener too, or its status changes would neither broadcast
        // nor mark unsaved changes.
        currentCache.statusListener = cacheStatusListener;
        downloadRegistered();
        saveRegistered();
        loadRegistered();
        updateRegistered();
    }

    /**
     * Receivers are removed first so no late result can change state during teardown. The save is
     * then started while currentCache still exists, and the callbacks are cleared last so the map
     * kept in the registry no longer calls into this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name here lets the saveIfChanged call below pass startSaver's
            // duplicate check even when a save of the same file was running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers currentCache under currentFileName, so the saver can still reach
        // the map after this instance drops it.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    /**
     * Hands clients a binder built around this instance, so they can call the public methods
     * directly instead of sending intents.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String act = intent.getAction();

        if (act.equals(ACTION_START)) {

        } else if (act.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // A missing or empty name falls back to the current file; if both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Without ONLY_IF_CHANGED, the service saves unconditionally; with it, as requestSave
            // sends, it saves only when hasUnsavedChanges is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                startSave(fileName);
            }
        } else if (act.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // startLoader ignores an empty name and the name that is already loading.
            startLoader(fileName);
        } else if (act.equals(ACTION_SET_ITEM)) {

        } else if (act.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // A null or empty URI makes startDownload return false without side effects.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (act.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Registers the loader receiver once for LOADED, FILE_NOT_FOUND, CANCELLED and ERROR, and
     * resets loadingFileName so the first load is not blocked.
     */
    private void loadRegistered()
    {
        if (loaderReceiver == null) {
            IntentFilter intfil = new IntentFilter("com.mivorio.dev476632.app493617.AudioCacheLoader.broadcast.LOADED");
            intfil.addAction("com.mivorio.dev476632.app493617.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intfil.addAction("com.mivorio.dev476632.app493617.AudioCacheLoader.broadcast.CANCELLED");
            intfil.addAction("com.mivorio.dev476632.app493617.AudioCacheLoader.broadcast.ERROR");
            intfil.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intfil);
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers the downloader receiver once for the DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED
     * and ERROR results of FileDownloader.
     */
    private void downloadRegistered()
    {
        if (downloaderReceiver == null) {
            IntentFilter intfil = new IntentFilter("com.mivorio.dev476632.app493617.FileDownloader.broadcast.DOWNLOADED");
            intfil.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.DOWNLOADING");
            intfil.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.PROGRESS");
            intfil.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.CANCELLED");
            intfil.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.ERROR");
            intfil.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intfil);
            }
        }
    }

    /**
     * Registers the updater receiver once for AudioCacheUpdater results, which report downloads
     * recorded into cache files other than the current one.
     */
    private void updateRegistered()
    {
        if (updaterReceiver == null) {
            IntentFilter intfil = new IntentFilter("com.mivorio.dev476632.app493617.AudioCacheUpdater.broadcast.SAVED");
            intfil.addAction("com.mivorio.dev476632.app493617.AudioCacheUpdater.broadcast.CANCELLED");
            intfil.addAction("com.mivorio.dev476632.app493617.AudioCacheUpdater.broadcast.ERROR");
            intfil.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intfil);
            }
        }
    }

    /**
     * Registers the saver receiver once and resets savingFileName, so the first save is not
     * mistaken for a duplicate.
     */
    private void saveRegistered()
    {
        if (saverReceiver == null) {
            IntentFilter intfil = new IntentFilter("com.mivorio.dev476632.app493617.AudioCacheSaver.broadcast.SAVED");
            intfil.addAction("com.mivorio.dev476632.app493617.AudioCacheSaver.broadcast.CANCELLED");
            intfil.addAction("com.mivorio.dev476632.app493617.AudioCacheSaver.broadcast.ERROR");
            intfil.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intfil);
                savingFileName = "";
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name. loadingFileName is set before startService, so a
     * repeated call for the same name is dropped until a loader result clears it.
     */
    final void startLoader(final String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loaderIntent);

            // Starting the deferred name here keeps the saver receiver from loading it a second
            // time.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE so mergeCache can fold it
     * in. fileName must be non-null, because its length is read. The request is skipped if the
     * file was earlier marked not found or is the current file.
     */
    public final void loadAndMerge(final String fileName)
    {
        if (fileName.length() > 0) {

            boolean isNotFound = false;

            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences(FS_PREFERENCES, Context.MODE_PRIVATE);

                if (sp != null) {
                    isNotFound = sp.getBoolean(NOTFOUND + fileName, false);
                }
            }

            // Merge loads leave loadingFileName untouched, so they never block or get confused
            // with a normal load.
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, fileName);
                loaderIntent.putExtra("com.mivorio.dev476632.app493617.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Stores a true flag under NOTFOUND plus the name, using apply, which writes asynchronously;
     * this class only ever sets the flag to true, and loadAndMerge reads it.
     */
    private static void markNotFound(final Context context, final String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(FS_PREFERENCES, Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();

                if (spe != null) {
                    spe.putBoolean(NOTFOUND + fileName, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so the separate saver service
     * can fetch it through the static getCache. savingFileName then blocks repeated saves of that
     * name until a saver result arrives.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saverIntent.putExtra(EXTRA_FILENAME, fileName);
            // Comes back with SAVED, so changes made while the save runs stay unsaved.
            saverIntent.putExtra("com.mivorio.dev476632.app493617.extra.TIMESTAMP", System.currentTimeMillis());
            savingFileName = fileName;

            // Started as a foreground service, which on API 26 and later requires the saver to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void saveIfChanged()
    {
        // Passes currentFileName, so nothing is saved while no file is current, because startSaver
        // ignores empty names.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * fileName must be non-null. The same name returns at once. If a current file exists, its map
     * is registered and saved and the switch does not merge. If no file was current yet, the new
     * file's map absorbs the entries gathered so far.
     */
    public final void changeFile(final String fileName)
    {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, currentCache);
                    startSave(currentFileName);
                } else {
                    switchToFile(fileName, true);
                    return;
                }
            }

            // Also reached when currentCache is null, for example after onDestroy, in which case
            // there is nothing to save or merge.
            switchToFile(fileName, false);
        }
    }

    /**
     * With no registered map, a fresh empty map becomes current, is registered, and a load is
     * started. When LOADED arrives, the loader receiver calls this again with trigger true, so the
     * map the registry then holds becomes current.
     */
    private void switchToFile(final String fileName, final boolean trigger)
    {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            currentCache.statusListener = cacheStatusListener;

            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = cacheStatusListener;

            // Merging happens only when asked for and only between distinct objects, so a map is
            // never merged into itself.
            if (trigger && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        // Set on both branches; the loader receiver applies LOADED only while this still names the
        // loaded file.
        currentFileName = fileName;
    }

    private void startSave(final String fileName)
    {
        startSaver(fileName, currentCache);
    }

    /**
     * The set is created on first use; adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(final String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * One builder is reused for every notification, so values set earlier, such as a progress bar
     * from PROGRESS, remain until set again; startDownload resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call reposts the same notification id, so repeated downloads update one notification
     * instead of adding more.
     */
    private void showForegroundNotification(final Notification notification)
    {
        // Every download that is started counts here. The count falls only in the receivers.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void hideForegroundNotification()
    {
        // The counter is reset because the notification is about to go; the receivers reach this
        // only when the count has fallen to zero or below.
        activeDownloads = 0;
        stopForeground(true);
    }


    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * download was started. It returns false for a null or empty URI, when no map exists, or when
     * downloads are not allowed. Example: for a new URI with downloads allowed, the state becomes
     * QUEUED, activeDownloads goes from 0 to 1, FileDownloader starts, and the URI becomes
     * pending.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // A second request for a URI already in flight reports success without starting another
        // job.
        if(isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // If the map says the URI is downloaded but its file is missing, this falls through
            // and downloads it again.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                final String path = currentCache.getFilePath(fromUri);
                final File file = new File(path);

                if (file.exists()) {
                    // Setting READY goes through the status listener, so listeners get a status
                    // broadcast before ALREADY_IN_CACHE.
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);

                    return true;
                }
            }

            // When downloads are not allowed, this returns false and shows no notification.
            if (CachePolicy.isDownloadAllowed()) {
                final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

                showForegroundNotification(notification);

                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Ensures the target directory exists before the downloader writes to it; on an
                // existing directory this does nothing.
                final File cacheDir = new File(currentCache.getCacheDirectory());
                cacheDir.mkdirs();
                // The temp path is recorded in the map before the job starts.
                final String tempPath = currentCache.getTempPath(fromUri);
                currentCache.setTempPath(fromUri, tempPath);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev476632.app493617.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the job with its cache file, so FileDownloaderReceiver can tell whether a
                // result belongs to the current file after a switch.
                downloadIntent.putExtra("com.mivorio.dev476632.app493617.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Stamps the moment the job is started onto the download request.
                downloadIntent.putExtra("com.mivorio.dev476632.app493617.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The downloader always receives false here; the caller's overwrite flag only
                // decides whether the cached-file shortcut above is skipped.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev476632.app493617.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloadIntent);

                // Added after the job starts; the isPending check at the top relies on this entry.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay intent; the autoplay flag is still
     * forwarded.
     */
    public final boolean downloadFile(final String fromUri, final boolean autoplay)
    {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state, counter and pending set change
     * later, when FileDownloader reports CANCELLED.
     */
    public final void cancelDownload(final String fromUri)
    {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState s = currentCache.getState(fromUri);

            if (s == CacheItem.CacheState.QUEUED || s == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.mivorio.dev476632.app493617.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.mivorio.dev476632.app493617.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev476632.app493617.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the URI is downloaded and downloads are allowed, before the asynchronous
     * delete finishes and even when the path is empty; otherwise it returns false.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if (currentCache != null && uri != null && uri.length() > 0 && CachePolicy.isDownloadAllowed() && currentCache.isDownloaded(uri)) {
            final String path = currentCache.getFilePath(uri);

            if (path != null && path.length() > 0) {
                final File file = new File(path);

                if (file.exists()) {
                    // FileDeleter runs the delete through execute and reports back through
                    // onResult.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(final boolean result) {
                            if (result) {
                                // The callback reads currentCache when it fires, so it updates
                                // whichever map is current at that time.
                                currentCache.setKeep(uri, false);
                                currentCache.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the entry is reset the same way, but no DELETED
                    // broadcast is sent.
                    currentCache.setKeep(uri, false);
                    currentCache.setState(uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Each accessor below delegates to currentCache and, once it is null, returns a neutral value
     * instead.
     */
    public final CacheItem getCacheItem(final String uri)
    {
        if (currentCache != null) {
            return currentCache.getCacheItem(uri);
        }


        return CacheItem.empty();
    }

    @Override
    public final int getProgress(final String uri)
    {
        if (currentCache != null) {
            return currentCache.getProgress(uri);
        }

        // -1 stands for no progress known when there is no map.
        return -1;
    }

    @Override
    public final CacheItem.CacheState getState(final String uri)
    {
        if (currentCache != null) {
            return currentCache.getState(uri);
        }

        // NONE stands for no state when there is no map.
        return CacheItem.CacheState.NONE;
    }

    public final boolean hasItem(final String uri)
    {
        if (currentCache != null) {
            return currentCache.hasItem(uri);
        }

        return false;
    }

    public final boolean isDownloaded(final String uri)
    {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }

        return false;
    }

    public final String getFilePath(final String key)
    {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }

        return "";
    }

    public final String getAudioUri(final String seriesFile)
    {
        if (currentCache != null) {
            return currentCache.getAudioUri(seriesFile);
        }

        return "";
    }

    public final String getCacheDirectory()
    {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }

        return "";
    }

    public final void setKeep(final String uri, final boolean keep)
    {
        if (currentCache != null) {
            currentCache.setKeep(uri, keep);
        }
    }

    public final void setState(final String key, final CacheItem.CacheState state)
    {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    public final void setProgressAndState(final String uri, final int progress, final CacheItem.CacheState state)
    {
        if (currentCache != null) {
            currentCache.setProgressAndState(uri, progress, state);
        }
    }

    public final void setProgress(final String fileName, final int progress)
    {
        if (currentCache != null) {
            currentCache.setProgress(fileName, progress);
        }
    }

    /**
     * Null-safe, because the pending set is null whenever it is empty.
     */
    final boolean isPending(final String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Static so helper services can fetch a map by cache file name; returns null for a null or
     * empty name or before anything is registered.
     */
    public static AudioCacheMap getCache(final String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }

        return null;
    }

    /**
     * Handles a MERGE_AND_DELETE load. Example: with current file A and loaded file B, B's map
     * absorbs A's entries, becomes current and is registered under A. B's stored file is then
     * deleted, B is marked not found and dropped from the registry. Returns true only when the
     * registry held a map for B.
     */
    private boolean mergeCache(final String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            final AudioCacheMap otherCache = AudioCacheService.getCache(fileName);

            if (otherCache != null) {
                if (otherCache != null) {
                    otherCache.deleteCallback = deleteCallback;
                    otherCache.statusListener = cacheStatusListener;

                    // Entries move from the old current map into the loaded one, never the
                    // reverse.
                    if (otherCache != currentCache && currentCache != null) {
                        otherCache.mergeFrom(currentCache);
                    }

                    currentCache = otherCache;
                    AudioCacheService.registerCache(currentFileName, currentCache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                final File cacheFile = getFileStreamPath(fileName);
                final String cacheFilePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    // The result of this delete is ignored; no broadcast follows it.
                    FileDeleter fdel = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(final boolean result) {

                        }
                    });

                    fdel.execute(new String[] {cacheFilePath});
                }

                // The not-found flag makes later loadAndMerge calls for this name do nothing.
                markNotFound(this, fileName);

                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(fileName);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * A null cache removes the name and an empty name is ignored. The registry is a
     * ConcurrentHashMap, created lazily, which allows access from several threads.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Each broadcast below carries CATEGORY_DEFAULT, like the filters registered in this class.
     * status must be non-null because its name is read.
     */
    final void broadcastStatusChange(final String fileName, final CacheItem.CacheState status)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String filePath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String filePath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fromFile, final String message)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message extra.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String filePath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the instance directly when available. Otherwise it sends ACTION_SAVE_CACHE with
     * ONLY_IF_CHANGED. A freshly created instance has both times at 0, and 0 > 0 is false, so that
     * path saves only if the running instance has recorded changes.
     */
    static void requestSave(final Context context, final AudioCacheService service)
    {
        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    // -- AudioCacheLoaderReceiver --

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Applies loader results. Merge loads go to mergeCache, plain loads only for the current
         * file. Cancel and error results are reported only for the name that is loading.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String act = intent.getAction();

            if ("com.mivorio.dev476632.app493617.AudioCacheLoader.broadcast.LOADED".equals(act)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.mivorio.dev476632.app493617.extra.MERGE_AND_DELETE", false);

                    // On a successful merge, the change time is stamped so the merged map is saved
                    // by the next saveIfChanged.
                    if (merge) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchToFile(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // Stamping the change time makes the loaded state count as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCacheLoader.broadcast.CANCELLED".equals(act)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A cancel for any name other than the loading one is stale and ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCacheLoader.broadcast.ERROR".equals(act)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra("com.mivorio.dev476632.app493617.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are not reported; only an error for the loading name
                // produces a broadcast.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(act)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra("com.mivorio.dev476632.app493617.extra.MERGE_AND_DELETE", false);

                // A missing merge file is flagged so loadAndMerge skips it next time; a missing
                // plain load is reported as a generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // -- AudioCacheSaverReceiver --

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Applies saver results. Each outcome for the in-flight name clears savingFileName and
         * then starts any deferred load.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String act = intent.getAction();

            if ("com.mivorio.dev476632.app493617.AudioCacheSaver.broadcast.SAVED".equals(act)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Results for any other name are stale and are ignored. Only a matching SAVED
                // moves lastSaveTime, to the time its save started.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The TIMESTAMP extra echoes the start time stamped by startSaver; if it is
                    // absent, the current time is used instead.
                    lastSaveTime = intent.getLongExtra("com.mivorio.dev476632.app493617.extra.TIMESTAMP", System.currentTimeMillis());

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    // The deferred load waits until the save ends, because saving and loading
                    // share the registry entries.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCacheSaver.broadcast.ERROR".equals(act)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // -- AudioCacheUpdaterReceiver --

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater results, which FileDownloaderReceiver requests for downloads
         * tagged with a cache file other than the current one. KEY holds the URI and PATH the file
         * path.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String act = intent.getAction();

            if ("com.mivorio.dev476632.app493617.AudioCacheUpdater.broadcast.SAVED".equals(act)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                // PendingIntent.send throws CanceledException when the target no
                                // longer accepts it; that case is ignored here.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads started, the count goes from 2 to 1 and the
                        // notification stays; the second result takes it to 0, which saves and
                        // removes the notification.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            saveIfChanged();
                            hideForegroundNotification();
                        }
                    } else {
                        // Downloads not tracked here are still announced, but leave the counter
                        // alone.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCacheUpdater.broadcast.CANCELLED".equals(act)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.KEY");

                // Cancels and errors from the updater only clear bookkeeping for pending URIs; no
                // broadcast is sent.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        saveIfChanged();
                        hideForegroundNotification();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCacheUpdater.broadcast.ERROR".equals(act)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        saveIfChanged();
                        hideForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. active is true when the job's cache file tag equals the
     * current file. Each branch touches currentCache only when active or when the current map
     * already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String act = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.AUDIO_CACHE_FILENAME");
            final boolean active = fileName != null && fileName.equals(currentFileName);

            if ("com.mivorio.dev476632.app493617.FileDownloader.broadcast.DOWNLOADING".equals(act)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // Marking the URI pending here also tracks downloads reported through this
                // broadcast but not started by startDownload.
                if (fromUri != null && fromUri.length() > 0 && (active || currentCache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev476632.app493617.FileDownloader.broadcast.DOWNLOADED".equals(act)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keep is set true so the downloaded file stays in the cache.
                        currentCache.setKeep(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Taken before the URI is removed from the pending set, since removal
                        // would make isPending false.
                        boolean pending = active || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (pending) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                saveIfChanged();
                                hideForegroundNotification();
                            }
                        }
                    }

                    // A result tagged for another file is also forwarded, even when the block
                    // above already updated the current map for the same URI.
                    if (!active) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The download belongs to another cache file: let the updater record it there
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev476632.app493617.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the original extras are copied, so the autoplay flag and
                            // intent reach the updater and come back in its SAVED result.
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.mivorio.dev476632.app493617.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.mivorio.dev476632.app493617.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev476632.app493617.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.FileDownloader.broadcast.PROGRESS".equals(act)) {
                // Refreshes the foreground notification with the file name and byte counts; it
                // does not change cache state.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (active || currentCache.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app493617.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app493617.extra.TOTAL_BYTES", 0);

                    String filename = "";
                    final String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The shown name is the last path segment. '/' is tried before '\\'. Example:
                    // "/cache/abc.mp3" becomes "abc.mp3", and a path with no separator is shown
                    // whole.
                    if (filePath != null) {
                        int lastPos = filePath.lastIndexOf('/');

                        if (lastPos < 0) {
                            lastPos = filePath.lastIndexOf('\\');
                        }

                        if (lastPos >= 0) {
                            filename = filePath.substring(lastPos + 1);
                        } else {
                            filename = filePath;
                        }
                    }

                    // Both counts are cast to int, so byte values above 2147483647 wrap. Missing
                    // extras default to 0 for both.
                    final Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                    // The same id as startForeground, so this replaces the content of the
                    // foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev476632.app493617.FileDownloader.broadcast.CANCELLED".equals(act)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.hasItem(fromUri)) {
                        // The state is set to CANCELLED before the bookkeeping, so listeners see
                        // the cancel even if the URI was not pending.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        if (active || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                saveIfChanged();
                                hideForegroundNotification();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.FileDownloader.broadcast.ERROR".equals(act)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.hasItem(fromUri)) {
                        // The ERROR state is recorded first; then the downloader's message is
                        // broadcast if it is present and non-empty, otherwise a generic error is
                        // sent.
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }

                        if (active || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                saveIfChanged();
                                hideForegroundNotification();
                            }
                        }
                    }
                }
            }
        }
    }
}
