/*
 * Immutable value holding a stream's listener, bitrate and status figures and its now-playing
 * title, with one shared empty instance that callers recognise by identity.
 */
package net.mivorio.dev715649.app1007750;

/**
 * A live stream's status as its Shoutcast v1 server reports it on /7.html. The page's
 * MAXLISTENERS figure, the number of listener slots, is both the limit of the current listeners
 * and the maximum shown; its UNIQUELISTENERS figure has no place in the dialog.
 */
final class LoadResult {
	/**
	 * All zeros and an empty description; because empty() returns this one object, another
	 * all-zero LoadResult is never taken for it by an identity check.
	 */
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	/** STREAMSTATUS: 1 while a source feeds the stream, 0 when it is off the air. */
	public final int online;
	public final int currentListeners;
	public final int listenerLimit;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbps. */
	public final int bitrate;
	private final String description;

	LoadResult(int online, int currentListeners, int listenerLimit, int peakListeners, int maxListeners,
			int bitrate, String description) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.listenerLimit = listenerLimit;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// A null from the caller becomes the empty string that getDescription promises.
		this.description = (description != null) ? description : "";
	}

	/**
	 * The song title now playing; empty, never null, when there is none.
	 */
	String getDescription() {
		return description;
	}

	/**
	 * The one result with nothing in it; callers compare it by identity to show the title alone.
	 */
	static LoadResult empty() {
		return EMPTY;
	}
}
