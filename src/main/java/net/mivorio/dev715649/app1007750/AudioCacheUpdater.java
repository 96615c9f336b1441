/*
 * Foreground worker that records a finished download in a named cache map and saves that map. When
 * the map is not registered it is loaded from disk first. The outcome is then broadcast with the
 * request's extras.
 */
package net.mivorio.dev715649.app1007750;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and DOWNLOADED, with its file at PATH, in the cache named by
 * AUDIO_CACHE_FILENAME when that cache is not the current one, and saves that cache. The map
 * registered under the name is used, else the saved file. Answers SAVED, CANCELLED when neither
 * exists, or ERROR; each answer carries the request's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        final String filename = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.KEY");
        final String path = intent.getStringExtra("net.mivorio.dev715649.app1007750.extra.PATH");
        String result = "CANCELLED";
        // A missing extra or an empty file name leaves the result CANCELLED without touching the
        // disk.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            final File file = getFileStreamPath(filename);
            try {
                AudioCacheMap cache = AudioCacheService.getCacheByName(filename);
                if (cache == null && file.isFile()) {
                    // A map read from disk has no listeners, so the changes below notify nobody
                    // and end up only in the saved file.
                    cache = AudioCacheMap.load(file);
                }
                if (cache != null) {
                    // Only the last name component is stored, because entry names are resolved
                    // against the audio cache directory.
                    cache.setFileName(key, new File(path).getName());
                    cache.setCached(key, true);
                    // The state is set last because setState notifies the status listener, which
                    // then finds the file name and the pin flag already in place.
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    cache.save(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "net.mivorio.dev715649.app1007750.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
