/*
 * Exercises AudioCacheService and FileDownloader under Robolectric by sending cache requests to a
 * service and taking the service start that Robolectric recorded. That start is run through its
 * onHandleIntent on the test thread, or on a worker thread when a cancel has to arrive
 * mid-download. The main looper is then idled so LocalBroadcastManager hands the broadcasts to the
 * receiver, which stores each action's last word in received. Each test instance owns its state: a
 * local HTTP server with fixed bodies, the service controllers that tearDown destroys, and the
 * release latch that holds back the tail of /slow.mp3.
 */
package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs through AudioCacheService's intents. Robolectric only records the services it
 * starts, so each recorded one is built from its intent and run here; files come from an
 * HttpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names; request and the filter build
     * full names from it.
     */
    private static final String P = "net.mivorio.dev715649.app1007750.";
    /**
     * Length of /slow.mp3: 5 << 20 = 5,242,880 bytes, of which the handler sends 3 MiB and holds
     * back the other 2 MiB.
     */
    private static final int SLOW_LENGTH = 5 << 20;

    /**
     * Synchronized because the cancel test reads it while a worker thread is running the
     * downloader.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every controller built through create, so tearDown can destroy them all; destroy takes one
     * out early.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Counted down once, by the cancel test or by tearDown; after that the handler's await returns
     * at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, an action ending in ".AudioCache.broadcast.DOWNLOADED" is stored as
            // "DOWNLOADED", which is the form the tests compare against.
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // The whole latest intent is kept so tests can read its extras, such as ERROR_MESSAGE
            // and FILE.
            last = intent;
        }
    };
    private Intent last;
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the bound port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /tone.mp3 is 3000 bytes of audio, /page.mp3 is HTML, /slow.mp3 stops after 3 MiB until
        // released, anything else is 404.
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Any other path, such as /missing.mp3, gets a 404 with length -1, which means no
            // body.
            if (!path.matches("/(tone|page|slow)\\.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Bodies are all zero bytes, which the download test compares the stored file against.
            final byte[] body = new byte[path.equals("/slow.mp3") ? SLOW_LENGTH : 3000];
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so a client reading /slow.mp3 expects 5 MiB
            // and stalls partway through.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow.mp3 the first 3 << 20 = 3,145,728 bytes are written and flushed so the
                // downloader can report progress, while the remaining 2,097,152 bytes wait for
                // release for up to 10 seconds; other paths send their whole body in this first
                // write.
                final int first = path.equals("/slow.mp3") ? 3 << 20 : body.length;
                out.write(body, 0, first);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released first so a handler still blocked on /slow.mp3 can finish before the server
        // stops.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    private <T extends Service> T create(Class<T> type, Intent intent) {
        // Runs onCreate but not onStartCommand; the tests call onStartCommand themselves with
        // explicit start ids.
        final ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * The service destroyed as the system would, so its receivers no longer answer.
     */
    private void destroy(Service service) {
        for (ServiceController<?> controller : controllers) {
            if (controller.get() == service) {
                // Removed before destroying so tearDown does not destroy it a second time;
                // returning right away keeps the loop from reading the changed list.
                controllers.remove(controller);
                controller.destroy();
                return;
            }
        }
    }

    private static Intent request(String action, String extra, String value) {
        // For example, request("DELETE", "FROM_URI", uri) gives action P +
        // "AudioCache.action.DELETE" with extra P + "extra.FROM_URI" set to uri.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /**
     * Runs the IntentService last started by the app on its intent and delivers its broadcasts.
     */
    private void runNext() throws Exception {
        // Takes the next intent Robolectric recorded from startService; if nothing was started it
        // is null and the next line throws.
        final Intent intent = shadowOf(app).getNextStartedService();
        final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // getDeclaredMethod finds onHandleIntent only if the started class declares it itself;
        // setAccessible lets the test call it regardless of its access.
        final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // A fresh instance handles the intent synchronously, so its work is done when invoke
        // returns; idling the main looper then delivers the broadcasts LocalBroadcastManager
        // queued.
        handle.invoke(create(type, intent), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart (about 10 s), idling the looper each round so
        // queued broadcasts arrive; the final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String describe(CacheItem item) {
        // Collapses path, name, pinned flag, size and state into one string, so two items compare
        // with a single assertEquals.
        return item.path + " " + item.name + " " + item.pinned + " " + item.size + " " + item.state;
    }

    @Test
    public void downloadStoresFileThenAnswersAlreadyInCache() throws Exception {
        // Created with no intent, so requests reach it only through onStartCommand.
        final AudioCacheService service = create(AudioCacheService.class, null);
        final String uri = base + "/tone.mp3";
        final PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(request("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        runNext();
        final File file = new File(service.getCachedPath(uri));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(new byte[3000], Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(received.contains("DOWNLOADED"));
        // The first broadcast the app sent is the autoplay PendingIntent, so the AUTOPLAY extras
        // made it fire once the file was ready.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(request("DOWNLOAD", "FROM_URI", uri), 0, 2);
        // A request for a uri that is already cached starts no service and is answered once the
        // looper idles.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", received.get(received.size() - 1));
        // no download was started, so none is left to end the foreground notification
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundOrHtmlAnswerEndsInError() throws Exception {
        final AudioCacheService service = create(AudioCacheService.class, null);
        // Both a 404 and a 200 with text/html must end as ERROR with no file left behind.
        for (String uri : new String[]{base + "/missing.mp3", base + "/page.mp3"}) {
            service.onStartCommand(request("DOWNLOAD", "FROM_URI", uri), 0, 1);
            runNext();
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCachedPath(uri)).exists());
            assertEquals("ERROR", received.get(received.size() - 1));
            // the downloader's message travels as ERROR_MESSAGE, the track as FILE
            assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").matches(".*(404|text/html).*"));
            assertEquals(uri, last.getStringExtra(P + "extra.FILE"));
        }
    }

    @Test
    public void cancelDuringDownloadEndsInCancelled() throws Exception {
        final AudioCacheService service = create(AudioCacheService.class, null);
        final String uri = base + "/slow.mp3";
        service.onStartCommand(request("DOWNLOAD", "FROM_URI", uri), 0, 1);
        // Run by hand rather than through runNext, because onHandleIntent blocks on the held-back
        // bytes and the cancel must be sent from this thread meanwhile.
        final Intent download = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = create(FileDownloader.class, download);
        final Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // PROGRESS means the first 3 MiB arrived and the downloader is waiting on the rest.
        await(() -> received.contains("PROGRESS"));
        service.cancelDownload(uri);
        // The start recorded by cancelDownload is handed to this same downloader instance, the one
        // whose worker is busy downloading.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing lets the server finish; join waits up to 10 s for the worker, and the sleep
        // and idle let late broadcasts arrive before the checks.
        release.countDown();
        worker.join(10000);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(received.contains("ERROR"));
        assertFalse(received.contains("DOWNLOADED"));
        final File file = new File(service.getCachedPath(uri));
        // Neither the finished file nor its .part file may remain.
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
    }

    @Test
    public void downloaderNamesAFileInAFolderAfterItsSourceAndCancelsWithoutExtras() throws Exception {
        // EXTRA_TO_PATH names a folder, so the file gets its name from the last segment of the
        // source URL.
        final Intent download = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "/tone.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, app.getCacheDir().getPath());
        final FileDownloader downloader = create(FileDownloader.class, download);
        downloader.onHandleIntent(download);
        assertEquals(3000, new File(app.getCacheDir(), "tone.mp3").length());
        // a cancel with no extras cancels whatever the downloader runs
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", received.get(received.size() - 1));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        final AudioCacheService service = create(AudioCacheService.class, null);
        final String uri = base + "/tone.mp3";
        service.onStartCommand(request("DOWNLOAD", "FROM_URI", uri), 0, 1);
        runNext();
        final File file = new File(service.getCachedPath(uri));
        assertTrue(file.exists());
        // DELETE is not run through runNext, so await polls until DELETED arrives.
        service.onStartCommand(request("DELETE", "FROM_URI", uri), 0, 2);
        await(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveThenLoadInNewInstanceGivesSameItems() throws Exception {
        final AudioCacheService first = create(AudioCacheService.class, null);
        // One item with only the flag set and one with size and state, so both kinds of field must
        // survive the file.
        first.setItemFlag(base + "/a.mp3", true);
        first.setItemSizeAndState(base + "/b.mp3", 42, CacheItem.CacheState.PAUSED);
        first.onStartCommand(request("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 1);
        runNext();
        assertEquals("SAVED", received.get(received.size() - 1));
        final String a = describe(first.getCacheItem(base + "/a.mp3"));
        final String b = describe(first.getCacheItem(base + "/b.mp3"));
        // Destroyed so the first service can no longer answer anything during the load.
        destroy(first);
        // forget the map held in memory, so the items can only come from the file
        AudioCacheService.registerCache("saved.dat", null);

        final AudioCacheService second = create(AudioCacheService.class, null);
        second.onStartCommand(request("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 1);
        runNext();
        second.setCurrentFile("saved.dat");
        assertEquals(a, describe(second.getCacheItem(base + "/a.mp3")));
        assertEquals(b, describe(second.getCacheItem(base + "/b.mp3")));
    }

    @Test
    public void loadAndMergeMergesOtherFileAndMarksItNotFound() throws Exception {
        final AudioCacheService old = create(AudioCacheService.class, null);
        // A second service writes old.mp3 (size 7, STOPPED) to other.dat, to be merged later.
        old.setItemSizeAndState(base + "/old.mp3", 7, CacheItem.CacheState.STOPPED);
        old.onStartCommand(request("SAVE_CACHE", "FILENAME", "other.dat"), 0, 1);
        runNext();
        destroy(old);
        AudioCacheService.registerCache("other.dat", null);

        final AudioCacheService service = create(AudioCacheService.class, null);
        service.setItemState(base + "/new.mp3", CacheItem.CacheState.PAUSED);
        // The merge goes into a service that already holds new.mp3, which must keep its own state.
        service.loadAndMerge("other.dat");
        runNext();
        assertEquals("LOADED", received.get(received.size() - 1));
        assertEquals(7, service.getCacheItem(base + "/old.mp3").size);
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem(base + "/old.mp3").state);
        assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem(base + "/new.mp3").state);
        // After the merge, other.dat is removed from the app's files directory; await polls for
        // that.
        await(() -> !app.getFileStreamPath("other.dat").exists());
        service.loadAndMerge("other.dat");
        // With the file gone, a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
