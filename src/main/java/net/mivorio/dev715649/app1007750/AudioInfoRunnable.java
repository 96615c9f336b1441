/*
 * Runnable that fills Audio567660's track fields from the item alone, always blanking artist,
 * album, genre and stream info, then marks the info ready and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev715649.app1007750;

final class AudioInfoRunnable implements Runnable {
	final Audio567660 activity;
	final AudioItem item;

	AudioInfoRunnable(Audio567660 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.applyTrackInfo();
		activity.setFileDeleteControlVisible();
		activity.itemName = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.shoutcastInfo = "";
		activity.itemPath = item.uri;
		activity.setTrackImage();
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
