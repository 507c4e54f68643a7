/*
 * Answers connection questions from the active network that ConnectivityManager reports, reaching
 * it through a context found without any caller passing one.
 */
package com.zallerel.republik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static checks of the network connection, read from the connectivity state of the app's context.
 * They take no Context: the app is the one the framework records for this process.
 */
public class NetworkUtils {
    /**
     * True when any network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only TYPE_WIFI counts; a connected mobile or other network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = getAppContext();
        // A null context or service yields null, which makes both checks answer false instead of
        // throwing.
        ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * The app's context (the process's Application), or null before the app has started.
     */
    static Context getAppContext() {
        try {
            // Calls the static currentApplication of the framework's ActivityThread by reflection;
            // any reflective failure becomes null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
