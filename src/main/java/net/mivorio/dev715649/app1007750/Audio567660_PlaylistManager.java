/*
 * Runs playlist loading, expanding and saving one intent at a time on the service's worker thread,
 * and keeps the result in a static current playlist that callers read and replace through the
 * static accessors. Each step records its progress in a volatile status field and also in private
 * shared preferences, so other components can poll it through readStatus without holding an
 * instance. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or a generic
 * error that carries the status name. A cancel intent is acted on in onStartCommand on the main
 * thread. It sets flags and marks the active loader or expander cancelled, and the worker checks
 * these after each step.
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

public class Audio567660_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ""
			+ "net.mivorio.dev715649.app1007750.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_PLAYLIST_MGR = ""
			+ "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by every instance of the service. It is replaced after a successful load or
	 * expansion, and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it in step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader is created for each load and each save. onStartCommand and onDestroy may mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand. The worker checks it after a load and before
	 * an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
	 * accepted. An intent that lacks the extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctxt,
				Audio567660_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	public static String getPrefix() {
		return "net.mivorio.dev715649.app1007750.Audio567660.PlaylistManager.";
	}

	/**
	 * Reads the stored status rather than the field, so the answer still holds after the service
	 * instance is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus curStatus = readStatus(ctxt);
		return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus curStatus = readStatus(ctxt);
		return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gives UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctxt.getSharedPreferences(
				PREFS_PLAYLIST_MGR, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusStr = prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}

		return result;
	}

	/**
	 * commit writes synchronously, so the new status is visible to readStatus on other threads
	 * once setStatus returns.
	 */
	private void writeStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MGR,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(pref, status.name());
				ed.commit();
			}
		}
	}

	public Audio567660_PlaylistManager() {
		super("Audio567660_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress load is cancelled, but a loader that is saving while the status is SAVING
		// is left to finish.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (ACTION_SAVE.equals(action)) {
				// Saves the shared current playlist. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent. createLoadIntent always
				// sends 0.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails at once without touching the loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// Cancellation is checked before the result, so a playlist built just before a
					// cancel is dropped. A cancelled expander left over from an earlier expand in
					// this instance also counts.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING if the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a snapshot of the shared playlist so the expansion works from one fixed
				// source even if the static field changes.
				Playlist origPlaylist = currentPlaylist;
				String origId = null;
				if (origPlaylist != null) {
					origId = origPlaylist.id;

					// Each of the four ids must name a string-array resource. The default of 0
					// would make getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables the save. A null filename with the flag set
					// still reaches savePlaylist, which then broadcasts ERROR_SAVING after the
					// expansion succeeds.
					final boolean saveAfterExpanding
							= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Keeps the original id and title, and the folder, author, tag and
							// extra are copied below, so the expanded playlist keeps the source's
							// metadata.
							expander =
									new Playlist.PlaylistExpander(
											origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] desc = resources
										.getStringArray(descResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.folder = origPlaylist.folder;
								expander.author = origPlaylist.author;
								expander.tag = origPlaylist.tag;
								expander.extra = origPlaylist.extra;

								playlist = expander.addTracks(files, titles, desc, trackTypes)
										.build();
							}
						}
					}

					// A cancel that arrives during the build wins even when a playlist was
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origId);
					} else if (playlist != null) {
						// The status is set and AudioService is told before the broadcast, and the
						// shared playlist is replaced just before sending it.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// Runs on the same worker thread after the broadcast. The status then
						// moves to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origId);
					}
				} else {
					// With no current playlist, the error broadcast carries only the status,
					// because origId is null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued to the worker, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before the load, so reading time does not add to the age.
				// Example: maxAgeMs 86400000 with a file timestamp two days old gives age
				// 172800000, which exceeds the limit, so the status is STALE and null is returned.
				final long now = System.currentTimeMillis();

				fileLoader.load(this, filename);
				long age = now - fileLoader.timestamp;
				// A cancelled or failed load leaves the status unchanged and returns null.
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					// A positive max age rejects files older than it or dated in the future.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						result = fileLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to keep NOT_FOUND distinct.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Also reached when save throws IOException, since success is set only after a save
		// completes.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the failure status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
