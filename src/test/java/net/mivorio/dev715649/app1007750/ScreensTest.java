/*
 * Opens the radio and podcast screens as a user would and checks playback and the track-info
 * dialog from end to end. Before each test, two HttpServers serve the files and status page that
 * the screens' arrays point at, the cache and player services are built and registered as the
 * binders the screens receive, and every media source reports the same fixed info. Robolectric
 * does not run services a screen starts, so runStartedServices drains them by hand after each
 * step. The screen's controller, kept in a field by open, is torn down after each test with the
 * servers and services.
 */
package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

/**
 * The radio and podcast screens from their start: their managers run from the intents they
 * send, the player bound, the arrays' remote entries served on 127.0.0.1 (stubs/www on 8765, a
 * live-stream status page on 8000), and the track-info flow through their given classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Served from stubs/www by the server on 8765; the same URL is the key for the cache entry and
     * the metadata stubs.
     */
    private static final String REMOTE_TONE = "http://127.0.0.1:8765/tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer www;
    private HttpServer radio;
    private AudioCacheService cache;
    private AudioService player;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        www = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        www.createContext("/", exchange -> {
            File file = new File("stubs/www", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404 with length -1, meaning no body, and the write of the empty
            // array adds nothing.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        www.start();
        radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        radio.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,8,50,6,64,Morning Show</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        radio.start();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, cache.onBind(null));
        // Every data source reports a duration of 3000 ms and a preparation delay of 10 ms, so
        // playback starts only after the looper is advanced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        player = Robolectric.buildService(AudioService.class).create().get();
        name = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START).setComponent(name), name, player.onBind(null));
    }

    @After
    public void tearDown() {
        // Stopped, the screen lets go of its receivers, which outlive a test.
        controller.pause().stop().destroy();
        www.stop(0);
        radio.stop(0);
        cache.onDestroy();
        player.onDestroy();
    }

    private static void idle() {
        // Advancing the clock 20 ms runs both posted work and delayed tasks falling due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the services the screen started (its playlist manager, the cache, the player) until none is left. */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, and services started while the
        // loop runs are picked up too, until none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio567659_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio567659_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (service.equals(Audio567660_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio567660_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (service.equals(AudioCacheService.class.getName()) && (intent.getAction() != null)) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
            // Idling after each service lets its broadcasts and posted work land before the next
            // one runs.
            idle();
        }
    }

    private <T extends Activity> T open(Class<T> screenClass, int tracks) {
        ActivityController<T> started = Robolectric.buildActivity(screenClass).setup();
        controller = started;
        T screen = started.get();
        // Running the manager the screen started loads or expands its list, which is what gives
        // the adapter the expected count.
        runStartedServices();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(tracks, list.getAdapter().getItemCount());
        list.measure(0, 0);
        // Layout gives the rows view holders, which play and findViewHolderForAdapterPosition
        // need.
        list.layout(0, 0, 480, 2000);
        return screen;
    }

    /** Taps the row and checks that the player now plays that very track. */
    private void play(Activity screen, int position, String title) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        runStartedServices();
        assertEquals(title, player.getCurrentItem().title);
        // Preparing also counts, because the 10 ms preparation delay may not have passed yet.
        assertTrue(player.isPlaying() || (player.getPlaybackState() == AudioService.PlaybackState.Preparing));
    }

    /** Chooses the row's "Track info", then waits until the info task's answer has switched to the dialog sought. */
    private static View trackInfo(Activity screen, int position) throws InterruptedException {
        RoboMenuItem trackInfo = new RoboMenuItem(position);
        // The item id carries the row position, and the group id is the one the screen's handler
        // gets from this menu item.
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // The info task answers off the main thread, so the loop polls up to 200 times, each
        // advancing the looper 20 ms and sleeping 10 ms, which gives it at least 2 s of real time.
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may be one shown earlier in the flow, so only a showing dialog
            // that has the title view counts.
            if (dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                return dialog.getWindow().getDecorView();
            }
            // A toast means the info could not be fetched, and null is returned so the caller can
            // check the toast's text.
            if (ShadowToast.getLatestToast() != null) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("track info never came");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void radioPlaysATappedRowAndShowsTrackInfo() throws Exception {
        // The live stream, the chime, and the M3U list's two stations in the list's place.
        Audio567659 screen = open(Audio567659.class, 4);
        play(screen, 1, "Station chime");
        View info = trackInfo(screen, 1);
        assertEquals("Station chime", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Removes the dialog shown before, so the next trackInfo waits for a new one rather than
        // finding the old one.
        screen.removeDialog(2);
        info = trackInfo(screen, 0);
        // The text is built from the status page served on port 8000.
        assertEquals("Online\nListeners: 5 of 50\nPeak listeners: 8\nMaximum listeners: 50\nBitrate: 64 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void podcastsPlayATappedRowShowTrackInfoAndDeleteTheDownloadedCopy() throws Exception {
        // Marks the remote tone as already downloaded under a generated file name, then makes that
        // map the cache's current one, so the screen offers to delete the copy.
        AudioCacheMap downloads = new AudioCacheMap(8, null);
        downloads.setFileName(REMOTE_TONE, downloads.generateFileName(REMOTE_TONE));
        downloads.setCached(REMOTE_TONE, true);
        AudioCacheService.registerCache("downloads.dat", downloads);
        cache.setCurrentFile("downloads.dat");
        File copy = new File(cache.getCachedPath(REMOTE_TONE));
        copy.getParentFile().mkdirs();
        // Writes a real file at the cached path, so the delete can be checked by its
        // disappearance.
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE_TONE, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");

        // The bell, the remote tone, and the feed's two episodes in the feed's place.
        Audio567660 screen = open(Audio567660.class, 4);
        play(screen, 0, "Intro bell");
        View info = trackInfo(screen, 1);
        assertEquals("Tone Band", text(info, R.id.artist_text));
        View delete = info.findViewById(R.id.delete_file);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        runStartedServices();
        // The delete finishes asynchronously, so this waits up to 100 rounds of 10 ms sleep plus
        // looper idling.
        for (int i = 0; (i < 100) && copy.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(copy.exists());
        assertFalse(cache.isCached(REMOTE_TONE));

        screen.removeDialog(2);
        info = trackInfo(screen, 0);
        assertEquals("Intro bell", text(info, R.id.title_text));
        // The bell is not a downloaded copy, so its dialog hides the delete button.
        assertEquals(View.GONE, info.findViewById(R.id.delete_file).getVisibility());
    }

    @Test
    public void trackWithoutInfoShowsTheToast() throws Exception {
        // Makes the metadata retriever throw for the remote tone, so the info task fails on row 1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE_TONE, new HashMap<>()),
                new IllegalArgumentException("setDataSource failed"));
        Audio567660 screen = open(Audio567660.class, 4);
        assertEquals(null, trackInfo(screen, 1));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // A dialog was still shown during the flow even though no info dialog came.
        assertTrue(ShadowDialog.getLatestDialog() != null);
    }
}
