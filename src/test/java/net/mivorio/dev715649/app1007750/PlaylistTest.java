package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The four playlist managers' jobs run by their intents (onHandleIntent called as the worker
 * thread would), the expander against HttpServers on 127.0.0.1, the repeat and shuffle rules and
 * the list adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * All four managers share this one prefix for extra keys, unlike actions, which carry each
     * manager's own prefix.
     */
    private static final String EXTRA = "net.mivorio.dev715649.app1007750.PlaylistManager.extra.";
    private static final Class<?>[] MANAGERS = {Audio567657_PlaylistManager.class, Audio567658_PlaylistManager.class,
            Audio567659_PlaylistManager.class, Audio567660_PlaylistManager.class};
    /**
     * Parallel to MANAGERS: entry i names the screen whose track arrays manager i expands, and the
     * first two both use Audio567658.
     */
    private static final String[] SCREENS = {"Audio567658", "Audio567658", "Audio567659", "Audio567660"};

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver and emptied by handle, so each call sees only the
     * broadcasts of its own job.
     */
    private final List<String> received = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counted down by the gated stub server on its first request, which lets a test wait until an
     * expansion has reached the network.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    private AudioService player;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An intent with no categories matches this filter anyway; listing the default category
        // also lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> m : MANAGERS) {
            // Registers 20 actions, five broadcast names for each of the four managers.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix(m) + ".broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps only the last dotted part of the action and appends any status; for
                // example, a NOT_LOADED broadcast with status STALE becomes
                // "PLAYLIST_NOT_LOADED:STALE".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + ((status != null) ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        // Only the expansion test builds a player, so this is null in the other tests.
        if (player != null) {
            player.onDestroy();
        }
    }

    private static String prefix(Class<?> m) {
        // For example, Audio567658_PlaylistManager gives
        // "net.mivorio.dev715649.app1007750.Audio567658.PlaylistManager", which is the start of
        // every action and broadcast name for that manager.
        return "net.mivorio.dev715649.app1007750." + m.getSimpleName().replace("_", ".");
    }

    private static Intent job(Class<?> m, String action, String filename) {
        // filename may be null, as it is for CANCEL jobs; putExtra stores the null as it is.
        return new Intent(prefix(m) + ".action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Calls the manager's static helper whose name matches (the four spell some differently). */
    private static Object call(Class<?> m, String names, Object... args) throws Exception {
        // Takes the first declared method whose name matches the pattern and whose parameter count
        // equals the number of arguments. Parameter types are not checked, so each pattern must
        // pick out exactly one method of that arity; with none, NoSuchMethodException is thrown.
        for (Method method : m.getDeclaredMethods()) {
            if (method.getName().matches(names) && (method.getParameterCount() == args.length)) {
                method.setAccessible(true);
                // The receiver is null, so only static helpers can be called this way.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }

    private PlaylistStatus status(Class<?> m) throws Exception {
        return (PlaylistStatus) call(m, "getStatus|readStatus", ctx);
    }

    private static Playlist held(Class<?> m) throws Exception {
        return (Playlist) call(m, "getLoadedPlaylist|getCurrentPlaylist");
    }

    /** Runs one intent through a new instance and returns the broadcasts it sent. */
    private List<String> handle(Class<?> m, Intent intent) throws Exception {
        // create() runs onCreate; because every call builds a fresh instance, what survives
        // between jobs is whatever the managers keep in the static state that status and held
        // read.
        return handle((Service) Robolectric.buildService((Class<Service>) m).create().get(), intent);
    }

    private List<String> handle(Service service, Intent intent) throws Exception {
        work(service, intent);
        // LocalBroadcastManager delivers from a main-thread handler, so the looper must be idled
        // before received holds the job's broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Copies and then clears the list, so the next job starts from nothing.
        List<String> sent = new ArrayList<>(received);
        received.clear();
        return sent;
    }

    private static void work(Service service, Intent intent) throws Exception {
        // getDeclaredMethod looks only at the manager class itself, so each manager must declare
        // its own onHandleIntent.
        Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    private Playlist screenList(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx).setTracks(ctx, array(screen, "files"),
                array(screen, "titles"), array(screen, "descriptions"), array(screen, "types"));
        // The storage key set here is what the save and load test expects back as the loaded
        // list's tag.
        builder.storageKey = screen + "/playlist_1";
        builder.playlistId = screen;
        return builder.build();
    }

    private int array(String screen, String kind) {
        // For example, ("Audio567658", "files") looks up the array Audio567658_track_files;
        // getIdentifier returns 0 when no such array exists.
        return ctx.getResources().getIdentifier(screen + "_track_" + kind, "array", ctx.getPackageName());
    }

    /** Serves stubs/www on the port the screens' arrays name; gate, when given, holds every answer. */
    private void serveStubs(CountDownLatch gate) throws IOException {
        // The port is fixed because the screens' arrays name 8765; a second server on it within
        // one test would fail to bind.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            try {
                if (gate != null) {
                    // Every request counts down, but the latch starts at one, so only the first
                    // request matters.
                    asked.countDown();
                    // Holds each answer until the test opens the gate or ten seconds pass; the
                    // result of await is ignored, so after a timeout the answer is sent anyway.
                    gate.await(10, TimeUnit.SECONDS);
                }
                // The request path is resolved under stubs/www; a missing file throws IOException
                // and is answered with 404, where a length of -1 means no body.
                byte[] body = Files.readAllBytes(new File("stubs/www", exchange.getRequestURI().getPath()).toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (IOException | InterruptedException e) {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        servers.add(server);
    }

    private String serve(String path, String body, int code) throws IOException {
        // Port 0 lets the system choose a free port, and the base URL returned carries it, so
        // several of these servers can run at once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void saveThenLoadKeepsTracksModesAndIndex() throws Exception {
        for (Class<?> m : MANAGERS) {
            Playlist saved = screenList("Audio567658");
            saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            saved.setCurrentIndex(2);
            // The artist is set on item 2, the current item, so reading getCurrentItem().artist
            // after loading checks both the index and the item's fields.
            saved.getItem(2).artist = "Artist";
            call(m, "setLoadedPlaylist|setCurrentPlaylist", saved);
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(m, job(m, "SAVE", "list.json")));
            assertEquals(PlaylistStatus.SAVED, status(m));

            // The cast makes the varargs hold one null argument instead of a null array, so call
            // matches a one-parameter setter.
            call(m, "setLoadedPlaylist|setCurrentPlaylist", (Object) null);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(m, job(m, "LOAD", "list.json")));
            Playlist loaded = held(m);
            assertTrue(loaded.isEquivalent(saved));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals("Audio567658/playlist_1", loaded.tag);
            assertEquals("Artist", loaded.getCurrentItem().artist);
            assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(4).type);
            // A successful load sets the status to FRESH, replacing the SAVED left by the job
            // before.
            assertEquals(PlaylistStatus.FRESH, status(m));
        }
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamed() throws Exception {
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(screenList("Audio567658"));
        writer.save(ctx, "old.json");
        // Backdates the file by 2 × 86,400,000 ms, 48 hours, which is enough for a plain LOAD job
        // to refuse it as STALE.
        assertTrue(new File(ctx.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // The JSON is cut short before its closing brace, so it can be read but not parsed.
        Files.write(new File(ctx.getFilesDir(), "bad.json").toPath(), "{\"tracks\": 1".getBytes(StandardCharsets.UTF_8));
        for (Class<?> m : MANAGERS) {
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), handle(m, job(m, "LOAD", "old.json")));
            // The manager's own createLoadIntent loads the same old file, so its intent must
            // differ from job() in a way that lets stale files through.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(m, (Intent) call(m, "createLoadIntent", ctx, "old.json")));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(m, job(m, "LOAD", "none.json")));
            // Read but not parsed: the loader fails without throwing, so the status stays LOADING.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:LOADING"), handle(m, job(m, "LOAD", "bad.json")));
            // An empty filename gives an ERROR broadcast rather than NOT_LOADED, and leaves
            // ERROR_LOADING as the stored status.
            assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), handle(m, job(m, "LOAD", "")));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(m));
        }
    }

    @Test
    public void expandPutsFeedAndM3uTracksInPlaceThenSaves() throws Exception {
        serveStubs(null);
        assertTrue(Playlist.isExpandable(ctx, R.array.Audio567658_track_types, R.array.Audio567658_track_files));
        // The expected track count after expansion for each manager, in MANAGERS order: 7 for the
        // two that use Audio567658's arrays and 4 for the others.
        int[] counts = {7, 7, 4, 4};
        player = Robolectric.buildService(AudioService.class).create().get();
        for (int i = 0; i < MANAGERS.length; i++) {
            Class<?> m = MANAGERS[i];
            String screen = SCREENS[i];
            // Each manager starts from an empty list carrying the screen's id, and the player
            // holds that same object, so the test can see whether the player was switched to the
            // expanded list.
            call(m, "setLoadedPlaylist|setCurrentPlaylist", new Playlist.PlaylistBuilder(ctx).build());
            held(m).id = screen;
            player.setPlaylist(held(m));
            // With SAVE_AFTER_EXPANDING set, the job saves after expanding, which is why
            // PLAYLIST_SAVED follows PLAYLIST_EXPANDED and the screen's JSON file exists.
            Intent expand = job(m, "EXPAND", screen + ".json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(m, expand));
            assertEquals(PlaylistStatus.SAVED, status(m));
            Playlist expanded = held(m);
            assertEquals(screen, expanded.id);
            assertEquals(counts[i], expanded.getCount());
            // the player takes the expanded list in place of the one it held
            assertEquals(expanded, player.getPlaylist());
            // The episode comes from a feed file in stubs/www, so the title checked below proves
            // that feed entries were replaced by their items.
            int episode = expanded.indexOfUri("http://127.0.0.1:8765/episode1.wav");
            assertEquals("Episode 1", expanded.getItem(episode).title);
            assertTrue(new File(ctx.getFilesDir(), screen + ".json").exists());
        }
        Playlist feed = held(Audio567658_PlaylistManager.class);
        assertEquals("Live radio", feed.getItem(4).title);
        assertEquals("A falling tone", feed.getItem(6).description);
        Playlist m3u = held(Audio567659_PlaylistManager.class);
        assertEquals(Arrays.asList(AudioItem.TrackType.STREAM, AudioItem.TrackType.ASSET, AudioItem.TrackType.STREAM,
                AudioItem.TrackType.REMOTE), Arrays.asList(m3u.getItem(0).type, m3u.getItem(1).type,
                m3u.getItem(2).type, m3u.getItem(3).type));
    }

    @Test
    public void expanderKeepsOrderAndLeavesOutWhatItCannotFetch() throws Exception {
        // One M3U with an EXTINF title for an absolute stream URL, a blank line, and a relative
        // path that must be resolved against the list's own URL.
        String m3u = serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/live\n\nsub/two.mp3\n", 200);
        // Two items: one without an enclosure, which yields no track, and one whose description is
        // escaped markup.
        String rss = serve("/feed", "<rss><channel><title>C</title><item><title>No audio</title></item>"
                + "<item><title>Ep</title><description>&lt;b&gt;D&lt;/b&gt;</description>"
                + "<enclosure url=\"http://h/ep.mp3\" type=\"audio/mpeg\"/></item></channel></rss>", 200);
        // A feed that answers 404 with an empty body, which the expander must skip without failing
        // the whole build.
        String gone = serve("/gone.rss", "", 404);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
        expander.folder = "f";
        Playlist list = expander.addTracks(new String[]{"a.wav", m3u + "/list.m3u", gone + "/gone.rss", rss + "/feed"},
                new String[]{"A", "M", "G", "F"}, new String[]{"a", "m", "g", "f"},
                new String[]{"asset", "remote", "feed", "feed"}).build();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            AudioItem item = list.getItem(i);
            rows.add(item.title + "|" + item.description + "|" + item.uri + "|" + item.type);
        }
        // Entries keep their order and expand in place. The M3U gives "Live" as a STREAM and
        // "two.mp3", resolved to sub/two.mp3 and titled by its file name, both with the M3U
        // entry's description "m". The 404 feed gives nothing, and the RSS item keeps title Ep
        // with its markup stripped to "D".
        assertEquals(Arrays.asList("A|a|a.wav|ASSET", "Live|m|http://127.0.0.1:1/live|STREAM",
                "two.mp3|m|" + m3u + "/sub/two.mp3|REMOTE", "Ep|D|http://h/ep.mp3|REMOTE"), rows);
        assertEquals("f", list.folder);
        // addTracks finishes its work before returning, so nothing is left running or queued
        // afterwards.
        assertFalse(expander.isRunning() || expander.isPending());
    }

    @Test
    public void cancelStopsAnExpansionBetweenEntries() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        serveStubs(gate);
        Class<?> m = Audio567658_PlaylistManager.class;
        // The controller is kept so that the same instance receives both the EXPAND, on the worker
        // thread, and the CANCEL, through startCommand.
        ServiceController<Service> controller = Robolectric.buildService((Class<Service>) m).create();
        call(m, "setLoadedPlaylist|setCurrentPlaylist", screenList("Audio567658"));
        Intent expand = job(m, "EXPAND", "").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio567658_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio567658_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio567658_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio567658_track_types);
        // Runs the expansion on its own thread, because the gated server blocks it at its first
        // fetch while the test goes on.
        Thread worker = new Thread(() -> {
            try {
                work(controller.get(), expand);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Waits until the expansion has made its first request, so the cancel lands in the middle
        // of it rather than before it.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // startCommand delivers CANCEL on the test thread while the worker is still blocked inside
        // a fetch.
        controller.withIntent(job(m, "CANCEL", null)).startCommand(0, 1);
        // Opening the gate lets the blocked fetch finish, after which the worker must notice the
        // cancel before going to the next entry.
        gate.countDown();
        // Waits up to 20 s for the worker; join's outcome is not checked, so a worker that is
        // still running shows up as the assertions below failing.
        worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m));
        // received is read directly because handle was not used: the only broadcast expected is
        // the cancel error, with no EXPANDED.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), received);

        // A cancel that comes before the expansion starts ends it with that one error alone.
        received.clear();
        for (Class<?> c : MANAGERS) {
            ServiceController<Service> cancelled = Robolectric.buildService((Class<Service>) c).create();
            call(c, "setLoadedPlaylist|setCurrentPlaylist", screenList("Audio567658"));
            cancelled.withIntent(job(c, "CANCEL", null)).startCommand(0, 1);
            assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), handle(cancelled.get(), job(c, "EXPAND", "")));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(c));
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist list = screenList("Audio567658");
        list.setCurrentIndex(5);
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(5, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(5, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        Playlist list = screenList("Audio567658");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(3);
        list.shuffle();
        // The round starts at track 3, so 3 counts as played before any advance.
        Set<Integer> played = new HashSet<>(Arrays.asList(3));
        int before = 3;
        for (int i = 0; i < 5; i++) {
            // Holds the index before each advance, so after the loop it is the track played just
            // before the last one.
            before = list.getCurrentIndex();
            assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
            played.add(list.getCurrentIndex());
        }
        // Five COMPLETED advances from track 3 must reach the other five tracks, giving all six
        // exactly once.
        assertEquals(6, played.size());
        int last = list.getCurrentIndex();
        // With every track played and no repeat, the round is over and advance refuses.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(list.previous());
        assertEquals(before, list.getCurrentIndex());
        list.setCurrentIndex(last);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        // With ALL_TRACKS, a new round begins instead of stopping at the last track.
        assertTrue(list.getCurrentIndex() != last);
    }

    @Test
    public void adapterRowsShowTracksAndMarkTheCurrentOne() {
        // A bare Activity gives the RecyclerView a context and a window; the adapter needs no
        // particular screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        Playlist list = screenList("Audio567658");
        list.setCurrentIndex(1);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new PlaylistAdapter(activity, position -> events.add("click " + position),
                (ContextMenu menu, int position) -> events.add("menu " + position), list, R.layout.audio_list_row_audio567658));
        activity.setContentView(view);
        view.measure(0, 0);
        // Measuring and laying out gives the list a size, so the layout manager binds rows and the
        // child at index i is the row at position i.
        view.layout(0, 0, 480, 1600);
        assertEquals("Bell", ((TextView) view.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("A bell at 880 Hz", ((TextView) view.getChildAt(1).findViewById(R.id.description)).getText().toString());
        // Row 1 is the playlist's current index, the only row marked activated.
        assertTrue(view.getChildAt(1).isActivated());
        assertFalse(view.getChildAt(2).isActivated());
        view.getChildAt(2).performClick();
        view.getChildAt(3).performLongClick();
        assertEquals(Arrays.asList("click 2", "menu 3"), events);
        // Position 6 is one past the six tracks, and the adapter answers null instead of throwing.
        assertNull(((PlaylistAdapter) view.getAdapter()).getItem(6));
    }
}
