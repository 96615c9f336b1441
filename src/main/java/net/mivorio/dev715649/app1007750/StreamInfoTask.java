/*
 * doInBackground reads the tags off the main thread and always releases the retriever.
 * onPostExecute hands the TrackInfo, or null on failure, to the base class's report, which serves
 * whichever listener or callback the constructor gave.
 */
package net.mivorio.dev715649.app1007750;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file track's tags from its URL. A URL the retriever can't read counts as a track
 * that can't be read.
 */
final class StreamInfoTask extends MetadataTask<String, TrackInfo> {

	StreamInfoTask(LoadFeedbackListener feedbackListener) {
		super(feedbackListener, null, null);
	}

	StreamInfoTask(InfoCallback infoCallback, Runnable errorRunnable) {
		super(null, infoCallback, errorRunnable);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the overload with headers takes a URL; the other one takes a file path.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		report(info);
	}
}
