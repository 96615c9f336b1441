/*
 * Shows one playlist in a RecyclerView and plays a tapped row through the bound AudioService. On
 * create it either asks Audio567659_PlaylistManager to load a saved list, answered by broadcasts
 * to PlaylistManagerReceiver, or builds the list straight from resource arrays; a NOT_LOADED
 * broadcast falls back to an expand request. A row's context menu sets trackInfoItem and shows
 * dialog 3, whose prepare step starts one of three fetch tasks chosen by track type. Each result
 * path removes dialog 3, fills the info fields and shows dialog 2, with trackInfoItem, infoTask
 * and the info fields as the state these steps share.
 */
package net.mivorio.dev715649.app1007750;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The radio screen: the tracks of its own playlist and the info of each track, fetched while
 * dialog 3 shows and then shown in dialog 2.
 */
public class Audio567659 extends MivorioActivity implements PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the current
     * theme is the material one.
     */
    private static MivorioActivity.Utils themeChecker = new MivorioActivity.Utils();

    /**
     * Inner class so it can set playlist and call the refresh methods directly; its action strings
     * must match the filter built in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String prefix = Audio567659_PlaylistManager.getActionPrefix();

            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The manager holds the loaded or expanded list; a null here leaves the current
                // list and adapter unchanged.
                final Playlist loaded = Audio567659_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshPlaylistView();
                }
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the arrays.
                expandPlaylist();
            }
        }
    }

    private RecyclerView trackList;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The track the context menu picked; read when dialog 3 is prepared and cleared by
     * clearTrackInfo once a fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can stop it.
     */
    MetadataTask infoTask;
    /**
     * Set true when dialog 2 is shown with fresh info and false when it is closed by OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * infoTitle through infoDescription hold the text applyTrackInfo writes into dialog 2; every
     * result path sets all six before showing it.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    volatile String lastBadHtml;
    /**
     * Non-null only between onServiceConnected and onStop; row taps are ignored while it is null.
     */
    private AudioService audioService;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only for a service running in this process; the instance is taken
            // from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only under the material theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567659_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));

        // While a load or expand is already running its broadcast brings the list.
        if (!Audio567659_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the type and file arrays allow expansion, the list comes from the manager
            // through broadcasts; otherwise it is built at once from the arrays.
            if (Playlist.isExpandable(this, R.array.Audio567659_track_types, R.array.Audio567659_track_files)) {
                // A saved list up to one day old is used.
                Intent intent = new Intent(Audio567659_PlaylistManager.getActionPrefix() + "action.LOAD", null, this,
                        Audio567659_PlaylistManager.class);
                intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILENAME", "Audio567659_playlist.json");
                // DAY_IN_MILLIS is 86,400,000 ms, the oldest saved list the LOAD request accepts.
                intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                startService(intent);
            } else {
                // Built from all four arrays and shown directly, with no broadcast involved.
                playlist = createBuilder()
                        .setTracks(this, R.array.Audio567659_track_files, R.array.Audio567659_track_titles,
                                R.array.Audio567659_track_descriptions, R.array.Audio567659_track_types)
                        .build();
                refreshPlaylistView();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Prevents registering a second receiver; onStop nulls the field so the next start
        // registers again.
        if (playlistReceiver == null) {
            final String prefix = Audio567659_PlaylistManager.getActionPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Bound on every start and unbound in onStop; BIND_AUTO_CREATE creates the service if it
        // is not running.
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        unbindService(playbackConnection);
        // Nulled here because unbinding does not call onServiceDisconnected, which Android calls
        // only when the service's process goes away.
        audioService = null;
    }

    /**
     * Cancelled so a late result does not post dialog work to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        super.onDestroy();
    }

    private Playlist.PlaylistBuilder createBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key, source and id are used for the direct build and for the list seeded for
        // expansion.
        builder.storageKey = "Audio567659/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Resolves to the fully qualified class name of this activity.
        builder.playlistId = getClass().getName();
        return builder;
    }

    /**
     * The manager expands the list seeded here from the arrays and saves it.
     */
    private void expandPlaylist() {
        // Seeded without setTracks; the array resource ids travel as extras so the manager can
        // fill in the tracks.
        Audio567659_PlaylistManager.setCurrentPlaylist(createBuilder().build());
        Intent intent = new Intent(Audio567659_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio567659_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567659_track_files);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567659_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567659_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567659_track_types);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILENAME", "Audio567659_playlist.json");
        // The list is saved under the same file name that the LOAD request in onCreate reads.
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The first list creates the adapter with this screen as both row listeners; later lists
        // are swapped into that same adapter.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567659));
        } else {
            ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * A tap plays the row through the player, as Audio567658.playTrack does.
     */
    @Override
    public final void onRowClicked(int position) {
        // A tap before the service is bound, or before the list has arrived, is dropped.
        if ((playlist != null) && (playlist.getItem(position) != null) && (audioService != null)) {
            playlist.setCurrentIndex(position);
            // The playlist is handed over before the play intent is sent, so the service plays
            // from this list; the row goes in EXTRA_TRACK_INDEX, so a tap on row 4 sends 4.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
            startService(intent);
        }
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.getItem(position) != null)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 marks the track-info entry, and its item id is the row position, so choosing
            // it on row 2 gives getItemId() 2 in onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            // Maps the item id back to the row's item; the fetch itself starts only when dialog 3
            // is prepared.
            trackInfoItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stops the fetch and forgets the item.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                        }
                        // Nulls infoTask and trackInfoItem, so a later prepare of dialog 3 without
                        // a new pick starts nothing.
                        clearTrackInfo();
                        // Removed rather than dismissed so that the next showDialog(3) creates a
                        // fresh dialog.
                        removeDialog(3);
                    }
                });
                return progressDialog;
            }
            case 2: {
                // Kept in trackInfoView, which stays null until dialog 2 is first created;
                // applyTrackInfo and prepareTrackInfoDialog do nothing until then.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the flag is reset; the fields keep their text until the
                                // next result overwrites them.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 starts the fetch for trackInfoItem; preparing dialog 2 fills it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Android calls this on every showDialog, so each pick of track info starts a new fetch.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            applyTrackInfo();
        } else if ((id == 3) && (trackInfoItem != null)) {
            // Copied so the task and its callbacks keep the item even after trackInfoItem is
            // cleared.
            final AudioItem item = trackInfoItem;
            if (item.type.isLiveStream()) {
                // Live streams query their server by URI; the listener receives status responses
                // and the final result.
                RemoteInfoTask task = new RemoteInfoTask(new LiveStreamInfoListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            } else if (item.isAsset()) {
                try {
                    String fileName = item.uri;
                    // An empty or null folder leaves the name as it is; folder "music" and uri
                    // "a.mp3" open "music/a.mp3".
                    if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                        fileName = playlist.folder + "/" + fileName;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(fileName);
                    // AssetInfoTask closes the descriptor, so it is not closed here.
                    AssetInfoTask task = new AssetInfoTask(new FileTrackInfoCallback(this, item), new TrackInfoFailedTask(this));
                    infoTask = task;
                    task.execute(afd);
                } catch (IOException e) {
                    // The dialog still opens with the title and description from the playlist.
                    infoTask = null;
                    // Posted so that dialog 3 finishes showing before the runnable removes it and
                    // opens dialog 2.
                    mainHandler.post(new PlaylistTrackInfoTask(this, item));
                }
            } else {
                // Tracks that are neither live streams nor assets are read by URI through
                // StreamInfoTask, with the same callbacks.
                StreamInfoTask task = new StreamInfoTask(new FileTrackInfoCallback(this, item), new TrackInfoFailedTask(this));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * A live stream's server status: five lines under the title, or the title alone when the
     * server could not describe the stream. Switches the dialogs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed and the fetch state cleared before the fields are written,
                // since the fetch has ended.
                removeDialog(3);
                clearTrackInfo();
                infoTitle = item.title;
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoShoutcast = "";
                // Compared with ==, so only the exact instance returned by empty() counts as no
                // info.
                if ((result != null) && (result != LoadResult.empty())) {
                    final String newline = System.getProperty("line.separator");
                    if (result.getDescription().length() > 0) {
                        // With title "Jazz" and description "Live", the title becomes "Jazz", two
                        // line breaks, then "Live".
                        infoTitle = item.title + newline + newline + result.getDescription();
                    }
                    // Any nonzero online value reads as online; the lines are status, current
                    // listeners out of the limit, peak, maximum and bitrate.
                    infoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit)
                            + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, result.bitrate);
                }
                infoDescription = item.description;
                // Fills the view if dialog 2 already exists; on its first show the view is still
                // null, and onPrepareDialog fills the newly inflated one.
                applyTrackInfo();
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /**
     * Forgets the pending fetch, so a cancel finds nothing to stop.
     */
    private void clearTrackInfo() {
        // Does not cancel the task; the cancel listener and onDestroy do that themselves first.
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Writes the info fields into dialog 2, hiding each empty section.
     */
    private void applyTrackInfo() {
        // Null until dialog 2 has been created once.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    (infoTitle == null) || (infoTitle.length() == 0) ? getString(R.string.track_has_no_title) : infoTitle);
            applySection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            applySection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            applySection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            applySection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
            applySection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        }
    }

    private void applySection(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, the divider line and the text together.
        int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    // New info is shown from the top of the dialog
    private void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Bound to one screen instance and one item for a single fetch.
     */
    static final class LiveStreamInfoListener implements RemoteInfoTask.ResultListener {
        final Audio567659 activity;
        /**
         * Fixed when the fetch starts, so the result names that track even if another is picked
         * later.
         */
        final AudioItem item;

        @Override
        public final void onStatus(String response, int errorId) {
            // Only the responses for error codes UNKNOWN_PAGE and ERROR_RESPONSE are kept.
            if (errorId == RemoteInfoTask.UNKNOWN_PAGE ||
                errorId == RemoteInfoTask.ERROR_RESPONSE) {
                // Only the latest such response is kept.
                activity.lastBadHtml = response;
            }
        }

        @Override
        public final void onResult(LoadResult result) {
            // The item is passed along with the result.
            activity.showTrackInfo(item, result);
        }

        LiveStreamInfoListener(Audio567659 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Serves as the info callback for both the asset and the stream tasks.
     */
    static final class FileTrackInfoCallback implements InfoCallback {
        final Audio567659 activity;
        final AudioItem item;

        /**
         * Dialog 3 is removed before dialog 2 is shown. clearTrackInfo() runs before the fields are
         * filled, so it cannot wipe them.
         */
        @Override
        public final void onInfo(TrackInfo info) {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.infoTitle = item.title;
            // A null info gives empty strings instead of nulls.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoYear = info.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // Always blank on this path.
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;

            // Same order as showTrackInfo: fill the view, mark it shown, scroll to the top, then
            // show.
            activity.applyTrackInfo();
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }

        FileTrackInfoCallback(Audio567659 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Runs when an asset cannot be opened, showing only what the playlist itself knows.
     */
    static final class PlaylistTrackInfoTask implements Runnable {
        final Audio567659 activity;
        final AudioItem item;

        /**
         * Fills only the title and description and blanks the rest. Unlike the info callback, the
         * dialog is prepared before the fields are set.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.prepareTrackInfoDialog();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;

            activity.applyTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        PlaylistTrackInfoTask(Audio567659 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Passed as the error runnable to the asset and stream tasks.
     */
    static final class TrackInfoFailedTask implements Runnable {
        final Audio567659 activity;

        /**
         * Removes dialog 3 and shows a long toast in place of the track info.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            // Dialog 2 is not shown, and the info fields keep their old text.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailedTask(Audio567659 activity) {
            this.activity = activity;
        }
    }
}
