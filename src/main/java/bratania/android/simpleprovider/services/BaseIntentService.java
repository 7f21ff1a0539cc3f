package bratania.android.simpleprovider.services;

import android.app.IntentService;

import bratania.android.underdogs.NonNull;

/**
 * Base of the library's {@link IntentService}s: each intent is handled in turn on a worker thread.
 */
public abstract class BaseIntentService extends IntentService {

    /**
     * @param name the name of the worker thread.
     */
    public BaseIntentService(@NonNull String name) {
        // IntentService names its worker thread with this name.
        super(name);
    }
}
