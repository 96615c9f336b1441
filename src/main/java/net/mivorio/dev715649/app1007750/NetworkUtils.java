/*
 * Static helpers that read the active network from ConnectivityManager through a context kept in a
 * static field. Each query fetches the network afresh. Each answers false when the context, the
 * manager or the network is missing.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network. The application context is set by AudioCacheService.onCreate;
 * every caller runs in that service or holds it bound. Without a context there is no network.
 */
public final class NetworkUtils {
    /**
     * Package-visible so the service can set it.
     */
    static Context context;

    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True while a network is connected or connecting.
     */
    public static boolean isAvailable() {
        final NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Stricter than isAvailable: a network that is still connecting counts as not online.
     */
    public static boolean isOnline() {
        final NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        final NetworkInfo info = getActiveNetwork();
        // Mobile and other network types give false even when they are connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
