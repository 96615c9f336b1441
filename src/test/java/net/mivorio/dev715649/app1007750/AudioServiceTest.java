/*
 * Drives SoundboardService and AudioService under Robolectric, where ShadowMediaPlayer reports
 * every source as 1 s long and 10 ms to prepare, and the main looper's clock only moves when a
 * test advances it. Each command goes through send, which starts it and then advances the clock 20
 * ms so preparing has finished. The tests check play state, position, duration and the state or
 * error broadcasts collected in broadcasts. The playlist tests build a three-track list and start
 * one track by index with a chosen repeat mode.
 */
package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Source for the soundboard intents and the remote playlist track; its length comes from the
     * media info provider set in setUp.
     */
    private static final String URL = "http://127.0.0.1:8765/tone.wav";
    private static final String SB = "net.mivorio.dev715649.app1007750.soundboard.action.";
    /**
     * State-change and error broadcasts in arrival order; tests read the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Every source lasts 1 s and takes 10 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, which moves playback
        // positions and fires completions; idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends AudioService> T send(ServiceController<T> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // 20 ms covers the 10 ms prepare, so playback has started by the time the service is
        // returned.
        idle(20);
        return controller.get();
    }

    private static Intent sb(String action) {
        return new Intent(SB + action).putExtra(AudioService.EXTRA_URL, URL);
    }

    @Test
    public void soundboardSecondPlayRestartsFromZero() {
        ServiceController<SoundboardService> c = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService s = send(c, sb("PLAY"));
        assertTrue(s.isPlaying());
        idle(400);
        assertTrue(s.getPosition() >= 400);
        send(c, sb("PLAY"));
        assertTrue(s.isPlaying());
        // Restarted from 0 with only 20 ms idled since, so the position is under 100 rather than
        // about 420.
        assertTrue(s.getPosition() < 100);
    }

    @Test
    public void soundboardPauseStopAndConditionalActions() {
        ServiceController<SoundboardService> c = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService s = send(c, sb("URL").putExtra(AudioService.EXTRA_TITLE, "Tone"));
        assertTrue(s.isPlaying());
        assertEquals("Tone", s.getTrackTitle());
        send(c, new Intent(SB + "PAUSE_IF_PLAYING"));
        assertTrue(s.isPaused());
        send(c, new Intent(SB + "PLAY_IF_PAUSED"));
        assertTrue(s.isPlaying());
        send(c, new Intent(SB + "PAUSE"));
        assertTrue(s.isPaused());
        send(c, new Intent(SB + "STOP"));
        assertTrue(s.isStopped());
        // A stopped player reports -1 as its position.
        assertEquals(-1, s.getPosition());
        // PLAY_IF_PAUSED leaves a stopped player stopped.
        send(c, new Intent(SB + "PLAY_IF_PAUSED"));
        assertTrue(s.isStopped());
    }

    @Test
    public void noisyBroadcastPausesSoundboard() {
        SoundboardService s = send(Robolectric.buildService(SoundboardService.class).create(), sb("PLAY"));
        // Sent as an ordinary app broadcast, not a local one; idle(0) delivers it without moving
        // the clock.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(s.isPaused());
    }

    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        // Index 1 is the remote URL track between two asset tracks; null is passed as the third
        // array.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").addTracks(
                new String[]{"chime.wav", URL, "drone.wav"}, new String[]{"Chime", "Tone", "Drone"},
                null, new String[]{"asset", "remote", "asset"}).build();
        playlist.folder = "Audio567658";
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    private static AudioService playTrack(Playlist playlist, int index) {
        ServiceController<AudioService> c = Robolectric.buildService(AudioService.class).create();
        // The playlist is set before the play command so the track index refers to it.
        c.get().setPlaylist(playlist);
        Intent intent = new Intent(c.get().getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        return send(c, intent);
    }

    @Test
    public void playOfTrackIndexPlaysItAndBroadcastsPlaying() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        AudioService s = playTrack(playlist, 2);
        assertTrue(s.isPlaying());
        assertSame(playlist.getItem(2), s.getCurrentItem());
        // 1000 ms comes from the media info provider.
        assertEquals(1000, s.getDuration());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Playing", last.getStringExtra("net.mivorio.dev715649.app1007750.extra.STATE"));
        // Defaulting to -1 makes a missing extra fail rather than pass as 0.
        assertEquals(0, last.getIntExtra("net.mivorio.dev715649.app1007750.extra.PLAYER_TYPE", -1));
    }

    @Test
    public void completionFollowsRepeatMode() {
        AudioService off = playTrack(playlist(Playlist.RepeatMode.OFF), 2);
        // 1100 ms runs past the 1000 ms track end: OFF on the last index stops, ONE_TRACK replays
        // index 1, and ALL_TRACKS wraps from index 2 to index 0, Chime.
        idle(1100);
        assertTrue(off.isStopped());

        AudioService one = playTrack(playlist(Playlist.RepeatMode.ONE_TRACK), 1);
        idle(1100);
        assertTrue(one.isPlaying());
        assertEquals(1, one.getPlaylist().getCurrentIndex());

        AudioService all = playTrack(playlist(Playlist.RepeatMode.ALL_TRACKS), 2);
        idle(1100);
        assertTrue(all.isPlaying());
        assertEquals("Chime", all.getTrackTitle());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        // Setting URL as the data source throws, and track 1 is the one that uses it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("refused"));
        AudioService s = playTrack(playlist(Playlist.RepeatMode.OFF), 1);
        assertTrue(s.isStopped());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, last.getAction());
    }
}
