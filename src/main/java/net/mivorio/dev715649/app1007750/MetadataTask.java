/*
 * Holds the three reporting targets shared by the track-info tasks, one report step and a helper
 * that frees a MediaMetadataRetriever. Subclasses read tags in the background and call report with
 * the outcome. Which target receives it depends on which ones were passed in.
 */
package net.mivorio.dev715649.app1007750;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Base of the track-info tasks. A task reports one way: to a LoadFeedbackListener (Audio567658),
 * or to an InfoCallback with a "no info" Runnable that is posted on the main thread when the
 * track's tags can't be read (Audio567659, Audio567660). A task stopped with cancel(true), as
 * the progress dialog's cancel does, reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	final LoadFeedbackListener feedbackListener;
	final InfoCallback infoCallback;
	final Runnable errorRunnable;

	MetadataTask(LoadFeedbackListener feedbackListener, InfoCallback infoCallback, Runnable errorRunnable) {
		this.feedbackListener = feedbackListener;
		this.infoCallback = infoCallback;
		this.errorRunnable = errorRunnable;
	}

	/**
	 * Reports a file track's tags, null when they couldn't be read. The feedback listener gets
	 * LoadResult.empty() either way, as Audio567658 shows only a file track's title and description.
	 */
	final void report(TrackInfo info) {
		// When a listener is set it takes priority, and infoCallback and errorRunnable are not
		// touched; a task without a listener needs both of them.
		if (feedbackListener != null) {
			feedbackListener.onLoadResult(LoadResult.empty());
		} else if (info != null) {
			infoCallback.onInfo(info);
		} else {
			// Posted to the main looper, so the no-info action runs on the UI thread whichever
			// thread report is called on.
			new Handler(Looper.getMainLooper()).post(errorRunnable);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}
}
