/*
 * A Runnable that removes dialog 3 and shows dialog 2. The dialog's fields hold only the item's
 * title and description; artist, album, year and shoutcast are blank when displayTrackInfo renders
 * them.
 */
package net.mivorio.dev715649.app1007750;

final class ResetTrackInfoTask implements Runnable {
	final Audio567658 audio;
	final AudioItem item;

	ResetTrackInfoTask(Audio567658 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.dismissTrackInfo();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.displayTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
