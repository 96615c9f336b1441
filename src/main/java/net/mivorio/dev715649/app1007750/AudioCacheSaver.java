/*
 * Foreground worker that writes a registered cache map to its file and then broadcasts the
 * outcome. It also supplies the notification and the local broadcast helper that the loader and
 * updater share.
 */
package net.mivorio.dev715649.app1007750;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under the FILENAME extra to that file in the
 * app's files directory. Answers SAVED, CANCELLED when nothing is registered under the name, or
 * ERROR; each answer carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Key of the extra that holds the bare file name. The name is used both to look up the
     * registered map and as the file name in the files directory.
     */
    static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1007750.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each shows this on
     * the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Sends action locally with category DEFAULT and the extras of request.
     */
    static void broadcast(Context context, String action, Intent request) {
        final Intent intent = new Intent(action);
        // IntentFilter matching needs every category of the intent to appear in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file, and which caller-added
        // extras, the answer belongs to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, because a service started with startForegroundService must enter
        // the foreground promptly or the system stops it.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCacheByName(filename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        broadcast(this, "net.mivorio.dev715649.app1007750.AudioCacheSaver.broadcast." + result, intent);
        // Passing true also removes the notification once the work is done.
        stopForeground(true);
    }
}
