/*
 * Declares the one-method callback that delivers a track's read tags.
 */
package net.mivorio.dev715649.app1007750;

/**
 * Told on the main thread of the tags AssetInfoTask or StreamInfoTask read from a file track.
 */
interface InfoCallback {
	void onInfo(TrackInfo info);
}
