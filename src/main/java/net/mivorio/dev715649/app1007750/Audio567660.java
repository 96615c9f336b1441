/*
 * Shows one playlist and plays a tapped row through AudioService, loading or expanding the list
 * through Audio567660_PlaylistManager with the same broadcasts as the radio screen. Each start
 * binds two services: the player, and AudioCacheService, which reports whether a track has a
 * downloaded copy and deletes it on request. Picking track info shows dialog 3, whose prepare step
 * starts a fetch chosen by track type. The live-stream result in showTrackInfo sets itemName
 * through itemPath and shows dialog 2, whose prepare step writes the text, loads the picture and
 * sets the delete control. All three of those steps read itemPath, so it must be set before
 * showDialog(2).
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;

/**
 * The podcast screen: the tracks of its own playlist and the info of each track, fetched while
 * dialog 3 shows and then shown in dialog 2 with the track's picture and, when the audio cache
 * holds a downloaded copy, a control that deletes it.
 */
public class Audio567660 extends MivorioActivity implements PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {

    /**
     * One checker shared by all instances; parent navigation follows the material theme.
     */
    private static MivorioActivity.Utils themeChecker = new MivorioActivity.Utils();

    /**
     * Filters on actions built from getPrefix(); the strings here and in onStart must match.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String prefix = Audio567660_PlaylistManager.getPrefix();

            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                final Playlist loaded = Audio567660_PlaylistManager.getCurrentPlaylist();
                // A null current list leaves the shown list unchanged.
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
    private final Handler mainHandler = new Handler();
    /**
     * Non-null only while bound; the delete control stays hidden otherwise.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by the context menu, read when dialog 3 is prepared, and cleared when the fetch ends or
     * is cancelled.
     */
    private AudioItem trackInfoItem;
    private MetadataTask infoTask;
    /**
     * itemName through itemPath are the text dialog 2 shows; itemPath is also the key for the
     * picture and for the cache check.
     */
    String itemName;
    String artist;
    String album;
    String genre;
    String shoutcastInfo;
    String itemPath;
    volatile String lastBadHtml;
    /**
     * True once fresh info is ready for dialog 2, and false after OK or cancel.
     */
    boolean infoReady;
    private AudioService audioService;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Works only for a service in this process, since the binder is cast to the local
            // ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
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
        setToolbarTitle(R.string.Audio567660_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));

        // While a load or expand is already running its broadcast brings the list.
        if (!Audio567660_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Playlist.isExpandable(this, R.array.Audio567660_track_types, R.array.Audio567660_track_files)) {
                // A saved list up to one day old is used.
                Intent intent = new Intent(Audio567660_PlaylistManager.getPrefix() + "action.LOAD", null, this,
                        Audio567660_PlaylistManager.class);
                // One day, 86,400,000 ms, is the oldest saved list the LOAD request accepts.
                intent.putExtra(Audio567660_PlaylistManager.EXTRA_FILENAME, "Audio567660_playlist.json");
                intent.putExtra(Audio567660_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                startService(intent);
            } else {
                playlist = createBuilder()
                        .setTracks(this, R.array.Audio567660_track_files, R.array.Audio567660_track_titles,
                                R.array.Audio567660_track_descriptions, R.array.Audio567660_track_types)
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
            final String prefix = Audio567660_PlaylistManager.getPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Both services are bound on each start and unbound in onStop; the cache binding feeds
        // setFileDeleteControlVisible.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        unbindService(cacheConnection);
        // Nulled at once because unbinding does not trigger onServiceDisconnected.
        audioCacheService = null;
        unbindService(playbackConnection);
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
        // The same settings are used for the direct build and for the seed for expansion, with the
        // class name as id.
        builder.storageKey = "Audio567660/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistId = getClass().getName();
        return builder;
    }

    /**
     * The manager expands the list seeded here from the arrays and saves it.
     */
    private void expandPlaylist() {
        // Seeded without tracks; the array ids go as extras for the manager to fill it.
        Audio567660_PlaylistManager.setCurrentPlaylist(createBuilder().build());
        Intent intent = new Intent(Audio567660_PlaylistManager.getPrefix() + "action.EXPAND", null, this,
                Audio567660_PlaylistManager.class);
        intent.putExtra(Audio567660_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio567660_track_files);
        intent.putExtra(Audio567660_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio567660_track_titles);
        intent.putExtra(Audio567660_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio567660_track_descriptions);
        intent.putExtra(Audio567660_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio567660_track_types);
        intent.putExtra(Audio567660_PlaylistManager.EXTRA_FILENAME, "Audio567660_playlist.json");
        // Saved under the same file name the LOAD request reads.
        intent.putExtra(Audio567660_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The first list creates the adapter; later lists are swapped into that same adapter.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567660));
        } else {
            ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * A tap plays the row through the player, as Audio567658.playTrack does.
     */
    @Override
    public final void onRowClicked(int position) {
        // Dropped until the player is bound and the list has an item at that row.
        if ((playlist != null) && (playlist.getItem(position) != null) && (audioService != null)) {
            playlist.setCurrentIndex(position);
            // The playlist is handed over before the play intent, which carries the row as
            // EXTRA_TRACK_INDEX.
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
            // Group 6, with the row position as the item id, which onContextItemSelected maps
            // back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            // getItemId() is the row position, for example 5 for the sixth row.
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
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stops the fetch and forgets the item.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            // This listener nulls infoTask itself before forgetting the item.
                            infoTask = null;
                        }
                        trackInfoItem = null;
                        // Removed so that the next showDialog(3) creates and prepares a new
                        // dialog.
                        removeDialog(3);
                    }
                });
                return progressDialog;
            }
            case 2: {
                // Inflated once per creation; trackInfoView is null before that, so the fill
                // methods skip their work.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info_audio567660, null);
                trackInfoView.findViewById(R.id.delete_file).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks the cache service, through the application context, to delete its
                        // copy for itemPath.
                        Intent intent = new Intent("net.mivorio.dev715649.app1007750.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", itemPath);
                        startService(intent);
                        // Hidden at once, without waiting for the service; the next prepare of
                        // dialog 2 checks the cache again.
                        view.setVisibility(View.GONE);
                    }
                });
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the flag is reset; the fields stay until the next result.
                                infoReady = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoReady = false;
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
        // Runs on every showDialog, so each pick starts a new fetch and each show of dialog 2
        // refreshes it.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            applyTrackInfo();
            // The picture and the delete control both key off itemPath, which the result path set
            // before showDialog(2).
            setTrackImage();
            setFileDeleteControlVisible();
        } else if ((id == 3) && (trackInfoItem != null)) {
            final AudioItem item = trackInfoItem;
            if (item.type.isLiveStream()) {
                // Live streams query their server by URI, and the listener is given this screen
                // and the item.
                RemoteInfoTask task = new RemoteInfoTask(new AudioResultListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            } else if (item.isAsset()) {
                try {
                    // getAssetPath adds the playlist folder; AssetInfoTask closes the descriptor.
                    AssetFileDescriptor afd = getAssets().openFd(getAssetPath(item.uri));
                    AssetInfoTask task = new AssetInfoTask(new AudioInfoCallback(this, item), new AudioToastRunnable(this));
                    infoTask = task;
                    task.execute(afd);
                } catch (IOException e) {
                    // The dialog still opens with the title and path from the playlist.
                    infoTask = null;
                    // Posted so it runs after this prepare returns, with the same item.
                    mainHandler.post(new AudioInfoRunnable(this, item));
                }
            } else {
                // Tracks that are neither live streams nor assets are read by URI with the same
                // callbacks.
                StreamInfoTask task = new StreamInfoTask(new AudioInfoCallback(this, item), new AudioToastRunnable(this));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    private String getAssetPath(String fileName) {
        // Needs a non-null playlist; folder "pod" and file "ep1.mp3" give "pod/ep1.mp3", and a
        // null or empty folder gives "ep1.mp3".
        return ((playlist.folder != null) && !"".equals(playlist.folder)) ? playlist.folder + "/" + fileName : fileName;
    }

    /**
     * A live stream's server status goes into shoutcastInfo as five lines; a server that could not
     * describe the stream leaves it blank. Switches the dialogs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // The fetch state is cleared before the fields are set, since the fetch has ended.
                infoTask = null;
                trackInfoItem = null;
                itemName = item.title;
                artist = "";
                album = "";
                genre = "";
                shoutcastInfo = "";
                // Compared with ==, so only the exact instance from empty() counts as no info.
                if ((result != null) && (result != LoadResult.empty())) {
                    final String newline = System.getProperty("line.separator");
                    // Any nonzero online value reads as online; the lines are status, current
                    // listeners out of the limit, peak, maximum and bitrate.
                    shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit)
                            + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // itemPath takes the stream URI, shown as the description and used for the picture
                // and cache lookups.
                itemPath = item.uri;
                infoReady = true;
                // There is no fill here: showDialog(2) prepares the dialog, and onPrepareDialog
                // writes the fields, the picture and the delete control.
                showDialog(2);
            }
        });
    }

    /**
     * Writes the info fields into dialog 2, hiding each empty one.
     */
    void applyTrackInfo() {
        // Null until dialog 2 has been created once.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    (itemName == null) || (itemName.length() == 0) ? getString(R.string.track_has_no_title) : itemName);
            setText(R.id.artist_text, artist);
            setText(R.id.album_text, album);
            setText(R.id.genre_text, genre);
            setText(R.id.shoutcast_text, shoutcastInfo);
            // The description line shows itemPath, the track's URI.
            setText(R.id.description_text, itemPath);
        }
    }

    private void setText(int textId, String text) {
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        // Null or empty text hides the view.
        textView.setVisibility(((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE);
    }

    /**
     * An asset track's picture is the PNG of the same name beside it; other tracks, and assets
     * without one, show the placeholder.
     */
    void setTrackImage() {
        if (trackInfoView != null) {
            ImageView imageView = (ImageView) trackInfoView.findViewById(R.id.track_image);
            // Finds the playlist item whose URI matches itemPath, to learn whether it is an asset.
            AudioItem item = (playlist != null) ? playlist.getItem(playlist.indexOfUri(itemPath)) : null;
            // lastIndexOf('.') > 0 needs a dot after the first character, so "track" or ".mp3"
            // fall back to the placeholder.
            if ((item != null) && item.isAsset() && (itemPath.lastIndexOf('.') > 0)) {
                // "ep1.mp3" in folder "pod" becomes "pod/ep1.png", loaded from the app's asset
                // path.
                String picture = getAssetPath(itemPath.substring(0, itemPath.lastIndexOf('.')) + ".png");
                // The placeholder shows while loading and stands in for a missing or unreadable
                // picture.
                Glide.with(this).load("file:///android_asset/" + picture).placeholder(R.drawable.ic_track_placeholder)
                        .error(R.drawable.ic_track_placeholder).into(imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_track_placeholder);
            }
        }
    }

    /**
     * The delete control shows only while the audio cache holds a downloaded copy of the track.
     */
    void setFileDeleteControlVisible() {
        if (trackInfoView != null) {
            // Hidden when the cache service is unbound or no path is set; otherwise the cache
            // decides.
            boolean cached = (audioCacheService != null) && (itemPath != null) && audioCacheService.isCached(itemPath);
            trackInfoView.findViewById(R.id.delete_file).setVisibility(cached ? View.VISIBLE : View.GONE);
        }
    }
}
