package net.mivorio.dev715649.app1007750;

/**
 * Passes RemoteInfoTask status messages and results on to the activity.
 */
final class AudioResultListener implements RemoteInfoTask.ResultListener {
	final Audio567660 activity;
	final AudioItem item;

	AudioResultListener(Audio567660 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String msg, int code) {
		// For codes UNKNOWN_PAGE and ERROR_RESPONSE the message is kept as the last bad response. All other codes are ignored.
		if (code == RemoteInfoTask.UNKNOWN_PAGE || code == RemoteInfoTask.ERROR_RESPONSE) {
			activity.lastBadHtml = msg;
		}
	}
	
	@Override
	public final void onResult(LoadResult result) {
		activity.showTrackInfo(item, result);
	}
}
