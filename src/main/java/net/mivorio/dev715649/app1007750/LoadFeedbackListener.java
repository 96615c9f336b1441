/*
 * Single-method callback through which a finished info task hands its LoadResult back to the
 * screen that started it.
 */
package net.mivorio.dev715649.app1007750;

/**
 * Told on the main thread when one of Audio567658's info tasks has finished. RemoteInfoTask
 * passes the stream's status, or LoadResult.empty() when the server can't describe it;
 * AssetInfoTask and StreamInfoTask always pass LoadResult.empty(), because that screen shows only
 * the title and description of a file track.
 */
interface LoadFeedbackListener {
	void onLoadResult(LoadResult result);
}
