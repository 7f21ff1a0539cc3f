package bratania.android.res.intents;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import bratania.android.underdogs.NonNull;

/**
 * This is a builder whose intent targets a Service and which adds service-only shortcuts.
 */
public class ServiceBuilder extends IntentBuilder {

    /**
     * Constructor
     *
     * @param context
     *            {@link Context}
     * @param source
     *            the source intent for this builder.
     */
    public ServiceBuilder(@NonNull final Context context, @NonNull final Intent source) {
        super(context, source);
    }

    /**
     * Constructor
     *
     * @param context
     *            {@link Context}
     * @param to
     *            class of component to start.
     */
    public ServiceBuilder(@NonNull final Context context, @NonNull final Class<? extends Service> to) {
        this(context, new Intent(context, to));
    }

    @NonNull
    public PendingIntent buildPendingIntent(final int requestCode, final int flags) {
        // This uses the service variant, so the auto URI setting of the base builder applies here
        // too.
        return super.buildServicePendingIntent(requestCode, flags);
    }

    public ComponentName start() {
        return startService();
    }

}
