/*
 * Background worker that reads a saved cache map from the app's files directory and registers it
 * by its file name. It then broadcasts the outcome together with the request's extras, so the
 * requester can match the reply to its request.
 */
package net.mivorio.dev715649.app1007750;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map saved under the FILENAME extra in the app's files directory and registers it
 * with AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND or ERROR; each answer
 * carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Stays FILE_NOT_FOUND for a missing or empty name, or when no regular file exists under
        // that name.
        String result = "FILE_NOT_FOUND";
        if (filename != null && filename.length() > 0) {
            final File file = getFileStreamPath(filename);
            if (file.isFile()) {
                try {
                    // registerCache runs only after the whole file has been read, so a truncated
                    // or foreign file reaches the catch block and registers nothing.
                    AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "ERROR";
                }
            }
        }
        AudioCacheSaver.broadcast(this, "net.mivorio.dev715649.app1007750.AudioCacheLoader.broadcast." + result, intent);
    }
}
