/*
 * An InfoCallback that removes dialog 3 and fills the info fields from the item's title and
 * description plus the artist, album and year from trackInfo. All three use empty strings when
 * trackInfo is null. It then renders the fields and shows dialog 2.
 */
package net.mivorio.dev715649.app1007750;

final class TrackInfoCallback implements InfoCallback {
	final Audio567658 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio567658 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;		
		audio.displayTrackInfo();
		audio.showingTrackInfo = true;
		audio.dismissTrackInfo();
		audio.showDialog(2);
	}
}
