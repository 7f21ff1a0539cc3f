/*
 * Two static helpers for network access: one tells whether the device has an active network that
 * is connected, the other opens an HTTP connection with both timeouts already set. They share only
 * the timeout constant and keep no other state.
 */
package app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bratania.android.underdogs.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helpers.
 */
public final class Networks {

    /**
     * Thirty seconds, in the milliseconds that setConnectTimeout and setReadTimeout take; both use
     * it.
     */
    private static final int TIMEOUT = 30 * 1000;

    private Networks() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(@NonNull Context context) {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Opens a connection to the URL, with connect and read timeouts; it is not connected yet.
     */
    @NonNull
    public static HttpURLConnection openHttpConnection(@NonNull String url) throws IOException {
        final HttpURLConnection result = (HttpURLConnection) new URL(url).openConnection();
        result.setConnectTimeout(TIMEOUT);
        result.setReadTimeout(TIMEOUT);
        return result;
    }
}
