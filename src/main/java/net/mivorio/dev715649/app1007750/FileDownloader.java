/*
 * Downloads files one request at a time on a worker thread and reports each stage (downloading,
 * progress, downloaded, error, cancelled) as a local broadcast that carries the request's extras.
 * onHandleIntent reads the request extras. downloadFile resolves the destination, holds a Wifi
 * lock and hands the transfer to Downloader along with a ProgressListener. Cancel requests are
 * acted on in onStartCommand on the main thread, which sets the volatile flags shared with the
 * worker thread. onCreate must run before any request so broadcastManager is set.
 */
package net.mivorio.dev715649.app1007750;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev715649.app1007750.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1007750.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1007750.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev715649.app1007750.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev715649.app1007750.FileDownloader.broadcast.PROGRESS";

    static final String ACTION_CANCEL = "net.mivorio.dev715649.app1007750.FileDownloader.action.CANCEL";

    static final String EXTRA_FROM_URI = "net.mivorio.dev715649.app1007750.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev715649.app1007750.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev715649.app1007750.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev715649.app1007750.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "net.mivorio.dev715649.app1007750.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app1007750.extra.ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev715649.app1007750.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev715649.app1007750.extra.TOTAL_BYTES";
    static final String EXTRA_TIMESTAMP = "net.mivorio.dev715649.app1007750.extra.TIMESTAMP";

    /**
     * Set by a matching cancel or by onDestroy and never cleared in this class, so any request
     * finishing afterwards on this instance ends with a cancelled broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker thread for the request in progress and read by onStartCommand on the
     * main thread, which is why these two fields are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download that actually starts; it is still referenced after the download
     * ends.
     */
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or already existing file, or null when either input is null or the
     * transfer threw an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File destination = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);

            // Check whether 'toPath' is a file or a directory
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    // Not caught here, so it leaves onHandleIntent without any broadcast being
                    // sent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false, an existing file is returned untouched and is later reported
            // as downloaded.
            if (overwrite || !toFile.exists()) {
                // Prevent Wifi from going into power save mode during download
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally undoes the
                    // acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    final String absolutePath = toFile.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Copying the request's extras lets receivers match the broadcast to their
                    // request. The puts that follow override copied values, so TO_PATH becomes the
                    // resolved absolute file path.
                    if (intent != null) {
                        Bundle extras = intent.getExtras();
                        broadcastIntent.putExtras(extras);
                    }
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Save the listener so we can cancel it
                    listener = new ProgressListener(fromUri, new Intent(intent));

                    // Blocks until the transfer ends. The listener's onProgress result is the only
                    // way a cancel reaches the running transfer.
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);

                    // Also set when the transfer ended because of a cancel, which is why
                    // onHandleIntent checks cancelled before it reports success.
                    destination = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                }
                finally {
                    // isHeld guards against the case where acquire threw and no lock was taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                destination = toFile;
            }
        }

        return destination;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other broadcast helpers, this one skips copying when the request has no
        // extras.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            broadcastIntent.putExtras(extras);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            broadcastIntent.putExtras(extras);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this instance, so they depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting the listener's flag as well makes a running transfer stop at its next progress
        // callback.
        cancelled = true;

        // Make sure current download attempt is cancelled
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This will always start on a non-UI thread
        // A CANCEL was handled in onStartCommand; it is only queued so the service can stop.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored so that a cancel arriving while this request runs can be compared with it. A
        // missing timestamp reads as 0, which means "matches any cancel".
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel takes precedence over a returned file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                String downloadedPath = downloadedFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    broadcastIntent.putExtras(extras);
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // May report a null fromUri when only toPath was supplied.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // Cancel the service if no timestamp or timestamp is equal or later than that of the last request
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: with a running request stamped 1000, a cancel stamped 900 is stale and
                // ignored, while 1000 or 1200 counts as current. A 0 on either side always counts
                // as current.
                boolean isCurrent = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A null URI cancels whatever is running. An empty string never matches. Any other
                // URI must equal the running one and be current.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCurrent)) {
                    cancelled = true;

                    // Make sure current download attempt is cancelled
                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    // Reports the running request's URI, not the cancel's, and this may be null if
                    // no request has started yet.
                    broadcastCancelled(this.fromUri, intent);

                    // The cancel intent is still queued by the super call below; onHandleIntent
                    // skips it.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to Downloader for one transfer. It supplies the chunk size, receives the total size,
     * and answers each progress call with whether to stop.
     */
    final class ProgressListener implements Downloader.DownloadCallback {
        /**
         * Set from the main thread by onStartCommand or onDestroy and read on the worker thread
         * during the transfer.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Uses 5% of the total with a 2 MiB floor. For 100 MB the chunk is 5 MB; for 10 MB, 5%
            // is 512 KB, so the 2 MiB floor applies. Before setTotalBytes is called, the total is
            // 0 and the result is 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further progress broadcasts are sent, and returning true signals
            // the transfer to stop.
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stored only; it sizes later chunks and appears in progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            broadcastIntent.putExtras(extras);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // Reports 0 when the downloader never supplied a total.
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
