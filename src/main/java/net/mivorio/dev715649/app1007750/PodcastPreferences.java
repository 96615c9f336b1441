/*
 * Static reads of the private SharedPreferences file named PREFS_NAME; the class can't be
 * instantiated.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The listener's choices for remote tracks, kept in the app's default preferences file.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "net.mivorio.dev715649.app1007750.PodcastPreferences";
    private static final String STREAM_TYPE = "STREAM_TYPE";

    private PodcastPreferences() {
    }

    /**
     * STREAM until another type is stored.
     */
    static StreamType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The type is stored by its enum name, so a stored string that is not a StreamType
        // constant makes valueOf throw IllegalArgumentException.
        return StreamType.valueOf(prefs.getString(STREAM_TYPE, StreamType.STREAM.name()));
    }
}
