/*
 * Downloads a URL to a file. It checks the status and content type, streams the body into a
 * sibling ".part" file with progress and cancel checks through the callback, and renames the file
 * into place on success. In every other case the finally block removes the partial file and
 * disconnects.
 */
package net.mivorio.dev715649.app1007750;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URI over HTTP into a file. The body is written to a ".part" file next to the target
 * and renamed only when complete, so an existing target file is always a whole download.
 */
public final class Downloader {

    public interface DownloadCallback {
        /**
         * Bytes between two onProgress calls. Read after setTotalBytes.
         */
        int getChunkSize();

        /**
         * Returns true when the download is cancelled; the download then stops and keeps no file.
         */
        boolean onProgress(long downloadedBytes);

        /**
         * The announced length, or -1 when the server gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Throws IOException for a failed connection, an answer other than 2xx (for example a 404),
     * a MIME type among unacceptableMimeTypes (parameters such as charset are ignored) or a failed
     * write. A cancelled download returns normally.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        // openConnection does not connect; the request goes out at getResponseCode.
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Keeping the partial file in the target's directory lets the final step be a rename.
        final File partFile = new File(file.getPath() + ".part");
        // Set only after the rename succeeds, so an exception and a cancel both leave complete
        // false and get the part file deleted.
        boolean complete = false;
        try {
            // 15 s to connect and 30 s for each read before an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Integer division keeps 200 to 299; for example 204 passes, while 304 or 404 throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // For example, "Text/HTML; charset=UTF-8" becomes "text/html" before the
                // comparison.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            long downloaded = 0;
            // A chunk of 65536 with full 16 KiB reads reports after the fourth read; the next
            // report waits for another chunk past the bytes actually written, since reads may be
            // short.
            long nextProgress = callback.getChunkSize();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextProgress) {
                        if (callback.onProgress(downloaded)) {
                            // Returning closes both streams, and with complete still false the
                            // finally block deletes the part file, so the target is untouched.
                            return;
                        }
                        nextProgress = downloaded + callback.getChunkSize();
                    }
                }
            }
            // If the rename fails, the method throws and the part file is removed.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
