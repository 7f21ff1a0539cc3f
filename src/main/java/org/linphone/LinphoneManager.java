package org.linphone;

import android.content.Context;

import bratania.android.underdogs.NonNull;

import org.linphone.core.LinphoneCore;

/**
 * Holds the app's SIP core.
 */
public final class LinphoneManager {

    private static LinphoneManager instance;

    @NonNull
    private final LinphoneCore lc;

    private LinphoneManager() {
        lc = new LinphoneCore();
    }

    /**
     * Creates the manager and its SIP core, once.
     */
    public static synchronized void createAndStart(@NonNull Context context) {
        // A second call keeps the first instance and its core; the context is not used.
        if (instance == null)
            instance = new LinphoneManager();
    }

    public static synchronized boolean isInstanciated() {
        return instance != null;
    }

    /**
     * @throws IllegalStateException if the manager was not created.
     */
    @NonNull
    public static synchronized LinphoneCore getLc() {
        // createAndStart must run first; isInstanciated checks without throwing.
        if (instance == null)
            throw new IllegalStateException("LinphoneManager not instanciated yet");
        return instance.lc;
    }
}
