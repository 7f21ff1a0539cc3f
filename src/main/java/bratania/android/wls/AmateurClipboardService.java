package bratania.android.wls;

import static android.os.Build.VERSION_CODES.HONEYCOMB;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * A {@link android.app.Service service} to set system clipboard.
 */
public class AmateurClipboardService extends WakeLockService {

    private static final String CLASSNAME = AmateurClipboardService.class.getName();

    /**
     * This is the only action to turn this service into action. It will not do anything if other action
     * is given. If it is given with {@code null} intent, calling {@link android.app.Service#onStartCommand(Intent, int, int)} of super
     * class.
     * <p/>
     * <h3>Extras</h3>
     * <p/>
     * You must provide one of the next extras:
     * <ul>
     * <li>{@link #EXTRA_TEXT}: text to be set in clipboard. You can also set an optional {@link #EXTRA_LABEL}
     * for this extra. This extra only supports {@code CharSequence}.</li>
     * <li>{@link #EXTRA_URI}: Uri to be Set in clipboard. If a label is defined using {@link #EXTRA_LABEL},
     * it will be used to set description for this Uri. This extra only supports {@link android.net.Uri}.</li>
     * <li>and {@link #EXTRA_CLIP_DATA}: as its name, just sets it to clipboard. It only supports {@link
     * android.os.Build.VERSION_CODES#HONEYCOMB Android 3.0+}.</li>
     * </ul>
     */
    public static final String ACTION_COPY_TO_CLIPBOARD = CLASSNAME + ".COPY_TO_CLIPBOARD";

    /**
     * Label of the text or Uri. It only accepts {@code CharSequence}.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    public static final String EXTRA_LABEL = CLASSNAME + ".LABEL";

    /**
     * Text to be copied to clipboard. It only accepts {@code CharSequence}.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEXT = CLASSNAME + ".TEXT";

    /**
     * Use this extra to set raw {@link ClipData} to clipboard. Supported by Android {@link Build.VERSION_CODES#HONEYCOMB
     * Honeycomb} and later only. It only accepts {@link ClipData}.
     */
    @Param(dataTypes = ClipData.class, type = Param.Type.INPUT)
    public static final String EXTRA_CLIP_DATA = CLASSNAME + ".CLIP_DATA";

    /**
     * URI to be copied to clipboard. It only accepts {@link Uri}.
     */
    @Param(dataTypes = Uri.class, type = Param.Type.INPUT)
    public static final String EXTRA_URI = CLASSNAME + ".URI";

    /**
     * Handles {@linkplain #ACTION_COPY_TO_CLIPBOARD set-clipboard action} and turns this service into {@linkplain
     * android.app.Service#START_NOT_STICKY} mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to check, so it is handed straight to the super class.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Non-sticky by default: a copy request should not be redelivered after the process is
        // killed.
        int result = START_NOT_STICKY;

        if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction())) {
            // The clipboard manager is used on the UI thread, so the work is posted there instead
            // of run on the calling thread.
            postToUiThread(new ClipboardSetter(intent));
        } else
            result = super.onStartCommand(intent, flags, startId);

        return result;
    }

    /**
     * Runs on UI thread, sets the clipboard from the intent's extras, then sends post pending intents.
     */
    @SuppressWarnings({"deprecation"})
    protected class ClipboardSetter implements Runnable {

        @NonNull
        private final Intent intent;

        public ClipboardSetter(@NonNull Intent intent) {
            this.intent = intent;
        }

        @TargetApi(HONEYCOMB)
        @Override
        public void run() {
            // ClipData and android.content.ClipboardManager exist only from Honeycomb; older
            // systems fall back to the text-only manager.
            if (Build.VERSION.SDK_INT >= HONEYCOMB) {
                android.content.ClipboardManager clipboardManager =
                        (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Priority is clip data, then Uri, then text; if several extras are set, only the
                // first found is used.
                if (intent.hasExtra(EXTRA_CLIP_DATA)) {
                    @SuppressWarnings("ConstantConditions")
                    ClipData clip = intent.getParcelableExtra(EXTRA_CLIP_DATA);
                    clipboardManager.setPrimaryClip(clip);
                } else if (intent.hasExtra(EXTRA_URI)) {
                    // The label may be null; passing the content resolver lets ClipData look up
                    // the Uri's MIME type.
                    ClipData clip = ClipData.newUri(getContentResolver(),
                            intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.<Uri> getParcelableExtra(EXTRA_URI));
                    clipboardManager.setPrimaryClip(clip);
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    ClipData clip = ClipData.newPlainText(intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.getCharSequenceExtra(EXTRA_TEXT));
                    clipboardManager.setPrimaryClip(clip);
                }
            } else {
                android.text.ClipboardManager clipboardManager =
                        (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Before Honeycomb a Uri can only be copied as its string form, and
                // EXTRA_CLIP_DATA and EXTRA_LABEL are ignored.
                if (intent.hasExtra(EXTRA_URI))
                    clipboardManager.setText(intent.getParcelableExtra(EXTRA_URI).toString());
                else if (intent.hasExtra(EXTRA_TEXT))
                    clipboardManager.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
            }

            // Post pending intents are sent even when no recognised extra was present and nothing
            // was copied.
            sendPostPendingIntents(intent);
        }

    }

    /**
     * Build {@link Intent} to use with this service. This class extends {@link WakeLockService.IntentBuilder}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Constructor. By default, {@link #setAutoBuildUriForPendingIntent(boolean)} is {@code true}.
         *
         * @param context Context to create internal {@link Intent}.
         */
        public IntentBuilder(@NonNull Context context) {
            // Every intent built here carries ACTION_COPY_TO_CLIPBOARD, the only action
            // onStartCommand acts on.
            super(context, AmateurClipboardService.class, ACTION_COPY_TO_CLIPBOARD, null);
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * Convenient method as the same as putting extra {@link #EXTRA_LABEL}.
         *
         * @param value Label.
         * @param       <T> its own type.
         * @return this object.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setLabel(@Nullable CharSequence value) {
            // Passing null removes the extra, so a value set earlier can be cleared.
            if (value != null)
                getIntent().putExtra(EXTRA_LABEL, value);
            else
                getIntent().removeExtra(EXTRA_LABEL);
            // Unchecked cast to T lets subclasses keep their own type when chaining; a wrong T
            // fails at the caller with ClassCastException.
            return (T) this;
        }

        /**
         * Convenient method as the same as putting extra {@link #EXTRA_TEXT}.
         *
         * @param value Text.
         * @param       <T> its own type.
         * @return this object.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setText(@Nullable CharSequence value) {
            if (value != null)
                getIntent().putExtra(EXTRA_TEXT, value);
            else
                getIntent().removeExtra(EXTRA_TEXT);
            return (T) this;
        }

        /**
         * Convenient method as the same as putting extra {@link #EXTRA_CLIP_DATA}.
         *
         * @param value Clip data.
         * @param       <T> its own type.
         * @return this object.
         */
        @TargetApi(HONEYCOMB)
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setClipData(@Nullable ClipData value) {
            if (value != null)
                getIntent().putExtra(EXTRA_CLIP_DATA, value);
            else
                getIntent().removeExtra(EXTRA_CLIP_DATA);
            return (T) this;
        }

        /**
         * Convenient method as the same as putting extra {@link #EXTRA_URI}.
         *
         * @param value Uri.
         * @param       <T> its own type.
         * @return this object.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setUri(@Nullable Uri value) {
            if (value != null)
                getIntent().putExtra(EXTRA_URI, value);
            else
                getIntent().removeExtra(EXTRA_URI);
            return (T) this;
        }

    }

}
