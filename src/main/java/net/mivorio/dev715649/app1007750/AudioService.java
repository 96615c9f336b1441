/*
 * Plays playlist tracks or single URLs through one MediaPlayerAdapter and keeps the screens and a
 * notification in step. Commands arrive as intents in onStartCommand, or as direct calls from
 * bound screens, and choose a track or URL. The service then sets the data source and prepares it
 * asynchronously, and onPrepared starts playback once audio focus is held. Every state change goes
 * through setPlaybackState and setNotificationText, which send local broadcasts and refresh the
 * notification. A main-thread Handler runs the one-second position loop and receives playlists
 * handed over from worker threads through the static instances list, while halt() is the shared
 * teardown for stop, source errors and player errors.
 */
package net.mivorio.dev715649.app1007750;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player behind the audio screens: a bound and started service that plays the tracks of one
 * playlist (asset files, remote files and live streams), or a single URL, through one
 * MediaPlayer. Screens follow it through local broadcasts; subclasses such as SoundboardService
 * change it through the hooks below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into playlist.playerState and broadcast by name as STATE on every change, so
     * renaming a constant changes what receivers get.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Set to Focused only when a request returns true and to Unfocused only when abandoning
     * returns true.
     */
    enum AudioFocusState {
        Focused, Unfocused
    }

    /**
     * onStartCommand matches these directly, while the play, pause, stop, skip, rewind, previous
     * and next actions come from the overridable getters so that a subclass can answer to its own
     * action strings.
     */
    static final String ACTION_START = "net.mivorio.dev715649.app1007750.audio.action.START";
    static final String ACTION_URL = "net.mivorio.dev715649.app1007750.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "net.mivorio.dev715649.app1007750.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "net.mivorio.dev715649.app1007750.audio.action.PLAY_IF_PAUSED";
    static final String EXTRA_TRACK_INDEX = "net.mivorio.dev715649.app1007750.extra.TRACK_INDEX";
    static final String EXTRA_URL = "net.mivorio.dev715649.app1007750.extra.URL";
    static final String EXTRA_TITLE = "net.mivorio.dev715649.app1007750.extra.TITLE";
    /**
     * All of these go out through broadcast(), which adds CATEGORY_DEFAULT and sends them only
     * within the app.
     */
    static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev715649.app1007750.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev715649.app1007750.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev715649.app1007750.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev715649.app1007750.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1007750.broadcast.ERROR";

    private static final String CHANNEL_ID = "net.mivorio.dev715649.app1007750.audio";
    /**
     * getServiceType() is added to this, so each service type posts under its own id; this class
     * uses 7750 + 0.
     */
    private static final int NOTIFICATION_ID = 7750;
    // SKIP and REWIND jump this far within the track.
    private static final int JUMP_MS = 15000;
    /**
     * Both the period of positionUpdater and the delay before its first run after player.start().
     */
    private static final int UPDATE_INTERVAL_MS = 1000;

    // Running services, told of playlists the managers load on their worker threads.
    private static final List<AudioService> instances = new ArrayList<AudioService>();

    /**
     * The index of the last track started. A PLAY without TRACK_INDEX on a list with no current
     * index starts from it; screens set it to 0 when they hand over a list.
     */
    public int trackIndex;

    /**
     * Write it through setPlaybackState only; assigning it directly skips the playlist mirror and
     * the STATE_CHANGED broadcast.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Created in onCreate, reset by halt before each stop, reused for every track and released in
     * onDestroy.
     */
    protected MediaPlayerAdapter player;
    protected AudioFocusState audioFocusState = AudioFocusState.Unfocused;
    /**
     * Listener for focus changes; startPlayer sets its resumeOnGain flag when focus is missing and
     * pause(true) clears it.
     */
    protected AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    /**
     * Null after playUrl, so isStreaming is false for URLs, onCompletion stops instead of
     * advancing, and adoptPlaylist finds no track to keep.
     */
    private AudioItem currentItem;
    private String currentTitle;
    /**
     * The path or URL last prepared, handed to the update hooks; for an asset it includes the
     * playlist folder.
     */
    private String source;
    private boolean autoStart;
    /**
     * Starts empty, so a notification built before any setNotificationText call shows no text.
     */
    private String nowPlayingText = "";
    /**
     * Built lazily by getAudioFocusRequest and kept for the service's lifetime.
     */
    private AudioFocusRequest focusRequest;
    private Handler handler;
    private NotificationManager notificationManager;

    /**
     * Reposts itself only while Playing, so any other state ends the loop at its next run; every
     * path that posts it removes pending copies first, so at most one loop runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                onPlaybackUpdate(source, getPosition());
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    /**
     * Called by the playlist managers from their worker threads. A running service on a playlist
     * with the same id takes the loaded one, keeping its current track.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist managers from their worker threads, as onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Posts to each service's main-thread handler instead of calling adoptPlaylist here, so the
     * playlist field is replaced only on the thread that plays from it; the lock guards the list
     * against onCreate and onDestroy.
     */
    private static void handOver(final Playlist list) {
        if (list == null) {
            return;
        }
        synchronized (instances) {
            for (final AudioService service : instances) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.adoptPlaylist(list);
                    }
                });
            }
        }
    }

    private void adoptPlaylist(Playlist list) {
        // Only a list with the same identity as the one in use replaces it; with no current list,
        // or with the very same object, nothing changes.
        if ((playlist == null) || (playlist == list) || !playlist.isSameAs(list)) {
            return;
        }
        // The playing item is looked up in the new list; for example, if it moved from index 3 to
        // 5, the new list's current index becomes 5, and when no valid index is found the loaded
        // list's own index stays.
        int index = (currentItem != null) ? list.indexOf(currentItem) : -1;
        if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
        }
        // The new object would otherwise lose the modes the user set and the player state mirrored
        // into the old list.
        list.repeatMode = playlist.repeatMode;
        list.shuffleMode = playlist.shuffleMode;
        list.playerState = playbackState;
        playlist = list;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper is used so that positionUpdater and the handed-over playlists always run
        // on the main thread, whichever thread posts them.
        handler = new Handler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        audioFocusHelper = new AudioFocusHelper(this);
        // The service is its own prepared, completion and error listener; the attributes go
        // through getMediaType, so a subclass's usage applies from creation.
        player = new MediaPlayerAdapter(getAudioAttributes(), this, this, this);
        // Registering makes this instance reachable by handOver.
        synchronized (instances) {
            instances.add(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps new handovers from being posted to a service that is going
        // away.
        synchronized (instances) {
            instances.remove(this);
        }
        handler.removeCallbacks(positionUpdater);
        abandonAudioFocus();
        // Removes the foreground notification together with the foreground state.
        stopForeground(true);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and START_NOT_STICKY keeps the system from recreating the
        // service after it is killed.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // START only keeps the service running, unless auto start asks it to play.
                if (autoStart && isStopped()) {
                    play(intent);
                }
            } else if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                next();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * onStartCommand compares incoming actions against these getters, so overriding one changes
     * which intent triggers that command.
     */
    public String getPlayAction() {
        return "net.mivorio.dev715649.app1007750.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "net.mivorio.dev715649.app1007750.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "net.mivorio.dev715649.app1007750.audio.action.STOP";
    }

    public String getSkipAction() {
        return "net.mivorio.dev715649.app1007750.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "net.mivorio.dev715649.app1007750.audio.action.REWIND";
    }

    public String getPrevAction() {
        return "net.mivorio.dev715649.app1007750.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "net.mivorio.dev715649.app1007750.audio.action.NEXT";
    }

    /**
     * AudioAttributes usage of what this service plays.
     */
    int getMediaType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /**
     * Sent as PLAYER_TYPE with STATE_CHANGED; also tells the services' notifications apart.
     */
    int getServiceType() {
        // 0 for this class, so its notification id is NOTIFICATION_ID itself.
        return 0;
    }

    // Hooks for subclasses, called as their names say.

    protected void onSourceSet(String source) {
    }

    /**
     * Called from startPlayer right after player.start(), and only when focus was granted.
     */
    protected void onPlaybackStart() {
    }

    /**
     * Called only when pause() actually paused a playing track.
     */
    protected void onPlaybackPause() {
    }

    /**
     * Called from halt only when the state was not already Stopped, so a repeated stop does not
     * call it twice.
     */
    protected void onPlaybackStop() {
    }

    /**
     * Called each second by positionUpdater while playing, and by seekTo with the requested
     * position rather than the player's.
     */
    protected void onPlaybackUpdate(String source, long timeMS) {
    }

    /**
     * Called before the next track is chosen, while the state is still Playing.
     */
    protected void onPlaybackComplete() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Leaves currentItem and the state alone; the new list receives playerState only at the next
     * setPlaybackState.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * When on, a START command plays the playlist's current track if nothing is playing.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded and ready, playing or paused.
     */
    public boolean hasTrack() {
        // Preparing counts as no track.
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        // Only playlist items can be live streams; a URL played through playUrl never is.
        return (currentItem != null) && (currentItem.type != null) && currentItem.type.isLiveStream();
    }

    /**
     * The playlist item being played; null for a URL or when nothing was played.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the loaded track, or the "no track" text when stopped.
     */
    public String getTrackTitle() {
        return isStopped() ? getString(R.string.no_track) : getCurrentTitle();
    }

    String getCurrentTitle() {
        // Both null and an empty title fall back to the resource text.
        if ((currentTitle == null) || (currentTitle.length() == 0)) {
            return getString(R.string.track_has_no_title);
        }
        return currentTitle;
    }

    /**
     * In milliseconds; -1 when nothing is loaded.
     */
    public int getPosition() {
        return player.getCurrentPosition();
    }

    /**
     * In milliseconds; -1 when nothing is loaded or the length is unknown.
     */
    public int getDuration() {
        return player.getDuration();
    }

    public void seekTo(int ms) {
        // Without the SEEK_TO capability nothing happens and nothing is broadcast; otherwise the
        // broadcast carries the requested position.
        if (player.supports(MediaPlayerAdapter.Capability.SEEK_TO)) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("net.mivorio.dev715649.app1007750.extra.SEEK_POSITION", ms);
            broadcast(intent);
            onPlaybackUpdate(source, ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the getters report OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the URL extra if there is one, else the TRACK_INDEX track of the playlist. Without
     * TRACK_INDEX, or when it names the loaded track, a paused track resumes and a playing one
     * goes on.
     */
    void play(Intent intent) {
        // A URL extra takes precedence over TRACK_INDEX.
        if ((intent != null) && intent.hasExtra(EXTRA_URL)) {
            playUrl(intent);
            return;
        }
        int index = (intent != null) ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        // A loaded track (preparing, playing or paused) is kept when no index is given or the
        // index names the same item. For example, paused on item 2, TRACK_INDEX 2 resumes,
        // TRACK_INDEX 4 falls through and starts item 4, and a preparing track is left to finish.
        if (!isStopped() && ((index == -1) || ((playlist != null) && (currentItem != null) && AudioItem.areSame(currentItem, playlist.getItem(index))))) {
            if (isPaused()) {
                resume();
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // The playlist's own current index wins; trackIndex is the fallback, so a freshly handed
        // list with trackIndex 0 starts at its first track.
        if (index == -1) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : trackIndex;
        }
        playTrack(index);
    }

    /**
     * Plays the URL extra (with the TITLE extra as its title) instead of a playlist track.
     */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null) {
            // When there is no URL extra, the intent's data URI is used, so an ACTION_URL intent
            // can carry the address as its data.
            url = intent.getDataString();
        }
        if (url != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // With currentItem cleared, completion stops instead of advancing, and with no TITLE
            // extra the URL itself becomes the title.
            currentItem = null;
            currentTitle = (title != null) ? title : url;
            try {
                player.setDataSource(url, false);
            } catch (IOException | RuntimeException e) {
                onSourceError();
                return;
            }
            prepare(url);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item does nothing and leaves the current track and state untouched.
        if (item == null) {
            return;
        }
        // The index moves before the source is opened, so a track that fails to open still becomes
        // the playlist's current one.
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        currentTitle = item.title;
        String path = item.uri;
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder; for example, folder "audio" and
                // uri "a.mp3" open "audio/a.mp3".
                if ((playlist.folder != null) && (playlist.folder.length() > 0)) {
                    path = playlist.folder + "/" + item.uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd);
                afd.close();
            } else {
                // Non-asset items use item.uri as it is, without the folder.
                player.setDataSource(item.uri, isStreaming());
            }
        } catch (IOException | RuntimeException e) {
            onSourceError();
            return;
        }
        // For an asset, the folder-prefixed path becomes the source reported to the hooks.
        prepare(path);
    }

    private void prepare(String source) {
        // The old track's updates stop first, and TRACK_CHANGED goes out before STATE_CHANGED, so
        // receivers see the new track before the Preparing state.
        handler.removeCallbacks(positionUpdater);
        this.source = source;
        onSourceSet(source);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setPlaybackState(PlaybackState.Preparing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_preparing) + ")");
        // Returns at once; the player reports back through onPrepared or onError.
        player.prepareAsync();
    }

    private void onSourceError() {
        // Halting before sending the error means error receivers already see Stopped.
        halt();
        sendError(getString(R.string.audio_error_opening));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepared track always tries to play; there is no prepared-but-idle state.
        resume();
    }

    private void resume() {
        // The state is Playing before focus is asked for; if focus is refused, startPlayer
        // switches to Paused at once, so receivers see Playing and then Paused.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Starts the prepared player once audio focus is held. Without focus it stays paused; a
     * delayed grant resumes it.
     */
    void startPlayer() {
        // Makes no request when focus is already held.
        requestAudioFocus();
        if (audioFocusState != AudioFocusState.Focused) {
            audioFocusHelper.resumeOnGain = true;
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            return;
        }
        player.start();
        onPlaybackStart();
        // Pending copies are removed before posting so repeated starts never run two loops.
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, UPDATE_INTERVAL_MS);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(positionUpdater);
        onPlaybackComplete();
        // The repeat and shuffle modes of the playlist choose what comes next.
        if ((playlist != null) && (currentItem != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        halt();
        sendError(getString(R.string.audio_error_playing, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /**
     * Pauses a playing track; a pause for a transient focus loss keeps the focus request.
     */
    void pause(boolean abandonFocus) {
        // Only Playing is paused; a track still preparing keeps preparing and will start in
        // onPrepared.
        if (isPlaying()) {
            handler.removeCallbacks(positionUpdater);
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPause();
            setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
        // Focus is released even when nothing was playing.
        if (abandonFocus) {
            // A pause asked for during a transient loss must not be undone by the later gain.
            audioFocusHelper.resumeOnGain = false;
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        // Unlike a plain pause(true), this keeps focus and resumeOnGain untouched when nothing is
        // playing.
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Goes through play, so a TRACK_INDEX naming another track starts that track instead of
        // resuming.
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        // Taken before halt changes the state; since the state is then Stopped, the new text
        // reaches only the screens and updateNotification removes the notification.
        boolean wasStopped = isStopped();
        halt();
        if (!wasStopped) {
            setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_stopped) + ")");
        }
        // Ends the started state; bound screens keep the service alive until they unbind.
        stopSelf();
    }

    private void halt() {
        handler.removeCallbacks(positionUpdater);
        // Reset runs even when already stopped, so a half-opened source from a failed
        // setDataSource is dropped too.
        player.reset();
        if (!isStopped()) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStop();
        }
        abandonAudioFocus();
        // With the state now Stopped, this removes the notification and leaves the foreground.
        updateNotification();
    }

    /**
     * Jumps forward within the track.
     */
    void skip() {
        if (player.supports(MediaPlayerAdapter.Capability.SEEK_TO)) {
            // For example, at 50000 ms in a 60000 ms track, min(65000, 60000) seeks to the end.
            seekTo(Math.min(getPosition() + JUMP_MS, getDuration()));
        }
    }

    /**
     * Jumps back within the track.
     */
    void rewind() {
        if (player.supports(MediaPlayerAdapter.Capability.SEEK_TO)) {
            // For example, at 10000 ms, max(-5000, 0) seeks to the start.
            seekTo(Math.max(getPosition() - JUMP_MS, 0));
        }
    }

    void previous() {
        // The Playlist decides whether there is a previous track; when it says no, nothing
        // changes.
        if ((playlist != null) && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void next() {
        // MANUAL tells the playlist that the user asked, unlike COMPLETED in onCompletion.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void setPlaybackState(PlaybackState state) {
        // Broadcasts even when the state is unchanged, so receivers can get repeated states.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.STATE", state.name());
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.PLAYER_TYPE", getServiceType());
        broadcast(intent);
    }

    /**
     * The now-playing text of the notification, also broadcast to the screens.
     */
    void setNotificationText(String text) {
        // Stored so that updateNotification, which also runs from halt, shows the latest text.
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
        updateNotification();
    }

    /**
     * In the foreground while preparing or playing; a paused track's notification may be
     * dismissed; none when stopped.
     */
    private void updateNotification() {
        // Offset by the service type, so two service types never replace each other's
        // notification.
        final int id = NOTIFICATION_ID + getServiceType();
        if (isStopped()) {
            // stopForeground(true) removes a foreground notification, and cancel removes one
            // posted by notify while paused.
            stopForeground(true);
            notificationManager.cancel(id);
            return;
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setOngoing(!isPaused())
                .build();
        if (isPaused()) {
            // Leaves the foreground but keeps a notification shown, then replaces it with the
            // paused one.
            stopForeground(false);
            notificationManager.notify(id, notification);
        } else {
            // Called on every update; the same id makes it replace the shown notification.
            startForeground(id, notification);
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("net.mivorio.dev715649.app1007750.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent has to
        // be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getMediaType())
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so abandoning focus hands the system the same request.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // With setWillPauseWhenDucked the system does not duck this audio itself but tells the
            // listener; a grant may also come later, which setAcceptsDelayedFocusGain allows.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Asks only when focus is not held; without a helper the state stays Unfocused and
        // startPlayer pauses.
        if ((audioFocusState != AudioFocusState.Focused) && (audioFocusHelper != null)) {
            // From API 26 on the request object is used, and before that the music stream type.
            boolean granted = (Build.VERSION.SDK_INT >= 26) ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                    : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocusState = AudioFocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        // If abandoning fails, the state stays Focused, so the next requestAudioFocus asks
        // nothing.
        if ((audioFocusState == AudioFocusState.Focused) && (audioFocusHelper != null)) {
            boolean abandoned = (Build.VERSION.SDK_INT >= 26) ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                    : audioFocusHelper.abandonFocus();
            if (abandoned) {
                audioFocusState = AudioFocusState.Unfocused;
            }
        }
    }
}
