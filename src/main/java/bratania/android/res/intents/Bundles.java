package bratania.android.res.intents;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Helpers for {@link Bundle}s.
 * 
 * 
 */
public final class Bundles
{
    private Bundles()
    {
    }

    /**
     * A {@link Message} is originally not cloneable, so this method will create
     * a copy from the input message, using {@link Message#obtain(Message)
     * Message.obtain(message)}.
     * 
     * @param key the target key.
     * @return a clone of the found message with specified key. <b>Notes:</b>
     *         {@code null} will be returned if the target message couldn't be
     *         found.
     */
    @Nullable
    public static Message cloneMessage(@NonNull Bundle bundle, @NonNull String key)
    {
        // The stored value is cast to Message, so a different Parcelable under this key throws
        // ClassCastException.
        final Parcelable parcelable = bundle.getParcelable(key);
        // Message.obtain copies the fields into a new pooled Message, so the caller can use or
        // recycle the copy without touching the one in the bundle.
        return parcelable != null ? Message.obtain((Message) parcelable) : null;
    }
}
