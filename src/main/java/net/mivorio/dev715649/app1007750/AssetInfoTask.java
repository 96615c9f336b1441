/*
 * Pulls tags from one asset descriptor into a TrackInfo in the background and hands the result,
 * null included, to the base class's report. Each constructor fills one of two reporting routes: a
 * feedback listener, or an info callback plus an error runnable.
 */
package net.mivorio.dev715649.app1007750;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags from its descriptor, which it closes. A descriptor the retriever
 * can't read, or none, counts as a track whose tags can't be read.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	AssetInfoTask(LoadFeedbackListener feedbackListener) {
		super(feedbackListener, null, null);
	}

	AssetInfoTask(InfoCallback infoCallback, Runnable errorRunnable) {
		super(null, infoCallback, errorRunnable);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is used; any further arguments are ignored.
		final AssetFileDescriptor afd = descriptors[0];
		if (afd == null) {
			return null;
		}
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on every path, so the retriever and the descriptor are freed whether the tags
			// were read or not.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		report(info);
	}
}
