/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from four string-array resources, and saves it. Each step
 * records a PlaylistStatus through setStatus, both in mPlaylistStatus and in private
 * SharedPreferences, so the static readStatus helpers can report progress from any ContextWrapper
 * without a service instance. Results go out as local broadcasts whose actions and extra keys are
 * ACTION_PREFIX or EXTRAS_PREFIX plus a base name. A loaded or expanded playlist replaces the
 * static mCurrentPlaylist before its broadcast is sent, and AudioService is told of it. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the volatile fields that
 * the worker checks.
 */
package net.mivorio.dev715649.app1007750;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567659_PlaylistManager extends IntentService {

	/**
	 * Full action and broadcast names are this prefix plus a base name, e.g. ACTION_LOAD is
	 * ACTION_PREFIX + "action.LOAD"; getActionPrefix hands the prefix out so callers can rebuild
	 * full names from the protected base constants.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev715649.app1007750.Audio567659.PlaylistManager.";

	/**
	 * Extra keys use their own prefix, separate from ACTION_PREFIX, so EXTRA_FILENAME is
	 * EXTRAS_PREFIX + "FILENAME".
	 */
	private static final String EXTRAS_PREFIX = "net.mivorio.dev715649.app1007750.PlaylistManager.extra.";

	protected static final String ACTION_BASE_LOAD = "action.LOAD";
	protected static final String ACTION_LOAD = ACTION_PREFIX + ACTION_BASE_LOAD;

	protected static final String BROADCAST_BASE_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_BASE_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_BASE_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_BASE_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_BASE_PLAYLIST_SAVED;
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_BASE_PLAYLIST_LOADED;
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_BASE_PLAYLIST_NOT_LOADED;
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_BASE_PLAYLIST_EXPANDED;
	private static final String BROADCAST_BASE_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_BASE_ERROR;

	protected static final String EXTRA_BASE_FILENAME = "FILENAME";
	protected static final String EXTRA_FILENAME = EXTRAS_PREFIX
			+ EXTRA_BASE_FILENAME;

	protected static final String EXTRA_BASE_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX
			+ EXTRA_BASE_MAX_AGE_MILLISECS;

	protected static final String EXTRA_BASE_PLAYLIST_ID = "PLAYLIST_ID";
	protected static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX
			+ EXTRA_BASE_PLAYLIST_ID;

	/**
	 * Carries a PlaylistStatus as its name() string, not as the enum, in error and not-loaded
	 * broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Expand intents carry the resource IDs of four string arrays; an ID that is absent reads as 0
	 * in onHandleIntent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX
			+ "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX
			+ "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX
			+ "TRACK_TYPES_RES_ID";

	// One day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	private static final String ACTION_BASE_SAVE = "action.SAVE";

	private static final String ACTION_SAVE = ACTION_PREFIX + ACTION_BASE_SAVE;

	private static final String ACTION_BASE_CANCEL = "action.CANCEL";

	private static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_BASE_CANCEL;

	private static final String PREFS_NAME = "net.mivorio.dev715649.app1007750.Audio567659.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String ACTION_BASE_EXPAND = "action.EXPAND";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_BASE_EXPAND;

	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * setCurrentPlaylist and getCurrentPlaylist callers; onHandleIntent writes it on the worker
	 * thread.
	 */
	private static Playlist mCurrentPlaylist;
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus mPlaylistStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand on a cancel intent and never cleared, so every later load or
	 * expand handled by this instance reports cancellation.
	 */
	private volatile boolean mCancelled;

	/**
	 * Replaced for each load or save and kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;

	/**
	 * Created for each expand and kept in a field for the same cross-thread cancellation as
	 * mPlaylistLoader.
	 */
	private volatile Playlist.PlaylistExpander mPlaylistExpander;

	public Audio567659_PlaylistManager() {
		super("Audio567659_PlaylistManager");
	}

	/**
	 * Create an Intent that starts playlist load
	 * 
	 * @param context
	 *            The context that will create the intent
	 * @param fileName
	 *            The name of the playlist file
	 * @return An Intent for loading a playlist from a file
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Explicit intent aimed at this service; a max age of 0 turns the staleness check off,
		// while an intent without that extra gets the one-day default in onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio567659_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Load a playlist
	 * 
	 * @param filename
	 *            The name of the playlist file
	 * @param max_age_millisecs
	 *            The maximum age of the file, or 0 for any age
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		mPlaylistLoader = new Playlist.PlaylistLoader();

		if (mPlaylistLoader != null) {
			try {
				// The time is taken before loading, so age counts from the request: with the
				// one-day limit of 86400000 ms and a file stamped 90000000 ms earlier, 90000000 >
				// 86400000 gives STALE and a null result.
				final long current_millisecs = System.currentTimeMillis();
				mPlaylistLoader.load(this, filename);
				// A cancelled or failed load sets no status here and returns null; onHandleIntent
				// then sends either a cancellation or a not-loaded broadcast.
				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.isFailed()) {
					final long age_millisecs = current_millisecs - mPlaylistLoader.timestamp;
					// A negative age, meaning a timestamp after the request time, also counts as
					// stale; with max_age_millisecs of 0 any age is accepted.
					if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = mPlaylistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught ahead of its superclass IOException; it
				// maps to NOT_FOUND with no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads the value setStatus persisted; if the key was never written, the result stays
		// UNKNOWN.
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			// valueOf needs the stored string to be an enum constant name, as saveStatus writes
			// it; any other value throws IllegalArgumentException.
			status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Sent through LocalBroadcastManager, so only receivers registered in this process see it.
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		mLocalBroadcastManager.sendBroadcast(broadcast_intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_STATUS, mPlaylistStatus.name());
		// Filename and playlist ID are added only when non-null, so receivers must treat both as
		// optional; the status extra is always present.
		if (filename != null) {
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mLocalBroadcastManager.sendBroadcast(broadcast_intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling worker thread, so readStatus sees the
				// new value once setStatus returns.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio567659_PlaylistManager.mCurrentPlaylist = playlist;
	}

	/**
	 * Save a playlist
	 * 
	 * @param playlist
	 *            The playlist to be saved
	 * @param fileName
	 *            The name of the file to save it in
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Save playlist if a file name is given
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// A null playlist or a null or empty file name fails at once with ERROR_SAVING and an
			// error broadcast that carries no playlist ID.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist for writing; storing it in mPlaylistLoader lets
			// a cancel request reach it.
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader != null) {
				try {
					mPlaylistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Both copies change together: code inside the service reads the field, other components
		// read the preference through readStatus.
		mPlaylistStatus = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return Audio567659_PlaylistManager.mCurrentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio567659_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Reads the persisted status, so it reflects the last step recorded by any instance, even
		// one already destroyed.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only while it is still loading or saving and the status is
		// not SAVING, so a save in progress is not flagged here.
		if (mPlaylistStatus != PlaylistStatus.SAVING && mPlaylistLoader != null
				&& (mPlaylistLoader.isLoading() || mPlaylistLoader.isSaving())) {
			mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending())) {
			mPlaylistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load the playlist
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				Playlist new_playlist = null;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies; createLoadIntent passes 0 to
				// accept any age.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

				// If no file specified
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				/* Otherwise load the playlist */
				{
					new_playlist = loadPlaylist(filename, max_age_millisecs);
					// Report cancellation if the service, the loader or the
					// expander was cancelled, otherwise report the result
					if (mCancelled
							|| (mPlaylistLoader != null && mPlaylistLoader.isCancelled())
							|| (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						// Cancellation wins over any result: a built playlist is not stored in
						// mCurrentPlaylist, though loadPlaylist has already passed it to
						// AudioService.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (new_playlist != null) {
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so a receiver calling getCurrentPlaylist sees the
						// new playlist.
						mCurrentPlaylist = new_playlist;
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
						mLocalBroadcastManager.sendBroadcast(broadcast_intent);
					} else {
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						broadcast_intent.putExtra(EXTRA_STATUS, mPlaylistStatus.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						mLocalBroadcastManager.sendBroadcast(broadcast_intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is recorded first, so isExpanding and the combined checks report it
				// while the work runs.
				setStatus(PlaylistStatus.EXPANDING);
				/* Expand current playlist */
				final Playlist current_playlist = mCurrentPlaylist;
				String old_playlist_id = null;
				Playlist expanded_playlist = null;
				String out_filename = null;
				boolean save = false;
				if (current_playlist != null) {
					old_playlist_id = current_playlist.id;
					// Each ID defaults to 0 when absent, and Resources.getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so all four must
					// be supplied.
					final int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descs_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					out_filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null out_filename passes this test, and savePlaylist then reports
					// ERROR_SAVING; an empty name turns saving off.
					save = (!"".equals(out_filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion started ends here with
					// CANCELLED_EXPANDING, and no new expander is created.
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current_playlist.id);
						return;
					} else if (current_playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							mPlaylistExpander = new Playlist.PlaylistExpander(
									current_playlist.id, current_playlist.title);
							if (mPlaylistExpander != null) {
								final String[] files_array = resources.getStringArray(files_res);
								final String[] titles_array = resources.getStringArray(titles_res);
								final String[] descs_array = resources.getStringArray(descs_res);
								final String[] types_array = resources.getStringArray(track_types_res);
								// The ID and title go through the constructor; the remaining
								// metadata is copied from the current playlist here.
								mPlaylistExpander.folder = current_playlist.folder;
								mPlaylistExpander.author = current_playlist.author;
								mPlaylistExpander.tag = current_playlist.tag;
								mPlaylistExpander.extra = current_playlist.extra;
								expanded_playlist = mPlaylistExpander.addTracks(
										files_array,
										titles_array,
										descs_array,
										types_array
										).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist_id);
					} else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order matters: AudioService gets the playlist, mCurrentPlaylist is
						// replaced before the broadcast, and saving runs last, so SAVING and then
						// SAVED or ERROR_SAVING follow EXPANDED.
						AudioService.onPlaylistExpanded(expanded_playlist);
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						mCurrentPlaylist = expanded_playlist;
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
						mLocalBroadcastManager.sendBroadcast(broadcast_intent);
						if (save) {
							savePlaylist(expanded_playlist, out_filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, old_playlist_id);
					}
				} else {
					// With no current playlist, old_playlist_id is still null, so the error
					// broadcast carries no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, old_playlist_id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist reports ERROR_SAVING if mCurrentPlaylist is null or the filename
				// extra is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				/* Save modified playlist */
				savePlaylist(mCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (mPlaylistLoader != null) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mPlaylistExpander != null) {
				mPlaylistExpander.cancel();
			}
			// stopSelf stops the service, which leads to onDestroy, where a still-active loader or
			// expander is cancelled again.
			stopSelf();
		}
		// Every intent, a cancel included, is passed to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
