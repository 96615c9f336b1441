/*
 * Keeps a catalogue of downloaded audio, mapping each source URI to a local path and state, and
 * drives the background services that download, save, load and update that catalogue. Calls such
 * as download, cancelDownload and deleteCachedFile start FileDownloader, FileDeleteTask or the
 * cache services. Their results come back as local broadcasts to four inner receivers, which
 * update the current AudioCacheMap and re-broadcast AudioCache events to the app. The current
 * cache and its file name live in instance fields, while a static map lets a cache be looked up by
 * file name. Each started download enters foreground mode, and the service leaves it and saves
 * unsaved changes once its count of active downloads falls to zero. onCreate must run before
 * anything broadcasts, since it sets up the broadcast manager, the notification channel and the
 * receivers.
 */
package net.mivorio.dev715649.app1007750;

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
 * Implements AudioCacheConnection so that bound clients can query and change the current cache
 * directly, through the ServiceBinder returned by onBind. Clients that only start the service use
 * the action Intents handled in onStartCommand instead.
 */
public class AudioCacheService extends Service
        implements AudioCacheConnection
{

    /**
     * Shared by every instance of the service and created by the first registerCache call with a
     * non-empty name. It is a ConcurrentHashMap, which throws on null keys and values, so
     * registerCache and getCacheByName check the name, and the cache, before touching it.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    
    /**
     * Raised once per download that download() starts. It is lowered by terminal
     * downloader and updater events only for pending or current-file URIs. Foreground mode ends
     * when it reaches zero.
     */
    private int activeDownloads;
    /**
     * URIs whose download this instance started, or saw reported as DOWNLOADING, and has not yet
     * seen end. The set is kept null rather than empty: each terminal handler sets it back to null
     * when it removes the last entry, and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra receiver of status changes, called by statusListener after the STATUS_CHANGE
     * broadcast; while it is null the broadcast is the only notice.
     */
    private AudioCacheConnection.StatusListener listener;
    /**
     * Name of the cache file the current cache belongs to. It stays empty until setCurrentFile
     * picks one, and it is written into each download request so that replies can be matched back
     * to this cache.
     */
    private String currentFilename = "";
    /**
     * Name whose save is running. startSaving uses it to drop a second request for the same name,
     * and AudioCacheSaverReceiver ignores replies for any other name; every matching reply resets
     * it to empty.
     */
    private String savingFilename;
    /**
     * Name whose load is running. startLoading uses it to drop a second request for the same name,
     * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies only act when their name
     * matches it.
     */
    private String loadingFilename;
    /**
     * A non-empty value is loaded by AudioCacheSaverReceiver as soon as the running save replies;
     * startLoading and the LOADED handler clear it when they reach that same name.
     */
    private String queuedFilename = "";
    /**
     * Stamped by statusListener and by both LOADED paths; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when the saver's SAVED reply arrives, not when a save starts. A cancelled or failed save
     * leaves it unchanged, so hasUnsavedChanges stays true and a later saveIfChanged tries again.
     */
    private long lastSaveTime;

    /**
     * Handed to each AudioCacheMap the service creates or adopts. On success it broadcasts DELETED
     * with the URI and path; on failure it broadcasts ERROR carrying the unable_to_delete_file
     * text with the path filled in.
     */
    private AudioCacheMap.EvictionListener deleteCallback
            = new AudioCacheMap.EvictionListener()
            {
                @Override
                public final void onEvicted(String fromUri, String toPath, boolean success)
                {
                    if (success)
                    {
                        broadcastDeleted(fromUri, toPath);
                    }
                    else
                    {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            };

    /**
     * Built when the instance is constructed, with the default size of 1024. onCreate replaces it
     * only when it is null or AudioCacheMap.EMPTY, and it is onCreate that attaches
     * statusListener, which this initializer does not.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached as the statusListener of each cache the service makes current. Every change stamps
     * lastChangeTime, which makes hasUnsavedChanges true so the next saveIfChanged writes the
     * cache. It then broadcasts STATUS_CHANGE with the state's enum name and forwards the change
     * to listener when one is set.
     */
    private AudioCacheConnection.StatusListener statusListener =
            new AudioCacheConnection.StatusListener()
            {
                @Override
                public final void onStatusChanged(String path, CacheItem.CacheState state)
                {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChanged(path, state);
                    if (listener != null)
                    {
                        listener.onStatusChanged(path, state);
                    }
                }
            };

    /**
     * Capacity given to every AudioCacheMap this service creates, whether at construction, in
     * onCreate or in switchToFile.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Counts the download and shows, or replaces, the foreground notification under
     * R.id.audio_download_notification. The PROGRESS handler posts to the same id, so progress
     * updates change this notification instead of adding a second one.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Like every broadcast here, it goes through the LocalBroadcastManager set in onCreate, so
     * only receivers registered with that manager inside this app hear it. The state travels as
     * its enum name, for example READY, so receivers compare strings rather than enum values.
     */
    private void broadcastStatusChanged(String path, CacheItem.CacheState state)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.STATUS", state.name());
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILE", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download in place of starting a transfer, when a URI already has a local file and no
     * replacement was asked for.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from two places once a file lands: by FileDownloaderReceiver for URIs the current cache
     * handles, and by AudioCacheUpdaterReceiver after a different cache was updated.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the eviction callback and by deleteCachedFile after FileDeleteTask reports
     * success.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when the downloader gave
     * no message and for saver and loader failures, so receivers cannot tell from it which file
     * failed.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a displayable message, together with the URI or path it concerns under FILE.
     */
    final void broadcastErrorMessage(String path, String errorMessage)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILE", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Binds a cache to a file name in the static map, or removes the name when cache is null. A
     * null or empty name does nothing. Registering a name that is already in use replaces the
     * earlier cache, which is how a merge rebinds currentFilename to the merged cache.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                if (cachesByName == null)
                {
                    cachesByName = new ConcurrentHashMap<>();
                }
                if (cachesByName != null)
                {
                    if (cache != null)
                    {
                        cachesByName.put(filename, cache);
                    }
                    else
                    {
                        cachesByName.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Returns null both for unknown names and before anything was registered. switchToFile treats
     * that null as the signal to create a fresh cache and start a load.
     */
    public static AudioCacheMap getCacheByName(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                if (cachesByName != null)
                {
                    cache = cachesByName.get(filename);
                }
            }
        }
        return cache;
    }

    /**
     * Records in the private preferences file AudioCacheService that a cache file was missing,
     * under notfound_ followed by the name; for example, old.cache is stored as
     * notfound_old.cache. apply writes to disk in the background, but the in-memory preferences
     * change at once, so isMarkedNotFound sees the mark straight away.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                final SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null)
                {
                    final SharedPreferences.Editor editor = pref.edit();
                    if (editor != null)
                    {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Reads the key that markNotFound writes and returns true when the name carries the mark,
     * despite the local variable's name. It returns false for null, empty or unmarked names.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean found = false;
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                final SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null)
                {
                    found = pref.getBoolean("notfound_" + filename, false);
                }
            }
        }
        return found;
    }

    /**
     * Built once and then reused, so each PROGRESS update changes only the text and progress of
     * the same builder. Its channel id audio_cache matches the channel that onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing
            // keeps the user from swiping the notification away while downloads run.
            notificationBuilder  = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Recreates the set when needed, because the terminal handlers drop it to null once it is
     * empty. Adding a URI twice leaves a single entry, so one terminal event removes it.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * This and the other item accessors down to getItemName forward to currentCache. Once
     * onDestroy has set that field to null, they fall back to false, an empty string,
     * CacheItem.empty() or doing nothing.
     */
    public final boolean isCached(String path)
    {
        boolean isCached = false;
        if (currentCache != null)
        {
            isCached = currentCache.isCached(path);
        }
        return isCached;
    }

    public final boolean containsItem(String path)
    {
        boolean containsItem = false;
        if (currentCache != null)
        {
            containsItem = currentCache.contains(path);
        }
        return containsItem;
    }

    public final CacheItem getCacheItem(String path)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(path);
        }
        return CacheItem.empty();
    }

    public final void setItemSize(String path, int size)
    {
        if (currentCache != null)
        {
            currentCache.setSize(path, size);
        }
    }

    public final void setItemState(String path, CacheItem.CacheState itemState)
    {
        if (currentCache != null)
        {
            currentCache.setState(path, itemState);
        }
    }

    public final void setItemSizeAndState(String path, int size, CacheItem.CacheState state)
    {
        if (currentCache != null)
        {
            currentCache.setSizeAndState(path, size, state);
        }
    }

    public final void setItemFlag(String path, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setCached(path, flag);
        }
    }

    /**
     * Returns an empty string without a cache; otherwise it returns whatever path the cache holds
     * for the URI, which is also the path download checks for an existing file.
     */
    public final String getCachedPath(String fromUri)
    {
        String path = "";
        if (currentCache != null)
        {
            path = currentCache.getPath(fromUri);
        }
        return path;
    }

    public final String getCacheDirectory()
    {
        String dir = "";
        if (currentCache != null)
        {
            dir = currentCache.getDirectory();
        }
        return dir;
    }

    public final String getItemName(String path)
    {
        String name = "";
        if (currentCache != null)
        {
            name = currentCache.getName(path);
        }
        return name;
    }

    /**
     * Saves under currentFilename only when a change was stamped after the last successful save.
     * It is called when the active download count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current cache under the given name whether or not anything changed; a SAVE_CACHE
     * request with ONLY_IF_CHANGED false ends up here.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Registers the cache under the name before starting AudioCacheSaver, because only the name
     * travels in FILENAME and it resolves to this cache through getCacheByName. A second call for
     * the name already being saved is dropped until the saver replies. A call for a different name
     * overwrites savingFilename, so the saver receiver then ignores replies for the earlier name.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCache(filename, cache);

                    intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILENAME", filename);

                    savingFilename = filename;
                    // On Android O and later ContextCompat uses startForegroundService, which
                    // requires the started service to call startForeground soon after starting; on
                    // older versions it falls back to startService.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a name unless that same name is already loading. Unlike saving,
     * loading uses plain startService. Its replies arrive at AudioCacheLoaderReceiver, which
     * resets loadingFilename for the matching name.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILENAME", filename);

                loadingFilename = filename;
                startService(intent);

                // in case a load was queued and is complete
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * The explicit registerCache still binds the name to the current cache when startSaving
     * returns early because a save of that name is already running.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Compares millisecond wall-clock stamps, and equal stamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * With no cache registered under the name, a fresh empty cache becomes current, is registered
     * at once, and a load is started; preserveOld is ignored on this path, so entries in the
     * outgoing cache are not carried over. The loader's LOADED reply later calls back here with
     * preserveOld true. With a registered cache, both listeners are reattached and the cache is
     * adopted, first taking in the outgoing cache's entries when asked and when it is a different
     * instance.
     */
    private void switchToFile(String filename, boolean preserveOld) {
        AudioCacheMap newCache = getCacheByName(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoading(filename);
        } else {
            newCache.evictionListener = deleteCallback;
            newCache.statusListener = statusListener;
            if (preserveOld && currentCache != null) {
                if (newCache != currentCache) {
                    newCache.mergeFrom(currentCache);
                }
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }


    /**
     * Does nothing for the current name or an empty one, and throws for null at length(). When a
     * named file is current, that cache is saved first and the new one is switched in without
     * merging. When no name is set yet, whatever was recorded without a name is merged into the
     * new file's registered cache. For example, with currentFilename empty, two recorded items and
     * b registered, setCurrentFile("b") leaves b holding both items.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrentCache();
                } else {
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Plain download that keeps an existing file and fires no autoplay.
     */
    public final boolean queueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or a transfer was started.
     * It returns false for a null or empty URI, a missing cache, or no network. A pending URI
     * returns before anything changes, so a repeated request neither restarts the transfer nor
     * counts it twice. With replace false, a cached entry whose file still exists is set READY and
     * announced, while a cached entry whose file is gone falls through and is downloaded again.
     */
    public final boolean download(String fromUri, boolean replace, boolean autoPlay, PendingIntent intent)
    {
        if (isDownloadPending(fromUri))
        {
            return true;    // don't mess with it
        }
        if (currentCache != null)
        {
            if (fromUri != null)
            {
                if (fromUri.length() > 0)
                {
                    if (!replace)
                    {
                        if (currentCache.isCached(fromUri))
                        {
                            String path = currentCache.getPath(fromUri);
                            final File file = new File(path);
                            if (file.exists())
                            {
                                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastAlreadyInCache(fromUri, path);
                                return true;
                            }
                        }
                    }
                    if (NetworkUtils.isAvailable())
                    {
                        // The notification is shown and activeDownloads raised only for a download
                        // that is started, so that its terminal event can lower the count again.
                        showForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        // QUEUED is set before the transfer starts; the FileDownloaderReceiver
                        // handlers later move the item to DOWNLOADING, DOWNLOADED, CANCELLED or
                        // ERROR.
                        currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                        // make sure parent directories exist
                        new File(currentCache.getDirectory()).mkdirs();
                        // The generated name is stored in the cache before TO_PATH is read, so
                        // getPath returns the path built from that name.
                        String fileName = currentCache.generateFileName(fromUri);
                        currentCache.setFileName(fromUri, fileName);
                        final Intent serviceIntent = new Intent(this, FileDownloader.class);
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", fromUri);
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH", currentCache.getPath(fromUri));
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.ACCEPT_HEADER", "audio/*");
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY", autoPlay);
                        // AUDIO_CACHE_FILENAME lets each reply be matched to the cache file that
                        // asked for it, even if setCurrentFile has changed the current file in the
                        // meantime.
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.TIMESTAMP", System.currentTimeMillis());
                        if (intent != null)
                        {
                            serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY_INTENT", intent);
                        }
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.OVERWRITE", false);
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        serviceIntent.putStringArrayListExtra("net.mivorio.dev715649.app1007750.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(serviceIntent);
                        // The URI is recorded as pending only after activeDownloads was raised and
                        // the downloader started, so the terminal handlers' isDownloadPending
                        // check finds it and lowers the count once.
                        addPendingDownload(fromUri);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled; for any other state nothing is
     * sent. The cache state is not changed here: it becomes CANCELLED when FileDownloader
     * broadcasts CANCELLED, and that handler also lowers activeDownloads.
     */
    public final void cancelDownload(String fromUri)
    {
        if (currentCache != null)
        {
            if (fromUri != null)
            {
                if (fromUri.length() > 0)
                {
                    CacheItem.CacheState state = currentCache.getState(fromUri);
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                    {
                        final Intent serviceIntent = new Intent("net.mivorio.dev715649.app1007750.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", fromUri);
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.TIMESTAMP", System.currentTimeMillis());
                        serviceIntent.putExtra("net.mivorio.dev715649.app1007750.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        startService(serviceIntent);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever there is a cache, the URI is non-empty and the network is available,
     * even if nothing was cached or deleted; otherwise it returns false. A cached item whose file
     * exists is deleted by FileDeleteTask and the outcome is broadcast later. An item whose file
     * is already gone is marked uncached and READY at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (currentCache != null)
        {
            if (fromUri != null)
            {
                if (fromUri.length() > 0)
                {
                    if (NetworkUtils.isAvailable())
                    {
                        if (currentCache.isCached(fromUri))
                        {
                            final String path = currentCache.getPath(fromUri);
                            if (path != null)
                            {
                                if (path.length() > 0)
                                {
                                    final File file = new File(path);
                                    if (file.exists())
                                    {
                                        // Captures the cache as it is at call time, so the result
                                        // updates the cache that held the item even if
                                        // currentCache has changed before the task finishes.
                                        final AudioCacheMap cache = currentCache;
                                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                        {
                                            @Override
                                            public final void onDeleteResult(boolean success)
                                            {
                                                if (success)
                                                {
                                                    cache.setCached(fromUri, false);
                                                    cache.setState(fromUri, CacheItem.CacheState.READY);
                                                    broadcastDeleted(fromUri, path);
                                                }
                                                else
                                                {
                                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                        // execute returns at once; the listener above runs later
                                        // with the outcome.
                                        task.execute(path);
                                    }
                                    else
                                    {
                                        currentCache.setCached(fromUri, false);
                                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts a load in MERGE_AND_DELETE mode, whose LOADED reply folds the named cache into the
     * current one and deletes its file. The call is skipped for empty names, for names marked
     * missing by an earlier FILE_NOT_FOUND, and for the current file, and it throws for null.
     * Unlike startLoading, it neither checks nor sets loadingFilename, so each call starts a load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILENAME", filename);

            intent.putExtra("net.mivorio.dev715649.app1007750.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles FileDownloader replies. An event concerns the current cache when its
     * AUDIO_CACHE_FILENAME equals currentFilename or when the current cache already holds the URI.
     * The terminal events DOWNLOADED, CANCELLED and ERROR share one pattern: decide whether to
     * lower activeDownloads, drop the URI from pendingDownloads, then lower the count and leave
     * foreground mode when it reaches zero.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = filename != null && filename.equals(currentFilename);
            if ("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (forCurrentFile || currentCache.contains(fromUri))
                        {
                            final String toPath = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH");
                            currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                            // The URI becomes pending here even if download() did not record it,
                            // so its terminal event will lower activeDownloads; clamping the count
                            // at zero keeps it from going negative.
                            addPendingDownload(fromUri);
                            final Intent downloadingIntent = new Intent();
                            downloadingIntent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.DOWNLOADING");
                            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            downloadingIntent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", fromUri);
                            downloadingIntent.putExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH", toPath);
                            broadcastManager.sendBroadcast(downloadingIntent);
                        }
                    }
                }
            }
            if ("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (forCurrentFile || currentCache.contains(fromUri))
                        {
                            final String toPath = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH");
                            currentCache.setCached(fromUri, true);
                            currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            // The PendingIntent given to download comes back as an extra and is
                            // fired only when AUTOPLAY is true; if it was already cancelled, the
                            // exception is ignored.
                            if (intent.getBooleanExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY", false))
                            {
                                final PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null)
                                {
                                    try
                                    {
                                        autoplayIntent.send();
                                    }
                                    catch (PendingIntent.CanceledException ignored)
                                    {
                                    }
                                }
                            }
                            // Whether to lower the count is decided before the URI is removed from
                            // pendingDownloads; deciding after the removal would miss every
                            // pending download.
                            boolean decrement = forCurrentFile || isDownloadPending(fromUri);
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromUri, toPath);
                            // When the count reaches zero, unsaved changes are saved before
                            // stopForeground(true) ends foreground mode and removes the
                            // notification.
                            if (decrement)
                            {
                                activeDownloads--;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }

                // A reply for another cache file is passed to AudioCacheUpdater so that the named
                // cache records the download, even when the current cache also held the URI and
                // was updated above. If the block above already removed the URI from
                // pendingDownloads, the updater's SAVED reply finds it not pending and does not
                // lower the count a second time.
                if (!forCurrentFile) {
                    String path = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                        // filename is not current -- update the appropriate cache by filename, not update the currentCache
                        Intent updateIntent = new Intent("net.mivorio.dev715649.app1007750.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT among
                            // them, are copied into the updater request.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("net.mivorio.dev715649.app1007750.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("net.mivorio.dev715649.app1007750.extra.KEY", fromUri);
                        updateIntent.putExtra("net.mivorio.dev715649.app1007750.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (forCurrentFile || currentCache.contains(fromUri))
                        {
                            // Both values default to 0 when missing and are cast to int for
                            // setProgress, so byte counts above 2,147,483,647 wrap.
                            final long progress = intent.getLongExtra("net.mivorio.dev715649.app1007750.extra.PROGRESS_BYTES", 0);
                            final long total = intent.getLongExtra("net.mivorio.dev715649.app1007750.extra.TOTAL_BYTES", 0);
                            final String toPath = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.TO_PATH");

                            // Only the file name is shown: the text after the last '/' or, when
                            // there is none, after the last backslash. For example,
                            // /data/cache/track.mp3 shows as track.mp3. A path with neither
                            // separator is shown whole, and a null path gives empty text.
                            String name = "";
                            if (toPath != null)
                            {
                                int lastSlash = toPath.lastIndexOf('/');
                                if (lastSlash < 0)
                                {
                                    lastSlash = toPath.lastIndexOf('\\');
                                }
                                name = toPath;
                                if (lastSlash >= 0)
                                {
                                    name = name.substring(lastSlash + 1);
                                }
                            }
                            Notification notification = getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                            // Reuses the foreground notification's id, so the content of that
                            // notification is replaced rather than a second one being posted.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }
            if ("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (forCurrentFile || currentCache.contains(fromUri))
                        {
                            // Same pattern as DOWNLOADED, but without a broadcast of its own;
                            // listeners learn of the cancellation through the STATUS_CHANGE that
                            // setState triggers via statusListener.
                            currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                            boolean decrement = false;
                            if (forCurrentFile || isDownloadPending(fromUri))
                            {
                                decrement = true;
                            }
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            if (decrement)
                            {
                                activeDownloads--;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
            if ("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (forCurrentFile || currentCache.contains(fromUri))
                        {
                            // Forwards the downloader's message, with the URI under FILE, or sends
                            // the generic error when the message is missing or empty, then settles
                            // the count in the same way as the other terminal events.
                            currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                            final String message = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.ERROR_MESSAGE");
                            if (message != null && message.length() > 0)
                            {
                                final Intent errorIntent = new Intent();
                                errorIntent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("net.mivorio.dev715649.app1007750.extra.ERROR_MESSAGE", message);
                                errorIntent.putExtra("net.mivorio.dev715649.app1007750.extra.FILE", fromUri);
                                broadcastManager.sendBroadcast(errorIntent);
                            }
                            else
                            {
                                broadcastError();
                            }
                            boolean decrement = false;
                            if (forCurrentFile || isDownloadPending(fromUri))
                            {
                                decrement = true;
                            }
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            if (decrement)
                            {
                                activeDownloads--;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belonged to a cache other than the
     * current one. The URI comes back in KEY and the path in PATH, the names the DOWNLOADED
     * forwarder set. Only URIs still in pendingDownloads lower activeDownloads, so a download
     * already counted by FileDownloaderReceiver is not counted again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev715649.app1007750.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.KEY");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        final String toPath = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.PATH");
                        if (intent.getBooleanExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY", false))
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }
                        if (isDownloadPending(fromUri)) {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromUri, toPath);
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            // Not pending here: the download is still announced, but the count is
                            // left alone.
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }
                }
            }
            // Cancelled and failed updates send no broadcast of their own; they only settle the
            // count for a URI that is still pending.
            if ("net.mivorio.dev715649.app1007750.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.KEY");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (isDownloadPending(fromUri)) {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("net.mivorio.dev715649.app1007750.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.KEY");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (isDownloadPending(fromUri)) {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies and ignores any whose FILENAME is not savingFilename, such
     * as one for a save that a later name replaced. SAVED, CANCELLED and ERROR each clear
     * savingFilename, so the next save of that name can start, and each then starts any queued
     * load. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1007750.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFilename = "";

                        // if another file is waiting to load, now that the save operation has completed, load it
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoading(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
            if ("net.mivorio.dev715649.app1007750.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";

                        // if another file is waiting to load, now that the save operation has completed, load it
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoading(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
            if ("net.mivorio.dev715649.app1007750.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";

                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoading(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in the two modes selected by the MERGE_AND_DELETE extra on
     * the request: a normal load of the current file, or a merge started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
                if (filename != null) {
                    if (filename.length() > 0) {
                        // Merge mode: the cache registered under filename takes in the current
                        // cache, becomes current, and stays saved under currentFilename. The
                        // source file is then deleted, the name is marked not found so
                        // loadAndMerge will not load it again, and its static entry is removed.
                        // For example, with a.cache current, loadAndMerge("old.cache") leaves the
                        // items of both under a.cache and removes old.cache. If no cache is
                        // registered under the name, nothing changes and no LOADED broadcast is
                        // sent.
                        if (intent.getBooleanExtra("net.mivorio.dev715649.app1007750.extra.MERGE_AND_DELETE", false)) {
                            boolean merged = false;
                            if (filename != null && filename.length() > 0) {
                                if (!filename.equals(currentFilename)) {
                                    AudioCacheMap newCache = AudioCacheService.getCacheByName(filename);
                                    if (newCache != null) {
                                        newCache.evictionListener = deleteCallback;
                                        newCache.statusListener = statusListener;
                                        if (newCache != currentCache && currentCache != null) {
                                            newCache.mergeFrom(currentCache);
                                        }
                                        currentCache = newCache;
                                        // Rebinds currentFilename to the merged cache, so a later
                                        // save of the current name writes the merged entries.
                                        registerCache(currentFilename, currentCache);
                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory; the result of the delete is
                                        // ignored.
                                        File file = getFileStreamPath(filename);
                                        String path = file.getAbsolutePath();
                                        if (file.exists()) {
                                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public final void onDeleteResult(boolean success) {
                                                    // ignore
                                                }
                                            });
                                            task.execute(path);
                                        }
                                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                        if (filename != null && filename.length() > 0) {
                                            if (cachesByName != null) {
                                                cachesByName.remove(filename);
                                            }
                                        }
                                        merged = true;
                                    }
                                }
                            }
                            if (merged) {
                                // Stamping lastChangeTime makes the merge count as an unsaved
                                // change, so the next saveIfChanged writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        } else {
                            // Normal mode acts only when the loaded name is still the current
                            // file. switchToFile with preserveOld true then adopts the cache
                            // registered under the name, taking in anything recorded in the cache
                            // that was current while the load ran.
                            if (filename.equals(currentFilename)) {
                                switchToFile(filename, true);
                                if (filename.equals(queuedFilename)) {
                                    queuedFilename = "";
                                }
                                // Stamped so that the adopted and merged cache counts as changed
                                // and is written by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                loadingFilename = "";
                            }
                        }
                    }
                }
            }

            if ("net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }

            // In merge mode a missing file is only remembered through markNotFound, so
            // loadAndMerge skips that name from then on. In normal mode it ends the matching load
            // with the generic error broadcast.
            if ("net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
                if (intent.getBooleanExtra("net.mivorio.dev715649.app1007750.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Errors during a merge load are dropped without a broadcast; only a normal load of
            // the matching name reports one.
            if ("net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
                if (!intent.getBooleanExtra("net.mivorio.dev715649.app1007750.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent only after the saver's SAVED reply for the name being saved.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancellations from both the saver and the loader use this one action, with only the file
     * name to tell them apart.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1007750.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False while the set is null, which is how it is kept when empty, and false for a null URI.
     */
    final boolean isDownloadPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private NotificationManager notificationManager;
    /**
     * Package-visible and set in onCreate; every broadcast method in the class sends through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only while that receiver is registered: onCreate creates and
     * registers it, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Prepares everything the requests and replies rely on. NetworkUtils is given the application
     * context rather than the service, the local broadcast and notification managers are fetched,
     * and on Android O and later the audio_cache channel used by the notification builder is
     * created. It then makes sure a cache exists with statusListener attached and registers the
     * four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkUtils.context = getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_LOW shows the notification without sound, and the channel is kept off the
            // lock screen with no badge, lights or vibration.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or EMPTY cache so that the receivers registered below always have a
        // cache to update.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1007750.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1007750.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev715649.app1007750.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1007750.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load guards are reset as the receivers that clear them are
                // registered, so the first save or load of any name can start.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1007750.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev715649.app1007750.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1007750.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each action is tested in its own if rather than an else chain, and a given action string
     * matches one of them at most. START and SET_ITEM start or keep the service running without
     * further work. A start Intent without an action throws at equals. START_NOT_STICKY means the
     * system does not restart the service with a null Intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev715649.app1007750.AudioCache.action.START"))
        {
            // nothing to do
        }

        if (action.equals("net.mivorio.dev715649.app1007750.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaving
            // receives a null or empty name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev715649.app1007750.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        }

        if (action.equals("net.mivorio.dev715649.app1007750.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FILENAME");
            // The same fallback as for saving; with no name at all, startLoading does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoading(filename);
        }

        if (action.equals("net.mivorio.dev715649.app1007750.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }

        // The request's OVERWRITE extra becomes download's replace flag, while the Intent that
        // download sends to FileDownloader always carries OVERWRITE false.
        if (action.equals("net.mivorio.dev715649.app1007750.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI"),
                    intent.getBooleanExtra("net.mivorio.dev715649.app1007750.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY_INTENT"));
        }
        
        // The returned flag is dropped; the outcome reaches clients only as DELETED or ERROR
        // broadcasts, or as a state change.
        if (action.equals("net.mivorio.dev715649.app1007750.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Unregisters the receivers first so that no reply reaches the cache being torn down. It then
     * saves unsaved changes, which still needs currentCache and currentFilename, and detaches both
     * listeners, so that the cache, which the static map can still reach, no longer calls into
     * this instance. With currentCache null afterwards, the item accessors return their defaults.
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
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

}
