/*
 * Built from a MediaMetadataRetriever that already has a data source; the constructor reads the
 * four tags once and never leaves a field null.
 */
package net.mivorio.dev715649.app1007750;

import android.media.MediaMetadataRetriever;

/**
 * A file track's tags. A tag the file does not have is an empty string.
 */
final class TrackInfo {
	public String artist;
	public String album;
	public String year;
	public String genre;

	/**
	 * Reads the tags of the source the retriever was given.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		final String value = retriever.extractMetadata(key);
		// extractMetadata returns null for a missing tag; mapping that to "" lets callers show or
		// compare the fields without null checks.
		return (value != null) ? value : "";
	}
}
