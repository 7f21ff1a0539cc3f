package app.utils;

import android.content.Context;

import bratania.android.underdogs.NonNull;

/**
 * The app's store.
 */
public final class GooglePlayStore {

    /**
     * Placeholder: the app's real licence key is not part of this source, and none is made, so every purchase
     * signature check fails.
     */
    private static final String LICENSE_KEY = "NO-LICENSE-KEY-IN-THIS-SOURCE";

    private GooglePlayStore() {
    }

    /**
     * @return the app's licence key (its RSA public key in base64) for in-app billing.
     */
    @NonNull
    public static String getLicenseKey(@NonNull Context context) {
        // A key that does not decode as a base64 X.509 RSA public key makes every purchase
        // signature check fail.
        return LICENSE_KEY;
    }
}
