/*
 * Callback that fills Audio567660's track fields from the item and an optional TrackInfo, marks
 * the info ready, and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev715649.app1007750;

final class AudioInfoCallback implements InfoCallback {
	final Audio567660 activity;
	final AudioItem item;

	AudioInfoCallback(Audio567660 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.applyTrackInfo();
		activity.itemName = item.title;
		// A null trackInfo blanks artist, album and genre instead of failing.
		if (trackInfo != null) {
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
			activity.genre = trackInfo.genre;
		} else {
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		activity.shoutcastInfo = "";
		activity.itemPath = item.uri;
		activity.setTrackImage();
		activity.infoReady = true;
		activity.setFileDeleteControlVisible();			
		activity.showDialog(2);
	}
}
