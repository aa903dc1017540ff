/*
 * Reads network state without being handed a Context. application() reaches the running
 * Application by reflection on ActivityThread.currentApplication, activeNetwork() asks that
 * application's connectivity service for the active network, and both checks read that network. A
 * missing application, service or network gives null along the way, so both checks then answer
 * false.
 */
package com.garvevik.wildboar;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context: reads the connectivity service of the running
 * application.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    /** The running application, or null outside one. */
    static Application application() {
        try {
            // invoke takes a null target because currentApplication is a static method.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static NetworkInfo activeNetwork() {
        Application application = application();
        if (application == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) application
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        // Wi-Fi is judged by the type of the active network alone.
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
