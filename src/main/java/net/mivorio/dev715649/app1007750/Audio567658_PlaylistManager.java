/*
 * Runs playlist load, expand and save jobs, one intent at a time, on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so static helpers can check progress from
 * any ContextWrapper without binding to the service. The last loaded or expanded playlist is kept
 * in a static field, and expand and save requests read it from there, so they only work after a
 * playlist has been loaded or set. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the loader and expander that the worker thread is using.
 */
package net.mivorio.dev715649.app1007750;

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

public class Audio567658_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, so it is volatile
     * so the worker sees the change.
     */
    private volatile boolean cancelled;

    /**
     * The in-memory copy of the last status. broadcastError and broadcastPlaylistNotLoaded read it
     * for their STATUS extra, and onDestroy reads it to decide what to cancel.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and by each save, so cancellation affects whichever job ran most
     * recently.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio567658_PlaylistManager() {
        super("Audio567658_PlaylistManager");
    }

    /**
     * Updates both the field and the stored preference, so getStatus() callers outside the service
     * see the same value. The key is STATUS_FIELD, which getStatus() reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_FIELD, status);
    }

    /**
     * Builds an explicit intent that targets this service, and the caller starts it. Because the
     * max age is 0, the staleness check in loadPlaylist is skipped.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio567658_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no age limit
        return i;
    }

    public static String getPrefix() {
        return "net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager" + ".";
    }

    /**
     * Static fields initialise in text order, so PREFIX is ready before the ACTION_ and BROADCAST_
     * names below are built from it.
     */
    private static final String PREFIX = getPrefix();

    /**
     * Extras use their own fixed prefix rather than PREFIX, so any code that builds or reads these
     * extras must use this exact string.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev715649.app1007750.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED
            = PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR
            = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_NAME = "net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager";

    private static final String STATUS_FIELD = "STATUS";

    /**
     * commit() writes synchronously, so the new status is on disk before the broadcast that
     * follows. Its boolean result is ignored.
     */
    private void storeStatus(String name, PlaylistStatus value) {
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored preference, not the field, so it works for callers outside the service.
     * With no stored key the result is UNKNOWN. valueOf throws IllegalArgumentException for a name
     * that is not a PlaylistStatus constant, but storeStatus only writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(STATUS_FIELD)) {
                String statusValue =
                        settings.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    /**
     * Each of these helpers does one preference read and then compares the result, so the answer
     * can be out of date as soon as it returns.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Loading sets LOADING first. loadPlaylist then replaces it with STALE, FRESH,
            // NOT_FOUND or ERROR_LOADING, or leaves it unchanged when the loader is cancelled or
            // fails.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is missing.
                long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    // The status must be set before broadcastError, because broadcastError copies
                    // the current status into its STATUS extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Three cancellation sources are checked before the result is used, so a
                    // playlist that finished loading after a cancel is thrown away instead of
                    // being broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((loader != null) && loader.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // When the load succeeds, the status is already FRESH from loadPlaylist,
                        // and the broadcast also stores the playlist as the loaded one.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {  // playlist == null
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();

                if (playlist != null) {
                    // Saved before expanding, so the later error broadcasts still carry the id.
                    String playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is missing. getStringArray
                    // rejects 0 with Resources.NotFoundException, so callers must supply all four
                    // ids.
                    int resIdForFiles =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdForTitles =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdForDescriptions =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdForTrackTypes =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag extra and a filename that is not
                    // empty.
                    boolean saveAfterExpanding =
                            (!"".equals(filename))
                                    && intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false
                                    );

                    Playlist expandedPlaylist = null;
                    // An earlier cancel stops the work before any resources are read. The method
                    // returns here so nothing after it runs.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the volatile field so that onStartCommand and onDestroy
                            // can cancel it while addTracks or build is still running.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(resIdForFiles);
                                String[] titles = resources.getStringArray(resIdForTitles);
                                String[] descriptions = resources.getStringArray(resIdForDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdForTrackTypes);
                                // Reads the volatile field once, so the setup and the chained
                                // build all act on the same expander.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.folder = playlist.folder;
                                currentExpander.author = playlist.author;
                                currentExpander.tag = playlist.tag;
                                currentExpander.extra = playlist.extra;
                                expandedPlaylist = currentExpander
                                        .addTracks(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checking isCancelled first means that a cancel arriving during build wins
                    // over a finished result.
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first. Then the broadcast stores the expanded
                            // playlist as the loaded one, and the save runs last, so a save
                            // failure does not undo the expansion.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {  // (expandedPlaylist == null)
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status becomes SAVING before the input is checked. savePlaylist then moves it to
                // SAVED or ERROR_SAVING, and a null playlist or empty filename goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker thread is still busy with an earlier job. The cancel intent is then still
        // passed to super and reaches onHandleIntent, which does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist is stored before sending, so receivers that call
            // getLoadedPlaylist see this playlist.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
        // loader failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later save or expand uses the
            // expanded version.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The filename and playlist id are added only when they are not null. Receivers must therefore
     * allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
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

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so the broadcast helpers can
        // assume this is set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless a save is in progress.

        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel the expander if it is still working.

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns null on staleness, cancellation, a failed loader, a missing file or an I/O error,
     * each setting its own status. Age is measured from the start of this call. For example, with
     * timestamp 30 min earlier, elapsed is 1,800,000 ms, within the 86,400,000 ms default. A
     * negative elapsed time, meaning a timestamp in the future, counts as stale.
     */
    private Playlist loadPlaylist(String resourceOrPath, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Assigned to the field before load starts, so a cancel intent can mark this loader as
        // cancelled while the load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimestamp = System.currentTimeMillis();

                loader.load(this, resourceOrPath);
                // A cancelled or failed loader returns null without changing the status.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long elapsedMilliseconds =
                            currentTimestamp - loader.timestamp;

                    // A max age of 0 or less turns off the staleness check, so any timestamp is
                    // accepted.
                    if (maxAgeMilliseconds > 0L) {
                        if ((elapsedMilliseconds < 0L) ||
                                (elapsedMilliseconds > maxAgeMilliseconds)) {
                            // Playlist is stale.  Don't return it.
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent broadcasts the load, so the
                    // playback side has the playlist first.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now points at this save, so onDestroy, which skips cancelling while
            // the status is SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached by bad input or by an IOException during save. Both report ERROR_SAVING with the
        // filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
