package net.mivorio.dev715649.app1007750;

final class RemoteInfoListener implements RemoteInfoTask.ResultListener {
	final Audio567658 audio;
	final AudioItem item;
	
	RemoteInfoListener(Audio567658 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Only statuses UNKNOWN_PAGE and ERROR_RESPONSE replace lastBadHtml. Any other status keeps the previously stored
	 * HTML.
	 */
	@Override
	public final void onStatus(String html, int parseStatus) {
		// Keep the HTML of a failed parse
		if (parseStatus == RemoteInfoTask.UNKNOWN_PAGE ||
				parseStatus == RemoteInfoTask.ERROR_RESPONSE) {
			audio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		Audio567658.showTrackInfo(audio, item, loadResult);
	}
}
