/*
 * Fetches and parses a live stream's status page off the main thread. doInBackground sends a
 * browser-like request to the stream's host and port and reads a capped body. It then either
 * returns parse's result or records the page and its code in badHtml and badCode. onPostExecute
 * delivers to whichever listener the chosen constructor set. parse is static and touches no state,
 * so it works on any string.
 */
package net.mivorio.dev715649.app1007750;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the Shoutcast v1 page /7.html on the stream's host and port,
 * whose body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE". A page it can't parse is passed to ResultListener.onStatus with its HTML and a code,
 * ERROR_RESPONSE or UNKNOWN_PAGE, and the result is then LoadResult.empty(), as it is when the
 * server can't be reached (no page, so no onStatus).
 */
final class RemoteInfoTask extends MetadataTask<String, LoadResult> {
	/** The server answered with an HTTP error; the HTML is its error page. */
	static final int ERROR_RESPONSE = -1;
	/** The server answered 200 with a page that is not the seven figures. */
	static final int UNKNOWN_PAGE = -3;
	private static final int TIMEOUT_MILLIS = 10000;
	/** A server that sends the stream instead of the page is read no further than this. */
	private static final int MAX_PAGE_BYTES = 16384;
	/**
	 * DOTALL lets the body span line breaks; the greedy group runs to the last </body>.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Told on the main thread: first of a page that can't be parsed, then of the result.
	 */
	interface ResultListener {
		void onStatus(String html, int code);

		void onResult(LoadResult result);
	}

	private final ResultListener resultListener;
	private String badHtml;
	private int badCode;

	RemoteInfoTask(LoadFeedbackListener feedbackListener) {
		super(feedbackListener, null, null);
		resultListener = null;
	}

	RemoteInfoTask(ResultListener resultListener) {
		super(null, null, null);
		this.resultListener = resultListener;
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			final URL streamUrl = new URL(uris[0]);
			// getPort() is -1 when the stream URL names no port, and this URL then uses http's
			// default port; the page is always asked for over plain http.
			connection = (HttpURLConnection) new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A Shoutcast v1 server sends its pages only to browsers; any other client gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			final boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			// A non-200 answer is read from the error stream, which can be null; read then gives
			// an empty string.
			final String html = read(ok ? connection.getInputStream() : connection.getErrorStream());
			final LoadResult result = ok ? parse(html) : null;
			if (result != null) {
				return result;
			}
			badHtml = html;
			// Example: a 200 whose body is "not a status" gives UNKNOWN_PAGE, and a 404 gives
			// ERROR_RESPONSE with its error page.
			badCode = ok ? UNKNOWN_PAGE : ERROR_RESPONSE;
		} catch (IOException e) {
			// The server can't be reached: the result is empty and there is no page to report.
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return LoadResult.empty();
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (feedbackListener != null) {
			feedbackListener.onLoadResult(result);
		} else {
			if (badHtml != null) {
				resultListener.onStatus(badHtml, badCode);
			}
			resultListener.onResult(result);
		}
	}

	/**
	 * The seven figures of a status page, null when the page is not that.
	 */
	static LoadResult parse(String html) {
		final Matcher body = BODY.matcher(html);
		if (!body.find()) {
			return null;
		}
		// The song title comes last and may hold commas of its own.
		final String[] fields = body.group(1).split(",", 7);
		// "3,1,9,32,7,128,Night Song" splits into exactly seven fields, with "Night Song" last; a
		// body with fewer commas is not a status page.
		if (fields.length < 7) {
			return null;
		}
		try {
			final int maxListeners = Integer.parseInt(fields[3].trim());
			// Arguments go in the order STREAMSTATUS, CURRENTLISTENERS, MAXLISTENERS,
			// PEAKLISTENERS, MAXLISTENERS again, BITRATE and then the title; fields[4] is not
			// read. For the page above that is 1, 3, 32, 9, 32, 128, "Night Song". Html.fromHtml
			// turns entities in the title into characters.
			return new LoadResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()), maxListeners,
					Integer.parseInt(fields[2].trim()), maxListeners, Integer.parseInt(fields[5].trim()),
					Html.fromHtml(fields[6]).toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				final byte[] buffer = new byte[4096];
				int count;
				// The limit is checked before each read, so the body can run up to one buffer,
				// 4095 bytes, past MAX_PAGE_BYTES before the loop stops.
				while ((out.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		}
		// Decoded as UTF-8 whatever charset the server declares.
		return out.toString("UTF-8");
	}
}
