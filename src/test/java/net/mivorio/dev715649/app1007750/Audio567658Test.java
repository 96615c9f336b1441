/*
 * Runs the Audio567658 screen under Robolectric against one real AudioService instance and two
 * local HttpServers. The shadow application hands the player's binder to the screen's bind call,
 * so assertions on player see what the screen drives. Started services never run by themselves:
 * runStartedServices pops each queued start intent and calls the player's onStartCommand or a
 * fresh IntentService's onHandleIntent, on the test thread. So every test calls it after an action
 * that starts a service. Background HTTP work runs on real threads, which awaitInfoDialog waits
 * for with real sleeps.
 */
package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen as the app joins it: the player bound, the playlist manager and the other
 * services run from the intents the screen starts, the arrays' remote entries served on 127.0.0.1
 * (stubs/www on 8765, a live-stream status page on 8000).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio567658Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can stop every server and free ports 8765 and 8000 for the next test's
     * setUp.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Only RINGTONE_SET actions land here, because the filter leaves out ERROR, so a failed
     * request adds nothing.
     */
    private final List<String> ringtoneBroadcasts = new ArrayList<>();
    private AudioService player;
    private ActivityController<Audio567658> controller;
    /**
     * Returned for every /7.html request, and a test may replace it before the next fetch. Its
     * figures are 3 listeners, status 1, peak 9, maximum 32, unique 7, bitrate 128 and the title
     * "Night Song".
     */
    private String statusPage = "<html><body>3,1,9,32,7,128,Night Song</body></html>";
    /**
     * Milliseconds the status handler sleeps before answering, 0 by default; a test raises it to
     * keep a fetch in flight.
     */
    private long statusDelay;

    @Before
    public void setUp() throws Exception {
        // Every source reports a 3000 ms duration, which the screen shows as "0:03", and prepares
        // after 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        player = Robolectric.buildService(AudioService.class).create().get();
        ComponentName name = new ComponentName(app, AudioService.class);
        // A bind with the START action and this component gets the player's own binder, so no
        // second service instance is made.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev715649.app1007750.audio.action.START").setComponent(name), name, player.onBind(null));
        // The request path is looked up under stubs/www; a missing file makes readAllBytes throw,
        // and serve answers that with 404.
        serve(8765, "/", exchange -> Files.readAllBytes(new File("stubs/www", exchange.getRequestURI().getPath()).toPath()));
        serve(8000, "/7.html", exchange -> {
            // Runs on the server's thread, so the sleep delays only the HTTP answer and not the
            // main looper.
            Thread.sleep(statusDelay);
            return statusPage.getBytes(StandardCharsets.UTF_8);
        });
        // The filter must list CATEGORY_DEFAULT, because SetRingtoneService adds it to its
        // broadcast and an intent matches only a filter that holds all of its categories.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtoneBroadcasts.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
    }

    @After
    public void tearDown() {
        // Stopped, the screen lets go of the player and its receivers, which outlive a test.
        controller.pause().stop().destroy();
        // The player was built by hand, not by the activity controller, so it is destroyed here.
        player.onDestroy();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    interface Body {
        /**
         * May throw anything; serve turns any exception into a 404 with no body.
         */
        byte[] of(com.sun.net.httpserver.HttpExchange exchange) throws Exception;
    }

    private void serve(int port, String path, Body body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            try {
                byte[] bytes = body.of(exchange);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (Exception e) {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        servers.add(server);
    }

    /** Runs the services the screen started, as the system would, until none is left. */
    private void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so services started while an earlier intent was handled
        // run too; intents for any other service are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1, as a first plain start would pass them.
                player.onStartCommand(intent, 0, 1);
            } else if (service.endsWith("PlaylistManager") || service.equals(SetRingtoneService.class.getName())) {
                // A fresh instance for each intent, with onHandleIntent called directly on the
                // test thread instead of on an IntentService worker thread.
                IntentService worker = (IntentService) Robolectric.buildService(classOf(service)).create().get();
                if (worker instanceof Audio567658_PlaylistManager) {
                    ((Audio567658_PlaylistManager) worker).onHandleIntent(intent);
                } else {
                    ((SetRingtoneService) worker).onHandleIntent(intent);
                }
            }
            // Lets the broadcasts and posts from the handled intent reach the screen before the
            // next intent is taken.
            idle(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<IntentService> classOf(String name) {
        try {
            return (Class<IntentService>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class name that can't be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs what falls due; background threads are
        // not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles until the info tasks' background work has posted dialog 2, or fails. */
    private static Dialog awaitInfoDialog() throws InterruptedException {
        // Up to 200 rounds of 10 ms looper time plus 10 ms real sleep, about 4 s in all; the real
        // sleep gives the task's worker thread time to post its result.
        for (int i = 0; i < 200; i++) {
            idle(10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // R.id.title_text sets dialog 2 apart from other dialogs, such as the progress dialog
            // shown while a fetch runs.
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("dialog 2 never showed");
    }

    private Audio567658 open() {
        // setup() takes the activity through create, start, resume and visible; the services it
        // started then run, so the playlist is ready before the test goes on.
        controller = Robolectric.buildActivity(Audio567658.class).setup();
        runStartedServices();
        return controller.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RoboMenuItem contextItem(int group, int position) {
        // The id carries the row position and the group the action, as the tests use them: 2
        // notification sound, 3 alarm sound, 4 share, 6 track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void opensWithItsTracksAndPlaysTheTappedRow() {
        Audio567658 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Three tones, the remote file, the live stream and the feed's two episodes in its place.
        assertEquals(7, list.getAdapter().getItemCount());
        // Measure and layout create the view holders that findViewHolderForAdapterPosition
        // returns; without them it gives null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        runStartedServices();
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The 3000 ms from the media info provider.
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));
        // the current time blinks only while paused
        idle(600);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Laid out again so the rows are rebound with the new current index.
        list.layout(0, 0, 480, 2000);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true makes the screen seek; the 50 ms tolerance allows for playback moving on
        // during the idle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(10);
        assertEquals(2000, player.getPosition(), 50);

        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        runStartedServices();
        // Next from row 1 gives row 2, "Drone", and previous goes back to "Bell".
        assertEquals("Drone", player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        runStartedServices();
        assertEquals("Bell", player.getCurrentItem().title);
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio567658 screen = open();
        android.view.MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The progress shows in the refresh item until the manager's broadcast arrives.
        assertNotNull(refresh.getActionView());
        // peek leaves the intent queued, so runStartedServices still handles it.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager.action.EXPAND", expand.getAction());
        runStartedServices();
        assertNull(refresh.getActionView());
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItemsSwitchModes() {
        Audio567658 screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        android.content.SharedPreferences prefs = screen.getSharedPreferences(
                "net.mivorio.dev715649.app1007750.AudioActivity", Context.MODE_PRIVATE);
        // The screen stores both modes by enum name in that file, and shuffle off is stored as
        // SEQUENTIAL.
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndStops() {
        Audio567658 screen = open();
        screen.onRowClicked(0);
        runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is "Listening to", then the title, then the uri with its folder.
        assertEquals("Listening to Chime Audio567658/chime.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        // "Go to current track" brings a row below the first screenful into view.
        screen.onRowClicked(6);
        runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        idle(20);
        // A holder exists only for a row that is laid out, so non-null means the list scrolled to
        // row 6.
        assertNotNull(((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(6));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(player.isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        Audio567658 screen = open();
        // Group 6 on row 0 asks for the asset's info, which needs no network.
        screen.onContextItemSelected(contextItem(6, 0));
        Dialog dialog = awaitInfoDialog();
        assertEquals("Chime", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short chime at 660 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception {
        Audio567658 screen = open();
        // Row 4 is the live stream, so its info waits for the status page on port 8000.
        screen.onContextItemSelected(contextItem(6, 4));
        View info = awaitInfoDialog().getWindow().getDecorView();
        // From statusPage: 3 current of 32 maximum, a peak of 9 and a bitrate of 128.
        assertEquals("Online\nListeners: 3 of 32\nPeak listeners: 9\nMaximum listeners: 32\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));

        // A page the server can't describe the stream with leaves the title alone.
        statusPage = "<html><body>not a status</body></html>";
        // Removed so dialog 2 is built again instead of being reused with the old status.
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(6, 4));
        info = awaitInfoDialog().getWindow().getDecorView();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        // Holds the status answer back 2 s, so the task is still running when the dialog is
        // cancelled.
        statusDelay = 2000;
        Audio567658 screen = open();
        screen.onContextItemSelected(contextItem(6, 4));
        // The screen's infoTask field is read directly, to catch the running task before it is
        // cleared.
        MetadataTask task = screen.infoTask;
        assertNotNull(task);
        ShadowDialog.getLatestDialog().cancel();
        idle(10);
        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);
    }

    @Test
    public void notificationSoundIsSetFromTheContextMenu() {
        // The permissions and a mounted volume satisfy the checks the screen makes before it
        // starts SetRingtoneService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio567658 screen = open();
        // Group 2 on row 0 sets the chime as the notification sound; runStartedServices runs the
        // copy.
        screen.onContextItemSelected(contextItem(2, 0));
        runStartedServices();
        assertEquals(1, ringtoneBroadcasts.size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Group 3 on the live-stream row is refused with a toast.
        screen.onContextItemSelected(contextItem(3, 4));
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denying the WRITE_SETTINGS app op makes the screen ask for it before setting anything.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio567658 screen = open();
        screen.onContextItemSelected(contextItem(1, 0));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The positive button sends the user to the system screen that grants the permission.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void shareFromTheRowSendsTheListeningToText() {
        Audio567658 screen = open();
        // Group 4 on row 2 shares "Drone" straight from the screen, with no service.
        screen.onContextItemSelected(contextItem(4, 2));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Drone Audio567658/drone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
