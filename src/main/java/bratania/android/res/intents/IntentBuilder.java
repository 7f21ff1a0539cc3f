package bratania.android.res.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * A IntentBuilder constructs an {@link Intent}.
 * </p>
 *
 */
public class IntentBuilder {

    /**
     * Constructor
     *
     * @param context
     *            {@link Context}
     * @param source
     *            the source intent for this builder.
     */
    public IntentBuilder(@NonNull final Context context, @NonNull final Intent source) {
        // The source intent is kept by reference, not copied, so every setter below mutates the
        // caller's intent too.
        this.context = context;
        this.intent = source;
    }

    /**
     * Constructor
     *
     * @param context
     *            {@link Context}
     */
    public IntentBuilder(@NonNull final Context context) {
        this(context, new Intent());
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public Intent getIntent() {
        return intent;
    }

    public final void setAutoBuildUriForPendingIntent(final boolean flag) {
        autoBuildUriForPendingIntent = flag;
    }

    public final boolean isAutoBuildUriForPendingIntent() {
        return autoBuildUriForPendingIntent;
    }

    private static final String CLASSNAME = IntentBuilder.class.getName();

    /**
     * {@link ArrayList} of {@link Messenger}.
     */
    @Param(dataTypes = ArrayList.class, itemDataTypes = Messenger.class, type = Param.Type.INPUT)
    public static final String EXTRA_MESSENGERS = CLASSNAME + ".MESSENGERS";
    /**
     * {@link ArrayList} of {@link PendingIntent}s, which will be used to send
     * to the other side when exiting the component.
     */
    @Param(dataTypes = ArrayList.class, itemDataTypes = PendingIntent.class, type = Param.Type.INPUT)
    public static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";
    @Param(dataTypes = {Byte.class, byte.class,
            byte[].class, // Basic
            Short.class, short.class, short[].class, Integer.class, int.class, int[].class, Long.class, long.class, long[].class,
            Float.class, float.class, float[].class, Double.class, double.class, double[].class,
            Character.class, char[].class, String.class, String[].class, CharSequence.class, CharSequence[].class,
            Boolean.class, boolean[].class,
            // Serializable & Parcelable
            Serializable.class, Bundle.class, Parcelable.class, Parcelable[].class}, type = Param.Type.IN_OUT)
    public static final String EXTRA_CALLER_ATTACHMENT = CLASSNAME + ".CALLER_ATTACHMENT";

    /**
     * Gets a list of messengers which are <i>paired</i> with this intent.
     *
     * @param intent
     *            the intent to get messengers. This can't be {@code null}.
     * @return arraylist of messengers. The list may be empty or {@code null}.
     */
    @Nullable
    public static ArrayList<Messenger> getMessengers(@NonNull final Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_MESSENGERS);
    }

    /**
     * Adds some messengers to a {@link Intent}, which are used to notify to
     * owner after operations done.
     *
     * @param intent
     *            the intent. This can't be {@code null}.
     * @param messengers
     *            the messengers. This can't be {@code null}.
     */
    public static void addMessengers(@NonNull final Intent intent, @NonNull final Messenger... messengers) {
        ArrayList<Messenger> currentMessengers = getMessengers(intent);
        if (currentMessengers == null) {
            currentMessengers = new ArrayList<Messenger>();
        }

        // Merging through a HashSet drops messengers already present, so adding the same one twice
        // stores it once. The order of the list is not kept.
        final Set<Messenger> newMessengers = new HashSet<Messenger>(currentMessengers);
        Collections.addAll(newMessengers, messengers);

        // The merged set is written back as a new list, so the stored extra replaces whatever list
        // was there before.
        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, new ArrayList<Messenger>(newMessengers));
    }

    /**
     * Removes messengers from this intent.
     *
     * @param intent
     *            the intent. This can't be {@code null}.
     * @param messengers
     *            the messengers. This can't be {@code null}.
     */
    public static void removeMessengers(@NonNull final Intent intent, @NonNull final Messenger... messengers) {
        // The list comes from the extras, and the changed list is put back explicitly, so the
        // removal is always stored in the intent.
        final ArrayList<Messenger> currentMessengers = getMessengers(intent);
        // If there is no list or it is empty, nothing is written, so no empty extra is ever
        // created here.
        if (currentMessengers != null && !currentMessengers.isEmpty()) {
            for (final Messenger m : messengers) {
                currentMessengers.remove(m);
            }
            intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, currentMessengers);
        }
    }

    /**
     * Clears all messengers.
     *
     * @param intent
     *            the intent. This can't be {@code null}.
     */
    public static void clearMessengers(@NonNull final Intent intent) {
        intent.removeExtra(EXTRA_MESSENGERS);
    }

    /**
     * Gets a list of {@link PendingIntent}s to be send when a component exited.
     *
     * @param intent
     *            the intent. This can't be {@code null}.
     * @return {@link ArrayList} of {@link PendingIntent}s. Note that the list
     *         can be {@code null} or empty.
     * @see #sendPostPendingIntents(Intent)
     */
    @Nullable
    public static ArrayList<PendingIntent> getPostPendingIntents(@NonNull final Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    }

    /**
     * Adds some post {@link PendingIntent}s which will be delivered to caller
     * when current component going to finish. The {@link PendingIntent}s may be
     * empty if there is nothing to deliver.
     *
     * @param intent
     *            the intent. This can't be {@code null}.
     * @param pendingIntents
     *            the pending intents. This can't be {@code null}.
     * @see #sendPostPendingIntents(Intent)
     */
    public static void addPostPendingIntents(@NonNull final Intent intent, @NonNull final PendingIntent... pendingIntents) {
        // Unlike messengers, pending intents are appended without removing duplicates. Adding one
        // twice means it is sent twice.
        ArrayList<PendingIntent> currentPostPendingIntents = getPostPendingIntents(intent);
        if (currentPostPendingIntents == null) {
            currentPostPendingIntents = new ArrayList<PendingIntent>();
        }
        Collections.addAll(currentPostPendingIntents, pendingIntents);

        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, currentPostPendingIntents);
    }

    /**
     * Removes some {@link PendingIntent}s from this intent.
     *
     * @param intent
     *            the intent. This can't be {@code null}.
     * @param pendingIntents
     *            the pending intents. This can't be {@code null}.
     * @see #sendPostPendingIntents(Intent)
     */
    public static void removePostPendingIntents(@NonNull final Intent intent, @NonNull final PendingIntent... pendingIntents) {
        // Only the first equal entry is removed for each argument, so a duplicated pending intent
        // needs one removal per copy.
        final ArrayList<PendingIntent> currentPostPendingIntents = getPostPendingIntents(intent);
        if (currentPostPendingIntents != null && !currentPostPendingIntents.isEmpty()) {
            for (final PendingIntent pi : pendingIntents) {
                currentPostPendingIntents.remove(pi);
            }
            intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, currentPostPendingIntents);
        }
    }

    /**
     * Clears all post {@link PendingIntent}s.
     *
     * @param intent
     *            the intent. This can't be {@code null}.
     * @see #sendPostPendingIntents(Intent)
     */
    public static void clearPostPendingIntents(@NonNull final Intent intent) {
        intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
    }

    /**
     * Sends post {@link PendingIntent}s.
     *
     * @param intent
     *            the intent,
     * @param ignoreAllErrors
     *            if there are some exceptions thrown when sending (the list is
     *            not {@code null} and not empty), this ignores all.
     * @return {@code true} if all pendingIntents are called successfully.
     *         {@code false} if there is any exception. Note that if the
     *         pendingIntent is empty or {@code null}, no exception here.
     * @throws RuntimeException
     *             if an error occurred when send and
     *             {@code ignoreAllErrors == false}.
     */
    public static boolean sendPostPendingIntents(@NonNull final Intent intent, final boolean ignoreAllErrors)
            throws RuntimeException {
        final ArrayList<PendingIntent> postPendingIntents = getPostPendingIntents(intent);
        // A missing or empty list returns false, the same as a failure, so callers cannot tell
        // "nothing to send" from "an error occurred".
        if (postPendingIntents != null && !postPendingIntents.isEmpty()) {
            int errorCount = 0;
            for (final PendingIntent pi : postPendingIntents) {
                try {
                    // Sending goes in list order. Without ignoreAllErrors the first failure stops
                    // the loop, and later items are never sent.
                    pi.send();
                } catch (final Throwable t) {
                    if (!ignoreAllErrors) {
                        throw new RuntimeException(t);
                    }
                    Log.e("RES_F869B0AB_9.1.0", t.getMessage(), t);
                    // When errors are ignored, every item is still tried, and the count only
                    // decides the return value.
                    ++errorCount;
                }
            }
            return errorCount == 0;
        }
        return false;
    }

    /**
     * This is a shorter version of {@link #sendPostPendingIntents(Intent, boolean)}.<br>
     * <br>
     * This version will ignore all errors. To do otherwise, consider the other version.
     *
     * @param intent
     *            the intent.
     * @return if there are some {@link PendingIntent}s and all of them are sent successfully, this returns {@code true}. Otherwise {@code false}.
     * @see #sendPostPendingIntents(Intent, boolean)
     */
    public static boolean sendPostPendingIntents(@NonNull final Intent intent) {
        return sendPostPendingIntents(intent, true);
    }

    /**
     * Creates a pending {@link Intent} of this builder's kind. The options are only used for activities.
     */
    @NonNull
    public PendingIntent buildPendingIntent(final int requestCode, final int flags, @Nullable final Bundle options) {
        return buildPendingIntent(requestCode, flags);
    }

    /**
     * Creates a pending {@link Intent} of this builder's kind; a plain builder makes one for an activity.
     */
    @NonNull
    public PendingIntent buildPendingIntent(final int requestCode, final int flags) {
        return buildActivityPendingIntent(requestCode, flags);
    }

    /**
     * Creates a pending {@link Intent} for a {@link Activity}.
     *
     * @param requestCode
     *            2nd param in {@link PendingIntent#getActivity(Context, int, Intent, int)}.
     * @param flags
     *            3rd param in {@link PendingIntent#getActivity(Context, int, Intent, int)}.
     * @param options
     *            4th param in {@link PendingIntent#getActivity(Context, int, Intent, int, Bundle)}. Just for API level {@code >= 16}, ignored on
     *            lower levels.
     * @return {@link PendingIntent}.
     */
    @NonNull
    protected PendingIntent buildActivityPendingIntent(final int requestCode, final int flags,
                                                       @Nullable @Api(level = Build.VERSION_CODES.JELLY_BEAN, required = false) final Bundle options) {
        // With auto build on, the intent data becomes a URI made from component, categories,
        // action and extras. Intents differing only in extras then get different data, so they no
        // longer collapse into one PendingIntent. Calling this twice on the same intent appends
        // the extras again, because the existing data is reused.
        if (isAutoBuildUriForPendingIntent()) {
            Intents.buildUri(context, this.intent, "res");
        }

        // Both branches call build(), which returns the same intent that buildUri may have just
        // rewritten, so the URI is already in place when the system matches or creates the
        // PendingIntent.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? PendingIntent.getActivity(context, requestCode, build(), flags, options) : PendingIntent
                .getActivity(context, requestCode, build(), flags);
    }

    /**
     * Creates a pending {@link Intent} for a {@link Activity}.
     *
     * @param requestCode
     *            used in {@link PendingIntent#getActivity(Context, int, Intent, int)}.
     * @param flags
     *            used in {@link PendingIntent#getActivity(Context, int, Intent, int)}.
     * @return {@link PendingIntent}.
     */
    @NonNull
    protected PendingIntent buildActivityPendingIntent(final int requestCode, final int flags) {
        return buildActivityPendingIntent(requestCode, flags, null);
    }

    /**
     * Creates a pending {@link Intent} for a {@link Service}.
     *
     * @param requestCode
     *            2nd param in {@link PendingIntent#getService(Context, int, Intent, int)}.
     * @param flags
     *            3rd param in {@link PendingIntent#getService(Context, int, Intent, int)}.
     * @return {@link PendingIntent}.
     */
    @NonNull
    protected PendingIntent buildServicePendingIntent(final int requestCode, final int flags) {
        // Same auto URI step as for activities; it changes the data of the shared intent before
        // the PendingIntent is made.
        if (isAutoBuildUriForPendingIntent()) {
            Intents.buildUri(context, this.intent, "res");
        }

        return PendingIntent.getService(context, requestCode, build(), flags);
    }

    /**
     * Creates a pending {@link Intent} for a {@link BroadcastReceiver}.
     *
     * @param requestCode
     *            2nd param in {@link PendingIntent#getBroadcast(Context, int, Intent, int)}.
     * @param flags
     *            3rd param in {@link PendingIntent#getBroadcast(Context, int, Intent, int)}.
     * @return {@link PendingIntent}.
     */
    @NonNull
    protected PendingIntent buildBroadcastPendingIntent(final int requestCode, final int flags) {
        // Same auto URI step as for activities; it must run before build() so the broadcast
        // PendingIntent carries the new data.
        if (isAutoBuildUriForPendingIntent()) {
            Intents.buildUri(context, this.intent, "res");
        }

        return PendingIntent.getBroadcast(context, requestCode, build(), flags);
    }

    /**
     * Puts an attachment into the {@link Intent}.
     *
     * @param attachment
     *            the object (not {@code null}) to attach to the intent.
     * @return this builder.
     * @see #EXTRA_CALLER_ATTACHMENT
     * @exception IllegalArgumentException
     *                if the attachment doesn't match any data types.
     */
    @NonNull
    public <T extends IntentBuilder> T setCallerAttachment(final Object attachment) {
        // Order matters: String is checked before CharSequence, and the specific array types
        // before Parcelable[] and Serializable. Otherwise a more general putExtra overload would
        // store the value under a different type.
        if (attachment instanceof Character) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Character) attachment).charValue());
        } else if (attachment instanceof char[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (char[]) attachment);
        } else if (attachment instanceof String) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String) attachment);
        } else if (attachment instanceof String[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String[]) attachment);
        } else if (attachment instanceof CharSequence) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence) attachment);
        } else if (attachment instanceof CharSequence[]) {
            // Below API level 8 a CharSequence array is refused rather than stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence[]) attachment);
            } else {
                throw new IllegalArgumentException("CharSequence[] is not supported " + "for current API level: " + Build.VERSION.SDK_INT);
            }
        } else if (attachment instanceof Boolean) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Boolean) attachment).booleanValue());
        } else if (attachment instanceof boolean[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (boolean[]) attachment);
        } else if (attachment instanceof Byte) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Byte) attachment).byteValue());
        } else if (attachment instanceof byte[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (byte[]) attachment);
        } else if (attachment instanceof Short) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Short) attachment).shortValue());
        } else if (attachment instanceof short[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (short[]) attachment);
        } else if (attachment instanceof Integer) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Integer) attachment).intValue());
        } else if (attachment instanceof int[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (int[]) attachment);
        } else if (attachment instanceof Long) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Long) attachment).longValue());
        } else if (attachment instanceof long[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (long[]) attachment);
        } else if (attachment instanceof Float) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Float) attachment).floatValue());
        } else if (attachment instanceof float[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (float[]) attachment);
        } else if (attachment instanceof Double) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Double) attachment).doubleValue());
        } else if (attachment instanceof double[]) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (double[]) attachment);
        } else if (attachment instanceof Parcelable[]) {
            // Checked before Serializable, since every array is Serializable
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable[]) attachment);
        } else if (attachment instanceof Serializable) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Serializable) attachment);
        } else if (attachment instanceof Bundle) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Bundle) attachment);
        } else if (attachment instanceof Parcelable) {
            this.intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable) attachment);
        } else {
            // A null attachment reaches this branch, because instanceof is false for null, so it
            // throws instead of clearing the extra.
            throw new IllegalArgumentException("Unsupported attachment: " + attachment);
        }

        // The cast is unchecked. Asking for a subclass type this builder is not will fail with
        // ClassCastException at the caller.
        return (T) this;
    }

    /**
     * Adds some categories.
     *
     * @param categories
     *            the categories.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T addCategories(@NonNull final String... categories) {
        for (final String c : categories) {
            this.intent.addCategory(c);
        }

        return (T) this;
    }

    /**
     * Removes some categories.
     *
     * @param categories
     *            the categories.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T removeCategories(@NonNull final String... categories) {
        for (final String c : categories) {
            this.intent.removeCategory(c);
        }

        return (T) this;
    }

    /**
     * Sets action.
     *
     * @param action
     *            the action.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setAction(@Nullable final String action) {
        this.intent.setAction(action);

        return (T) this;
    }

    /**
     * Sets data.
     *
     * @param data
     *            the data.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setData(@Nullable final Uri data) {
        this.intent.setData(data);

        return (T) this;
    }

    /**
     * Adds flags
     *
     * @param flags
     *            the flags
     * @return this builder
     */
    @NonNull
    public <T extends IntentBuilder> T addFlags(final int flags) {
        this.intent.addFlags(flags);

        return (T) this;
    }

    /**
     * Adds some messengers.
     *
     * @param messengers
     *            some messengers.
     * @return this builder.
     * @see #addMessengers(Intent, Messenger...)
     */
    @NonNull
    public <T extends IntentBuilder> T addMessengers(@NonNull final Messenger... messengers) {
        addMessengers(this.intent, messengers);

        return (T) this;
    }

    /**
     * Removes some messengers.
     *
     * @param messengers
     *            some messengers.
     * @return this builder.
     * @see #removeMessengers(Intent, Messenger...)
     */
    @NonNull
    public <T extends IntentBuilder> T removeMessengers(@NonNull final Messenger... messengers) {
        removeMessengers(this.intent, messengers);

        return (T) this;
    }

    /**
     * Clears all messengers.
     *
     * @return this builder.
     * @see #clearMessengers(Intent)
     */
    @NonNull
    public <T extends IntentBuilder> T clearMessengers() {
        clearMessengers(this.intent);

        return (T) this;
    }

    /**
     * Adds some {@link PendingIntent}s to execute when this intent finished.
     *
     * @param pendingIntents
     *            some pending intents.
     * @return this builder.
     * @see #addPostPendingIntents(Intent, PendingIntent...)
     */
    @NonNull
    public <T extends IntentBuilder> T addPostPendingIntents(@NonNull final PendingIntent... pendingIntents) {
        addPostPendingIntents(this.intent, pendingIntents);

        return (T) this;
    }

    /**
     * Removes some {@link PendingIntent}s to execute when this intent finished.
     *
     * @param pendingIntents
     *            some pending intents.
     * @return this builder.
     * @see #removePostPendingIntents(Intent, PendingIntent...)
     */
    @NonNull
    public <T extends IntentBuilder> T removePostPendingIntents(@NonNull final PendingIntent... pendingIntents) {
        removePostPendingIntents(this.intent, pendingIntents);

        return (T) this;
    }

    /**
     * Clears all {@link #EXTRA_POST_PENDING_INTENTS}.
     *
     * @return this builder.
     * @see #clearPostPendingIntents(Intent)
     */
    @NonNull
    public <T extends IntentBuilder> T clearPostPendingIntents() {
        clearPostPendingIntents(this.intent);

        return (T) this;
    }

    /**
     * Creates a copy of a parcelable {@link Message} that is embedded in a key
     * into the {@code intent} extras.
     * <p>
     * <b>IMPORTANCE:</b> You have to call {@link Message#recycle()} on the
     * return, when the {@link Message} is fully consumed.
     * </p>
     *
     * @param key
     *            a key to get the {@link Message}.
     * @return a new {@link Message}. This can be {@code null} if nothing embedded into {@link #intent} under the key.
     * @see Message#recycle()
     */
    @Nullable
    public Message cloneMessage(@NonNull final String key) {
        // The caller owns the returned Message and must recycle it; the copy in the intent is left
        // untouched.
        return Intents.cloneMessage(intent, key);
    }

    /**
     * Builds the intent.
     *
     * @return the underlying intent.
     */
    @NonNull
    public Intent build() {
        // This returns the live intent, not a copy, so later builder calls still change it.
        return this.intent;
    }

    public void startActivity() {
        context.startActivity(build());
    }

    @Nullable
    public ComponentName startService() {
        return context.startService(build());
    }

    @NonNull
    private final Context context;
    @NonNull
    private final Intent intent;

    /**
     * Default value: {@code false}.
     */
    private boolean autoBuildUriForPendingIntent = false;

}//end class IntentBuilder
