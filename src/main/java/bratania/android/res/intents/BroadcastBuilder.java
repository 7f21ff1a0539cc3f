/*
 * Wraps an Intent aimed at a BroadcastReceiver and turns it into a PendingIntent through the
 * inherited broadcast helper.
 */
package bratania.android.res.intents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bratania.android.underdogs.NonNull;

/**
 * Builds easily an {@link BroadcastReceiver} {@link Intent}.
 * 
 * 
 */
public class BroadcastBuilder extends IntentBuilder
{
    public BroadcastBuilder(@NonNull Context context, @NonNull Intent source)
    {
        super(context, source);
    }

    public BroadcastBuilder(@NonNull Context context, @NonNull Class<? extends BroadcastReceiver> cls)
    {
        // Builds an explicit Intent naming the receiver class, then hands it to the Intent-based
        // constructor.
        this(context, new Intent(context, cls));
    }

    @Override
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags)
    {
        // Passes requestCode and flags through unchanged.
        return buildBroadcastPendingIntent(requestCode, flags);
    }
}
