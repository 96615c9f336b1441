/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time. Each step's PlaylistStatus is written both to a volatile field and to private
 * SharedPreferences, and each outcome goes out as a LocalBroadcastManager broadcast. Load and save
 * go through a Playlist.PlaylistLoader; expand builds a new playlist with a
 * Playlist.PlaylistExpander from four string-array resources. The static currentPlaylist is shared
 * state: a successful load or expand replaces it, and expand and save read it, so either one fails
 * with an error broadcast while it is null. Cancel intents are acted on in onStartCommand on the
 * main thread, setting flags that the worker checks after loading or expanding returns.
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

public class Audio567657_PlaylistManager extends IntentService {
    /**
     * Prefix for both the incoming actions and the outgoing broadcast actions; getActionPrefix
     * exposes it so receivers can match broadcasts. Extras use the separate EXTRA_BASE prefix.
     */
    private static final String ACTION_BASE = "net.mivorio.dev715649.app1007750.Audio567657.PlaylistManager.";
    private static final String EXTRA_BASE = "net.mivorio.dev715649.app1007750.PlaylistManager.";
    /**
     * Name of the preferences file that keeps the status under key STATUS, so the status outlives
     * this service instance and other components can read it through getStatus.
     */
    private static final String STATUS_PREFS = "net.mivorio.dev715649.app1007750.Audio567657.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_MAX_AGE = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = ACTION_BASE + "broadcast.ERROR";

	static final String STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;

	private static Playlist currentPlaylist;		
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = ctxt.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Puts a max age of 0, which loadPlaylist treats as accepting a file of any age. An intent
	 * without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio567657_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filepath);
	    intent.putExtra(EXTRA_MAX_AGE, 0L);
	    return intent;
	}
	
	/**
	 * These checks read the last committed status, not whether a service instance is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
	}
	
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so the status is stored before the caller goes on to send its
     * broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(key, status.name());
				statusEditor.commit();
			}
		}
	}
	
	/**
	 * Mirrors the last persisted status; sendError and sendPlaylistNotLoaded put its name into
	 * their broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		
	/**
	 * These fields are volatile because onStartCommand and onDestroy use them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; once true, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio567657_PlaylistManager() {
		super("Audio567657_PlaylistManager");
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone while status is SAVING, so destroying the service
		// does not cancel a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING before any loader is
                // created.
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFile, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAge);
                // Cancellation is checked after the load returns and wins over the result. A
                // playlist already built, and already passed to AudioService inside loadPlaylist,
                // is then reported as CANCELLED_LOADING and is not made current.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(playlistFile, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    sendPlaylistLoaded(playlistFile, loadedPlaylist);
                    return;
                }
                // The not-loaded broadcast carries the status that loadPlaylist left: STALE,
                // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported a failure
                // without throwing.
                sendPlaylistNotLoaded(playlistFile);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so a concurrent setCurrentPlaylist does not
                // change the source partway through the expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The caller must supply all four resource ids. A missing extra leaves 0,
                    // which getStringArray cannot resolve.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveExpanded = ((! "".equals(expandedFile)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (! cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before building, so a cancel
                                // arriving during addTracks or build can reach it from
                                // onStartCommand.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(resIdFiles);
                                    String[] titles = resources.getStringArray(resIdTitles);
                                    String[] descriptions = resources.getStringArray(resIdDescriptions);
                                    String[] typeIds = resources.getStringArray(resIdTypes);
                                    // The expanded playlist keeps the source's folder, author, tag
                                    // and extra.
                                    expander.folder = playlist.folder;
                                    expander.author = playlist.author;
                                    expander.tag = playlist.tag;
                                    expander.extra = playlist.extra;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, typeIds).build();
                                }
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    }
                    // If the expander was cancelled, the result is CANCELLED_EXPANDING even when
                    // build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                    // Order: status EXPANDED, notify AudioService, broadcast (which replaces
                    // currentPlaylist), then the optional save. The save moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist);
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, expandedFile);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                // Reached only when currentPlaylist is null, so the error carries neither a
                // filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current at this moment to the filename extra; savePlaylist
                // sets SAVING again itself because the expand path calls it directly.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
	}

	private void savePlaylist(Playlist playlist, String filepath) {
        if (playlist == null || filepath == null || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filepath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field so onDestroy can see it; onDestroy skips cancelling it while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filepath);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filepath);
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filepath, null);
    }

    /**
     * Returns a playlist only when the loaded data is fresh enough; returns null on stale data, a
     * missing file, an I/O error, a cancellation or a failure.
     */
    private Playlist loadPlaylist(String filepath, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment the load starts, not from when it ends.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filepath);
                if (! loader.isCancelled() && ! loader.isFailed()) {
    				long age = loadStartTime - loader.timestamp;
    				// Example: with maxAge 86,400,000 (one day) and a timestamp 1,000 ms before
    				// start, age is 1,000, so the data is fresh. A timestamp later than start
    				// gives a negative age and counts as stale unless maxAge is 0 or less.
    				if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
    					playlist = loader.build(this);
    					setStatus(PlaylistStatus.FRESH);
    			    	// AudioService is told here, before onHandleIntent checks for
    			    	// cancellation.
    			    	AudioService.onPlaylistLoaded(playlist);
    				} else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
		    } catch (FileNotFoundException fnf) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other components replace the shared playlist, for example before sending an expand or
	 * save intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Keeps the field and the persisted value in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

	private void sendPlaylistLoaded(String filepath, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Making a loaded playlist current happens only here, as a side effect of the
            // broadcast.
            currentPlaylist = loadedPlaylist;
			broadcast.putExtra(EXTRA_FILENAME, filepath);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void sendPlaylistSaved(String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = expandedPlaylist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
		}
	}
		
	/**
	 * Includes the status name so receivers can tell a STALE file from a NOT_FOUND one.
	 */
	private void sendPlaylistNotLoaded(String filepath) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The status is always included; the filename and playlist id are added only when non-null, so
	 * receivers must handle either extra being absent.
	 */
	private void sendError(String filepath, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filepath != null) {
			broadcast.putExtra(EXTRA_FILENAME, filepath);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(broadcast);
	}
	
}
