/*
 * Defines the callback through which a cache map reports each item's new state.
 */
package net.mivorio.dev715649.app1007750;

/**
 * What a cache holder offers its clients: a listener that is told of every item state change.
 */
public interface AudioCacheConnection {

    interface StatusListener {
        void onStatusChanged(String path, CacheItem.CacheState state);
    }
}
