/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with start-service intents for play, pause, stop, previous and next.
 * Local broadcasts from the service and from Audio567658_PlaylistManager come back into the inner
 * receivers, which update the controls. Expandable playlists are loaded from a saved file or
 * expanded in the background; the result replaces the playlist field, is merged into the player
 * and is redrawn. Shuffle and repeat modes are kept in a named preferences file and copied into
 * both the screen's and the player's playlists. The service is bound and the receivers registered
 * in onStart, and all of them are released again in onStop.
 */
package net.mivorio.dev715649.app1007750;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and mode indicators. It is also the row
 * click and row context-menu listener that refreshPlaylistView passes to PlaylistAdapter.
 */
public class Audio567658 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Shared by all instances; only isParentReachable uses it, to test whether the current theme
     * is the material one.
     */
    private static MivorioActivity.Utils themeChecker = new MivorioActivity.Utils();
    private static boolean enabled = true;

    /**
     * Handles the manager's local broadcasts; it is registered in onStart and removed in onStop.
     * LOADED and EXPANDED both swap in Audio567658_PlaylistManager.getLoadedPlaylist(). NOT_LOADED
     * falls back to expanding from resources, and ERROR_EXPANDING clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the player has no playlist or is still on the
                // screen's old list, so the new list may replace what it plays. A player on some
                // other list is not handed the new list here.
                boolean playerOnNewPlaylist = false;
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if ((playerPlaylist == null) || playerPlaylist.isSameAs(Audio567658.this.playlist)) {
                        playerOnNewPlaylist = true;
                    }
                }

                // The modes are read before the swap, so the loaded list takes the current
                // preference values instead of the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio567658_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio567658.this.playlist = playlist;
                    Audio567658.this.playlist.repeatMode = repeatMode;
                    Audio567658.this.playlist.shuffleMode = shuffleMode;

                    // mergePlaylist runs before the view refresh so that, where the player's
                    // current track can be found in the new list, that row becomes the current
                    // one.
                    mergePlaylist(Audio567658.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing the loaded list back keeps the saved file in step with the current
                    // modes and the merged current index.
                    savePlaylist();

                    // Update player with new playlist
                    if (playerOnNewPlaylist) {
                        // Reached only when audioService was non-null above, because
                        // playerOnNewPlaylist starts false. trackIndex is reset to 0 after every
                        // setPlaylist call in this class.
                        audioService.setPlaylist(Audio567658.this.playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerUi();
                    // If the player is paused on this list, the blinking time display is stopped
                    // so it stays steady.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays; that
                // request is answered by EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as LOADED, but without savePlaylist, since expandPlaylist already asks
                // the manager to save after expanding.
                boolean playerOnNewPlaylist = false;
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if ((playerPlaylist == null) || playerPlaylist.isSameAs(Audio567658.this.playlist)) {
                        playerOnNewPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio567658_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio567658.this.playlist = playlist;
                    Audio567658.this.playlist.repeatMode = repeatMode;
                    Audio567658.this.playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio567658.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update player with new playlist
                    if (playerOnNewPlaylist) {
                        audioService.setPlaylist(Audio567658.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Clears the spinner that expandPlaylist started, whether or not a playlist came
                // back.
                hideRefreshAction();
            } else if ("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, and valueOf turns it back into a
                // PlaylistStatus constant.
                final String statusString = intent.getStringExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev715649.app1007750.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev715649.app1007750.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the controls. Every broadcast is ignored while the player is
     * unbound or on a different playlist, so playback started from another list never changes this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev715649.app1007750.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateString = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.STATE");

                // Playing refreshes all controls. Preparing shows the incoming title and resets
                // the position to zero. Stopped resets position and buttons. Paused shows the play
                // button and stops the blinker.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A leftover track title is blanked on stop, but the no-track text is left
                        // in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the adapter rebinds every row, so each row is redrawn
                // with the new player state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev715649.app1007750.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing; the same value feeds
                    // both the bar and the time label.
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev715649.app1007750.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev715649.app1007750.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.NOW_PLAYING_TEXT");
                String currentText = text;
                // Empty or missing text shows the no-track string. A stopped player whose title is
                // not the no-track text gets a blank title instead of the new text.
                if ((currentText == null) || (currentText.length() == 0)) {
                    currentText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Replace 'stopped' marquee text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            currentText = "";
                        }
                    }
                }
                setTrackTitle(currentText);
            } else if ("net.mivorio.dev715649.app1007750.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1007750.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title as it
                // was.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * between loading and building directly in onCreate, and whether onStop saves. It is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0. onCreate clears
     * it, and each of those paths clears it again after use.
     */
    private boolean resumePlayback;
    private boolean restartingForConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only when refreshNeeded is true; null means the refresh item was removed or the menu has
     * not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start it; it is saved with instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable on a fresh
     * start.
     */
    private boolean refreshNeeded;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is restored after the description text is set, and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. fillTrackInfo sets them, and they are saved and restored with
     * instance state so a recreated dialog shows the same content.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 is shown, cleared when the fetch
     * ends or is cancelled, and saved so a recreated activity knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel and onDestroy cancel it.
     */
    MetadataTask infoTask;
    /**
     * isNewTrackInfo compares a stream uri against this; a live stream whose uri equals it skips
     * the remote fetch. It is volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is compared
     * against the no-track string and saved across recreation.
     */
    private String statusText;
    /**
     * -1 until onCreate looks it up; it is passed to AppLabels.getLabel when the share text would
     * otherwise be empty.
     */
    int fallbackAccent = -1;
    private int toolbarColor;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and row index, held across the
     * permission dialog and the settings screen. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Asks the user to grant the system write-settings permission. OK opens the settings screen
     * for this package under request code 50, and onActivityResult picks up the saved request and
     * row from there. Cancel, back, or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev715649.app1007750"));
                                // The pending pair stays set while the settings screen is open,
                                // because onActivityResult needs it to continue.
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step after write-settings: the external storage write permission. If it is already
     * granted, the request code maps straight to a ringtone type and the pending pair is cleared.
     * Otherwise a rationale dialog or a direct system request follows, and both are answered in
     * onRequestPermissionsResult under the same code, so 1, 2 and 3 double as permission request
     * codes.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which still equals the
                                        // requestCode stored on entry unless another request has
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Audio567658.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: a row at position 4 chosen from the alarm entry arrives with requestCode 3
            // and trackIndex 4, and becomes setRingtone(4, TYPE_ALARM). Any other code sets
            // nothing but still clears the pair.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes the storage permission request. The row comes from pendingTrackIndex, not from the
     * result, so the pair must still be set when the answer arrives. Denied or empty results do
     * nothing except clear the pair, which happens for every request code, including ones passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. The permission check is done again instead of
        // relying on resultCode; if it now passes and a request is pending, the flow goes on to
        // the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of parent activity classes come from a resource array rather than being fixed
        // in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Up navigation to the parent is offered only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event", because the fixed word is lower-cased before the suffix is
     * added.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. A titled item gives the title, then in parentheses whichever
     * of artist, album and year are non-empty, in that order and comma separated, then a space and
     * the uri when it has one. An untitled item gives just its uri. Example: title "Intro", artist
     * "Band", album "Live", no year and no uri gives "Intro (Band, Live)". The result is always
     * wrapped in the listening_to string, even for a null item.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                // An item with neither title nor uri leaves the description empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. The fetch callbacks go through it to touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Turns a fetch result into the dialog texts. A result that is neither null nor the shared
     * empty instance (compared by reference) appends its description under the title after a blank
     * line. It also builds the status block: online or offline, current listeners against the
     * limit, peak, max and bitrate, one per line. Otherwise only the item title is used. Artist,
     * album and year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem trackItem, LoadResult loadResult) {
        String shoutcastInfo;
        if ((loadResult != null) && (loadResult != LoadResult.empty())) {
            final String newline = System.getProperty("line.separator");
            infoTitle = (loadResult.getDescription().length() > 0)
                    ? trackItem.title + newline + newline + loadResult.getDescription()
                    : trackItem.title;
            shoutcastInfo = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.listenerLimit) +
                    newline +
                    getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, loadResult.bitrate);
        } else {
            infoTitle = trackItem.title;
            shoutcastInfo = "";
        }
        infoShoutcast = shoutcastInfo;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = trackItem.description;
    }

    /**
     * Called when a fetch finishes. The fields are cleared at once so a later cancel finds no
     * task. The dialog swap is posted to the main thread: dialog 3 (progress) is removed, the
     * texts are filled, the scroll is reset to the top and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem trackItem, final LoadResult loadResult) {
        infoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            final Runnable trackInfoUpdater = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(trackItem.uri);
                }
            };
            mainHandler.post(trackInfoUpdater);
        }
    }

    /**
     * Static entry that lets code holding only an Audio567658 reference deliver a fetch result.
     */
    static void showTrackInfo(Audio567658 audio, AudioItem trackItem, LoadResult loadResult) {
        audio.showTrackInfo(trackItem, loadResult);
    }

    /**
     * Forgets the pending fetch, as showTrackInfo does, so a cancel finds nothing to stop.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    // New track info is shown from its top
    void displayTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Drops the info dialog, so the next showDialog(2) builds it anew
    void dismissTrackInfo() {
        removeDialog(2);
    }

    /**
     * Only the three ringtone types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameResId);
    }

    /**
     * Reuses one Toast, so quick repeated mode changes replace the message instead of queuing new
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Replaces the refresh item with a small spinner. If the menu has not been built yet, the
     * request waits in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            progressWhenReady = false;
        } else {
            progressWhenReady = true; // Will start progress when menu item is set
        }
    }

    /**
     * Also drops any deferred request, so a spinner cannot appear after the work has ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    // True when the text differs from the last stored bad response
    private boolean isNewTrackInfo(String text) {
        return (text != null) && (!text.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service to map the stored path to a file; returns false with no
     * service or with a null or empty path.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private void setCurrentTime(String time) {
        // Looked up lazily and then cached; a null lookup is tried again on the next call.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row. It then refuses live
     * streams for every type, and ringtones on devices without a phone radio. Only after all of
     * that does it start SetRingtoneService with the item, the playlist folder and the type. Each
     * failure shows a long toast that names the ringtone type where it applies.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean storageMounted = isExternalStorageMounted();
        if (storageMounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev715649.app1007750.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev715649.app1007750.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev715649.app1007750.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * maxAgeMillis limits how old a saved playlist file may be and still be used.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The answer is handled by PlaylistManagerReceiver's LOADED and NOT_LOADED branches, and
        // the file name matches the one that savePlaylist and expandPlaylist write.
        Intent intent = new Intent("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.action.LOAD", null, this, Audio567658_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILENAME", "Audio567658_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Tint for play, pause, prev and next, the time texts, and the shuffle and repeat icons in
     * their non-default modes. applyToolbarTheme replaces it.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their default states (sequential, repeat off);
     * applyToolbarTheme sets it from the theme accent.
     */
    private int activeIconColor = 0xdfffffff;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteColor) {
        // -1 means no swatch was found, and then the controls bar keeps its current background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The palette colour, or the theme when it is -1, decides the icon tints.
        applyToolbarTheme(paletteColor);
    }

    /**
     * Chooses defaultIconColor: the palette colour if one is given, else the toolbar theme's
     * primary colour, else the previous value. activeIconColor is the toolbar theme's accent, with
     * defaultIconColor as the fallback. onCreate calls this with -1 before any palette exists, and
     * each view is tinted only if it is found.
     */
    private void applyToolbarTheme(int paletteColor) {
        int primaryColor = paletteColor;
        if (paletteColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, toolbarTheme));
                defaultIconColor = primaryColor;
            }
        } else {
            defaultIconColor = primaryColor;
        }

        int accentColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeById(this, toolbarTheme), defaultIconColor);
        }
        activeIconColor = accentColor;

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }

    /**
     * The list goes to the manager through its static loaded-playlist slot rather than in the
     * intent; only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.action.SAVE", null, this, Audio567658_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILENAME", "Audio567658_playlist.json");
        Audio567658_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings grant, so the permission is treated
        // as granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false,
     * which hides and blocks the ringtone option.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Cached views. trackTitleView is cleared in onStop and playTrack so that it is looked up
     * again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the bound player is on this screen's playlist, whether it is playing, paused or
     * stopped; playback state is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is requested and the
     * player is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = false;
        if (playing) {
            if (isCurrentPlaylistPlaying()) {
                show = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so later checks and saved state see the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private SeekBar seekBar;

    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;

    /**
     * serviceBinding marks a bind in progress so onStart does not bind twice; serviceBound is set
     * when the connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheConnection cacheBinding;

    /**
     * Brings the cache service's per-track flags and states in line with the playlist, the network
     * and the player, off the main thread. It returns whether anything changed, and onPostExecute
     * redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio567658 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean isWiFi = NetworkUtils.isWifi();
                boolean isOnline = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playerOnThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = playerOnThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0, n = activity.playlist.getCount(); (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean onThisTrack = item.matches(playerItem);
                            // Only tracks the cache service already knows are reconciled; the
                            // player checks below run for every track.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item stays pinned only on Wi-Fi with its cached file
                                // still on disk; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(isWiFi && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWiFi && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While online, queued items that are remote and not live streams
                                // are queued for download again.
                                if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playerOnThisList || !onThisTrack) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current track is marked again: STREAMING or PLAYING
                            // while it plays, PAUSED when paused, so the rows show the live state.
                            if (playerOnThisList && onThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    activity.audioCacheService.setItemState(uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pinned and downloaded checks run, and continue
                    // skips the changed flag when nothing was touched.
                    for (int i = 0, n = activity.playlist.getCount(); (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(isWiFi && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWiFi && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object cacheChangeObj) {
            // Redraws only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) cacheChangeObj;
            if (!isCancelled() && changed && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;
    private boolean alarmMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private Playlist playlist;

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage makes setRingtone refuse.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567658_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated view keep the id
        // from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedStub = controlsStub.inflate();
            if (inflatedStub == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The transport buttons and mode indicators all send their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevView = (ImageButton) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setOnClickListener(this);
        }
        ImageButton nextView = (ImageButton) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setOnClickListener(this);
        }
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip measuring itself again when only the adapter
        // contents change.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (fallbackAccent == -1) {
            fallbackAccent = AppLabels.getAccent(this);
        }

        // The local copy also becomes true when a fetch was pending, so a restored info dialog or
        // fetch changes the load age used below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Each bundle key must match the one written in onSaveInstanceState, or the restored
            // value is null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may name a row to play once the playlist and service are both ready;
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        resumePlayback = false;

        // If the manager is still loading or expanding for an earlier instance, no new request is
        // sent, and its broadcast reaches the receiver registered in onStart.
        boolean isLoadingOrExpanding = Audio567658_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567658_track_types, R.array.Audio567658_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day when no info dialog is involved, and 0 when one was showing or pending.
                long maxAgeInMilliSecs = (!this.showingTrackInfo && !showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeInMilliSecs);
            } else {
                // Non-expandable lists are built at once from the four resource arrays, using the
                // same storage key and class-name id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio567658/playlist_1";

                Playlist.PlaylistBuilder trackBuilder = builder.setTracks(this, R.array.Audio567658_track_files, R.array.Audio567658_track_titles, R.array.Audio567658_track_descriptions, R.array.Audio567658_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start still has to learn whether the list is expandable; after recreation
            // the restored flags are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio567658_track_types, R.array.Audio567658_track_files);
            }
            // A spinner is shown only when the manager is expanding, not when it is just loading.
            if (Audio567658_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; a palette may replace it later in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Save activity state so it can be restored in onCreate
     *
     * @param savedInstanceState bundle containing saved state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep the item whose info is being fetched
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only from the live dialog view. When the dialog is not showing
        // no offset is written, and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * valueOf needs the stored text to be an exact RepeatMode name; when nothing is stored the
     * default is OFF.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same pattern for shuffle, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Named file for the mode settings. The list position is kept instead in getPreferences, which
     * is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev715649.app1007750.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference wins whenever the file is available; the playlist, then the player, then OFF
     * are used only when loadRepeatModePref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Besides the list position, stores the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible) is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning; this runs from onPause and
                    // from the refresh action.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * If not binding or bound, attempt to bind to the player service
     */
    @Override
    public void onStart() {
        super.onStart();
        // The stream type is read again on every start, so a changed preference takes effect.
        streamType = PodcastPreferences.getStreamType(this);
        // Connect to the playback service
        if (!serviceBound && !serviceBinding) {
            // The bind uses a START action with player type 0 and creates the service if needed;
            // playbackConnection finishes the setup once it connects.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev715649.app1007750.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev715649.app1007750.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and released in onStop; the null
        // checks prevent a second registration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1007750.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1007750.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1007750.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1007750.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1007750.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1007750.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1007750.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls now with whatever state is known; they are drawn again once the
        // service connects.
        refreshPlayerUi();
    }

    /**
     * Brings the controls in line with the player. When unbound or on another list, everything
     * resets to zero and the no-track title. Otherwise the bar's range and position come from the
     * player, and -1 from getPosition or getDuration shows 0:00. The title is taken from the
     * player only when none, or the no-track text, is showing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) ||
                            (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPos = audioService.getPosition();
                    String seekPosText;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        seekPosText = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        seekPosText = "0:00";
                    }
                    setCurrentTime(seekPosText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second position updater while the player is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags seek, and only while
                // the player is on this list, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // this is when actually seekbar has been seeked to a new position
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Creates the adapter on the first call and later just swaps its playlist, then restores the
     * scroll position. With both playlist and service present, a pending autoplay row, or track 0
     * when resumePlayback is set, starts only if the player is stopped, or paused on a different
     * list; && binds tighter than ||. autoPlayTrack is cleared even when nothing starts.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567658));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playerOnThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playerOnThisList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!resumePlayback) {
                    return;
                }
                boolean playerOnThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playerOnThisList) {
                    playTrack(0);
                }
            }
            resumePlayback = false;
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. An empty list carrying the
     * storage key, id and current modes is placed in the manager first. The arrays travel as
     * resource ids, and SAVE_AFTER_EXPANDING asks for the file to be written afterwards. Results
     * come back as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        // Uses the application context, since the service request should not depend on this
        // activity instance.
        Intent intent = new Intent("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio567658_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio567658/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio567658_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio567658_track_files);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio567658_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio567658_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio567658_track_types);

        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.FILENAME", "Audio567658_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1007750.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when returning to the screen. Status EXPANDED
        // expands again; SAVED reloads a cached file no more than one day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio567658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Use cached playlist as long as newer than timestamp
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after any
        // return.
        saveListPosition();

        restartingForConfig = false;
    }

    /**
     * Save the playlist, unbind the player service and unregister receivers
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager reports saving or expanding.
        if (playlistExpandable && !Audio567658_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache task is cancelled, which stops its loop and suppresses its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears only the flags; audioService stays set until onDestroy.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and progressUpdater
        // stops reposting once seekBar is null.
        trackTitleView = null;

        seekBar = null;
        hideRefreshAction();
    }

    // Marks that the activity is being recreated for a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        restartingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancel any active track info task upon destroy
     */
    @Override
    public void onDestroy() {
        // Cancelling here keeps a late fetch result from acting on a destroyed activity's dialogs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs on every showDialog. For 2 it fills the info view: artist, album, year, status and
     * description each show their heading, rule and text only when non-empty, and are hidden
     * otherwise. For 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title text.
                    titleText.setText((infoTitle == null) || infoTitle.length() == 0 ?
                            getString(R.string.track_has_no_title) : infoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // description has been laid out, so the offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use RemoteInfoTask only when the uri differs from lastBadHtml;
            // otherwise the info shows at once with the empty result.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    String uri = trackItem.uri;
                    if (isNewTrackInfo(uri)) {
                        trackInfoItem = trackItem;

                        LoadFeedbackListener remoteListener = new LoadFeedbackListener() {
                            @Override
                            public void onLoadResult(LoadResult result) {
                                showTrackInfo(trackItem, result);
                            }
                        };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteListener);
                        infoTask = remoteTask;
                        remoteTask.execute(uri);
                    } else {
                        showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = trackItem;
                    final LoadFeedbackListener infoListener = new LoadFeedbackListener() {
                        @Override
                        public void onLoadResult(LoadResult result) {
                            showTrackInfo(trackItem, result);
                        }
                    };
                    // Assets are opened under the playlist folder when one is set; for example,
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        infoTask = task;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);

                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                final Runnable trackInfoUpdater = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(trackItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };
                                mainHandler.post(trackInfoUpdater);
                            }
                        }
                    } else {
                        // Other items are read from their uri by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(infoListener);
                        infoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // There is nothing to fetch, for example after recreation without a pending item.
                // The progress dialog is removed on a later pass of the main loop rather than
                // inside its own prepare callback.
                if (mainHandler != null) {
                    final Runnable trackInfoUpdater = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    };
                    mainHandler.post(trackInfoUpdater);
                }
            }
        }
    }

    /**
     * Each dialog is built once per id until removeDialog is called. 3 is an indeterminate
     * progress dialog whose cancel stops the fetch. 2 is the info dialog over a newly inflated
     * trackInfoView, and OK or cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 3: {
                final ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is still running; a finished fetch has
                        // already cleared infoTask.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = pDialog;
            }
            break;
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            }
            break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Checks the sub-item that matches the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int item = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuSubItem = shuffleMenu.findItem(item);
                if (shuffleMenuSubItem != null) {
                    shuffleMenuSubItem.setChecked(true);
                }
            }

        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int item = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuSubItem = repeatMenu.findItem(item);
                if (repeatMenuSubItem != null) {
                    repeatMenuSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown in the action bar; otherwise it is removed
        // from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is needed, and a deferred spinner is
        // started now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String description = "";
                // Prefers the player's current title and uri. Without a player track it describes
                // the list's current item, and an empty result falls back to the app label.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackAccent));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            case R.id.refresh:
                // The position is saved first so the rebuilt list can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    // Stops through the service's own stop action, whichever playlist it is on.
                    final String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            // Repeat items count as handled only when there is a playlist; otherwise they go to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                // Scrolls to the current row when it is valid, and otherwise shows a toast.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    trackList.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Acts only once the time view has been found; the blinker then stops and the view is left
     * visible rather than mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays row trackIndex: it marks the row current in the list, hands the whole list to the
     * player, and sends the play action with the index. Nothing is sent if the adapter has no item
     * there or the player is unbound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);

                final String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev715649.app1007750.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // The title view is dropped so the next refresh finds it again.
                trackTitleView = null;

                // If not bound or binding, rebind after startService() called
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    public final void onRowClicked(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id carries the row; onContextItemSelected reads
     * them back the same way. The ringtone entry appears only on devices with a phone radio, and
     * the other entries each need their enabled flag.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhoneRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position here, so -1 is not a row and goes to the superclass, as
        // does any group not listed. Every listed group returns true, even when it did nothing.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Cancels the cache service's download for this row's uri when the service is
                // bound.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Deletes the cached copy, directly through the bound cache service or otherwise
                // by starting it with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev715649.app1007750.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                // Queues a download for remote, non-live items, through the bound service or a
                // DOWNLOAD intent with autoplay off.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isRemote())) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("net.mivorio.dev715649.app1007750.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
                // Download and play. A play intent for this row and list is wrapped in a
                // PendingIntent and given to the cache service as the autoplay intent, together
                // with a second PendingIntent that reloads the saved playlist.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isRemote()) && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() value, because
                            // the system treats PendingIntents that differ only in extras as the
                            // same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev715649.app1007750.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev715649.app1007750.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev715649.app1007750.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev715649.app1007750.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev715649.app1007750.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio567658_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev715649.app1007750.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio567658_PlaylistManager.createLoadIntent(this, "Audio567658_playlist.json");
                            playIntent.putExtra("net.mivorio.dev715649.app1007750.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev715649.app1007750.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev715649.app1007750.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev715649.app1007750.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Both groups play the row, the same way a plain row click does.
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Ringtone, notification and alarm share one path. Write-settings permission comes
                // first, then setRingtoneWithPermission handles storage permission, and the group
                // id is used as the request code.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;
                // Shares the row's description as plain text, or shows a toast when the playlist
                // or item is missing.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String selectionText = describeTrack(audioItem);
                                if (selectionText.length() == 0) {
                                    selectionText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackAccent));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, selectionText);
                            } else {
                                sendIntent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            sendIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;
                // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Pause and stop act only on the player's current row of this same list; for any
                // other row the action is ignored.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.trackIndex = 0;
                                    audioService.setAutoStart(false);

                                    final String action = audioService.getPauseAction();
                                    Intent intent = new Intent(action, null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.trackIndex = 0;
                                    audioService.setAutoStart(false);
                                    final String action = audioService.getStopAction();
                                    Intent intent = new Intent(action, null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                // For the player's current row, playback rewinds to 0 and the cached size is
                // reset. For any other row only the size is reset, and only when the cache service
                // is bound.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Row requested by the launch intent; -1 means none, and it is cleared once used.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * Each tick flips the time label between visible and invisible, and blinkVisible holds the
     * state for the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Polls the player's position once a second. It reposts itself only while playing and while
     * seekBar is set, so a pause or onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    String seekPosText;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        seekPosText = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(seekPos);
                        seekPosText = "0:00";
                    }
                    setCurrentTime(seekPosText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connect, the service instance is taken from the binder's reference and the controls are
     * refreshed. Then the lists are reconciled: a missing or empty player list is given this
     * screen's list, while a player already on the same list lends its instance, so the screen and
     * the player share one object. A pending autoplay or resume starts last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            Audio567658.this.refreshPlayerUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if ((playerPlaylist == null) || (playerPlaylist.getCount() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if ((playlist.isSameAs(playerPlaylist))) {
                    playlist = playerPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                } else if (resumePlayback) {
                    playTrack(0);
                    resumePlayback = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio567658_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * SEQUENTIAL shows the shuffle drawable in activeIconColor. SHUFFLE keeps the current drawable
     * and tints it with defaultIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int colorFilter = defaultIconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = activeIconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the player's list, updates the icon, stores
     * PLAYLIST_MODE and shows the optional message. Turning shuffle on reorders the screen's list
     * immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is shuffled only when it holds different tracks from this
                // screen's list, which was already shuffled above.
                if ((playlist == null) || (!audioPlaylist.sameTracks(playlist))) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable in activeIconColor, and ONE_TRACK shows the repeat-one
     * drawable in defaultIconColor. ALL_TRACKS shows the repeat drawable tinted with the theme's
     * colorPrimary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int colorFilter = defaultIconColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = ThemeUtils
                            .resolveColor(this, R.attr.colorPrimary);
                }
                break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the player, the screen's list, the icon and the REPEAT_MODE preference,
     * which getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Hands the new playlist to the player, keeping its current track when the player is on the same list
    private void mergePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                // prepareMerge is called before any comparison between the two playlists.
                Playlist.prepareMerge();
                // When the player's list is equivalent to the screen's list, the index search is
                // skipped and the list is handed over as it is. A list that is not even the same
                // one makes the method return without touching the player.
                if (!playerPlaylist.isEquivalent(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept if it still points at the item being played.
                    // Otherwise the new list is searched by item and then by uri; for example, an
                    // item reloaded with new metadata but the same uri is still found.
                    int index = playerPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's playback state is copied so the new list reports the same state as
                // the old one.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play always hands this screen's list to the player and plays its current index,
                // or 0 without a list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        final String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev715649.app1007750.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev715649.app1007750.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the player is on this list, previous and next go to the service.
                    // Otherwise they only move the list's current row and redraw, without starting
                    // playback.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing
                    // a toast at each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
