/*
 * Records what the cache knows about one remote URI: the file name, pin flag, size and download or
 * playback state, plus a copy constructor and a shared blank entry for lookups that find nothing.
 */
package net.mivorio.dev715649.app1007750;

/**
 * One entry of an AudioCacheMap. path is the remote URI the entry is keyed by, name the file name
 * in the cache directory, and pinned whether that file counts as cached.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String path;
    public String name = "";
    public boolean pinned;
    public int size;
    /**
     * New entries start as NONE with an empty name and are not pinned.
     */
    public CacheState state = CacheState.NONE;

    CacheItem(String path) {
        this.path = path;
    }

    /**
     * A copy, so that a merged map never shares an entry with the map it was merged from.
     */
    CacheItem(CacheItem item) {
        this(item.path);
        name = item.name;
        pinned = item.pinned;
        size = item.size;
        state = item.state;
    }

    /**
     * The shared entry returned for unknown paths. Nothing writes to it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
