/*
 * Runs the app's info tasks and SetRingtoneService under Robolectric and checks what reaches their
 * callbacks. Each test sets page and status. The local HttpServer answers every path with them and
 * records the path it was asked for. The listeners append whatever they are given to reported, in
 * arrival order. run() waits for a task's background work and then drains the main looper, so its
 * callbacks have fired before the asserts; setSound() does the same for the service's local
 * broadcasts.
 */
package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The info tasks as the screens run them, against an HttpServer on 127.0.0.1 in place of a
 * Shoutcast server, and SetRingtoneService run from the intent Audio567658 sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefix of the service's action and extra names; the receiver strips it, so tests compare
     * bare suffixes such as RINGTONE_SET.
     */
    private static final String S = "net.mivorio.dev715649.app1007750.SetRingtoneService.";

    /**
     * Synchronized so that entries can be added from a thread other than the test's; tests read it
     * by index, so the order of arrival matters.
     */
    private final List<Object> reported = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String base;
    /**
     * Volatile since the HttpServer's handler thread reads status and page and writes requested,
     * while the test thread sets and checks them; status starts at 200, and a test may change it
     * between requests.
     */
    private volatile int status = 200;
    private volatile String page;
    private volatile String requested;

    @Before
    public void setUp() throws Exception {
        // Port 0 has the system pick a free port, which is read back into base once the server
        // starts; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: it records the path, then sends page with status and a
        // Content-Length equal to its UTF-8 byte count.
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * get() blocks until the background work is done; the task's callbacks are then delivered on
     * the main looper, so idling it makes the listeners run before the caller asserts.
     */
    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records a status as "code:html" and a result as the LoadResult itself, so a test can tell
     * the two kinds of call apart.
     */
    private RemoteInfoTask.ResultListener resultListener() {
        return new RemoteInfoTask.ResultListener() {
            @Override
            public void onStatus(String html, int code) {
                reported.add(code + ":" + html);
            }

            @Override
            public void onResult(LoadResult result) {
                reported.add(result);
            }
        };
    }

    @Test
    public void liveStreamStatusComesFromItsServersStatusPage() throws Exception {
        // Seven comma-separated fields: current 3, status 1, peak 5, max 32, unique 4, bitrate
        // 128, then the title, which keeps its own comma and has &amp; decoded to &.
        page = "<html><body>3,1,5,32,4,128,Band - Song, live &amp; loud</body></html>";
        // The cast selects the constructor that takes a LoadFeedbackListener, which reported::add
        // fits; the next assert shows the task requested /7.html, not the stream's own path.
        run(new RemoteInfoTask((LoadFeedbackListener) reported::add).execute(base + "/;stream.mp3"));
        assertEquals("/7.html", requested);
        LoadResult result = (LoadResult) reported.get(0);
        // The array is read in the order online, current, limit, peak, max, bitrate; limit and max
        // both come out as 32, the page's fourth field.
        assertArrayEquals(new int[] {1, 3, 32, 5, 32, 128}, new int[] {result.online, result.currentListeners,
                result.listenerLimit, result.peakListeners, result.maxListeners, result.bitrate});
        assertEquals("Band - Song, live & loud", result.getDescription());
    }

    @Test
    public void unparsablePageIsReportedWithItsCodeThenAnEmptyResult() throws Exception {
        // The third field, x, is not a number, so the page cannot be parsed.
        page = "<html><body>1,1,x,32,4,128,Song</body></html>";
        run(new RemoteInfoTask(resultListener()).execute(base + "/"));
        // Changed only after the first run has finished, so the first request still got 200.
        status = 404;
        page = "<html><body>Not found</body></html>";
        run(new RemoteInfoTask(resultListener()).execute(base + "/"));
        // A parse failure reports -3 and an HTTP 404 reports -1, each with the page's HTML, and
        // each is followed by the same shared LoadResult.empty() instance.
        assertEquals("-3:<html><body>1,1,x,32,4,128,Song</body></html>", reported.get(0));
        assertSame(LoadResult.empty(), reported.get(1));
        assertEquals("-1:<html><body>Not found</body></html>", reported.get(2));
        assertSame(LoadResult.empty(), reported.get(3));
    }

    @Test
    public void unreachableServerGivesAnEmptyResultAndNoStatus() throws Exception {
        // With the server stopped, the connection fails; that gives only the empty result and no
        // onStatus call.
        server.stop(0);
        run(new RemoteInfoTask(resultListener()).execute(base + "/"));
        assertEquals(1, reported.size());
        assertSame(LoadResult.empty(), reported.get(0));
    }

    @Test
    public void assetTagsGoToTheInfoCallbackAndAudio567658GetsAnEmptyResult() throws Exception {
        // A 64-byte file of zeros, opened as an AssetFileDescriptor that covers all of it.
        File file = File.createTempFile("track", ".wav");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow matches metadata by data source, so this must equal what the task passes to
        // setDataSource: the same descriptor, offset 0 and length 64.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Album is never set, so the callback sees an empty string for it, which gives
        // "Artist//1999".
        run(new AssetInfoTask(info -> reported.add(info.artist + "/" + info.album + "/" + info.year),
                () -> reported.add("error")).execute(afd));
        // With a null descriptor, the feedback-listener form reports LoadResult.empty(), while the
        // info-callback form runs its error runnable instead.
        run(new AssetInfoTask((LoadFeedbackListener) reported::add).execute((AssetFileDescriptor) null));
        run(new AssetInfoTask(info -> reported.add(info), () -> reported.add("cannot open")).execute((AssetFileDescriptor) null));
        assertEquals("Artist//1999", reported.get(0));
        assertSame(LoadResult.empty(), reported.get(1));
        assertEquals("cannot open", reported.get(2));
    }

    @Test
    public void unreadableRemoteFileRunsTheNoInfoRunnable() throws Exception {
        String url = base + "/track.mp3";
        // Registers the exception for this URL with empty headers, so the task's setDataSource on
        // it throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
                new IllegalArgumentException("setDataSource failed"));
        run(new StreamInfoTask(info -> reported.add(info), () -> reported.add("no info")).execute(url));
        // Only the runnable ran; the info callback got nothing.
        assertEquals(Collections.singletonList("no info"), reported);
    }

    /**
     * Runs SetRingtoneService for one item and type, and returns the suffixes of the local
     * broadcasts it sent, in order. External storage is reported mounted first, and the receiver
     * is registered before the service runs, so no broadcast is missed.
     */
    private List<String> setSound(AudioItem item, int type) {
        List<String> actions = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction().substring(S.length()));
            }
        }, new IntentFilter(S + "RINGTONE_SET") {{ addAction(S + "ERROR"); addCategory(Intent.CATEGORY_DEFAULT); }});
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "Audio567658").putExtra(S + "RINGTONE_TYPE", type);
        // Calls onHandleIntent directly on the test thread rather than on the service's own
        // worker, so the work is done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts sent with sendBroadcast are delivered through the main looper, so
        // idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void assetTrackIsCopiedAndBecomesTheDefaultAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> actions = setSound(new AudioItem("Bell", "", "bell.wav", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM);
        assertEquals(Collections.singletonList("RINGTONE_SET"), actions);
        // The default alarm must now point to a copy whose bytes equal the asset's, registered in
        // MediaStore as an alarm under an Alarms folder.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try (InputStream asset = context.getAssets().open("Audio567658/bell.wav");
                InputStream copy = context.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        try (Cursor entry = context.getContentResolver().query(sound, new String[] {MediaStore.Audio.Media.IS_ALARM,
                MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(1, entry.getInt(0));
            assertTrue(entry.getString(1).contains("/Alarms/bell"));
        }
    }

    @Test
    public void missingTrackOrLiveStreamIsAnError() {
        // An asset that does not exist and a STREAM item both end in ERROR.
        assertEquals(Collections.singletonList("ERROR"), setSound(
                new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE));
        assertEquals(Collections.singletonList("ERROR"), setSound(
                new AudioItem("Live", "", base + "/", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_NOTIFICATION));
        // Neither failure may leave a MediaStore entry behind.
        try (Cursor entries = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, entries.getCount());
        }
    }
}
