package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.StringRes;
import bratania.android.underdogs.UiThread;

/**
 * Wrapper of {@link Toast} for background-working. Only one toast is shown at a time: a new one cancels the previous.
 * <p>
 * Shortcut methods:
 * <ul>
 * <li>{@link #toast(Context, CharSequence, boolean)}: the text to show.</li>
 * <li>{@link #toast(Context, int, boolean)}: the resource ID of the text</li>
 * </ul>
 * <p>
 * To start service, use {@link IntentBuilder}.
 *
 */
public class ToastsService extends Service {

    private static final String CLASSNAME = ToastsService.class.getName();

    /**
     * Action: show message.
     * <p>
     * Type: {@code String}.
     */
    public static final String ACTION_SHOW_TOAST = CLASSNAME + ".SHOW_TOAST";

    /**
     * Extra: define the message to show. It can be {@code String} or {@code int}.
     * <p>
     * Type:
     * <ul>
     * <li>{@link CharSequence}</li>
     * <li>{@link StringRes int}.</li>
     * </ul>
     */
    @Param(dataTypes = {
            CharSequence.class,
            int.class
    }, //
            required = true, //
            type = Param.Type.INPUT)
    public static final String  EXTRA_MESSAGE     = CLASSNAME + ".MESSAGE";

    /**
     * Extra: duration of the toast.
     * <p>
     * Type: {@code int}.
     */
    @Param(dataTypes = int.class,//
            type = Param.Type.INPUT)
    public static final String  EXTRA_DURATION    = CLASSNAME + ".DURATION";

    /**
     * Shared by every caller in the process, not per service instance. It lets each new toast
     * cancel the one before. Touch it only on the UI thread.
     */
    private static Toast        toast             = null;

    /**
     * Starts this service to show a short toast.
     *
     * @param context
     *            the context.
     * @param message
     *            the message.
     */
    public static void startToShowShortToast(@NonNull Context context, @Nullable CharSequence message) {
        new IntentBuilder(context).setMessage(message).setDuration(Toast.LENGTH_SHORT).start();
    }

    /**
     * Starts this service to show a short toast.
     *
     * @param context
     *            the context.
     * @param resMessage
     *            resource ID of the message.
     */
    public static void startToShowShortToast(@NonNull Context context, @StringRes int resMessage) {
        new IntentBuilder(context).setMessage(resMessage).setDuration(Toast.LENGTH_SHORT).start();
    }

    /**
     * Starts this service to show a long toast.
     *
     * @param context
     *            the context.
     * @param message
     *            the message.
     */
    public static void startToShowLongToast(@NonNull Context context, @Nullable CharSequence message) {
        new IntentBuilder(context).setMessage(message).setDuration(Toast.LENGTH_LONG).start();
    }

    /**
     * Starts this service to show a long toast.
     *
     * @param context
     *            the context.
     * @param resMessage
     *            resource ID of the message.
     */
    public static void startToShowLongToast(@NonNull Context context, @StringRes int resMessage) {
        new IntentBuilder(context).setMessage(resMessage).setDuration(Toast.LENGTH_LONG).start();
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        return null;
    }

    /**
     * Older platforms deliver starts through onStart instead of onStartCommand. Both paths reach
     * handleCommand.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // Not sticky, because the service stops itself after each command and a lost toast is not
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * This method is to handle start command.
     *
     * @param intent
     *            the {@link Intent} object.
     */
    protected void handleCommand(@Nullable Intent intent) {
        // A null intent still stops the service, so it does not linger.
        if (intent == null) {
            stopSelf();
            return;
        }

        if (ACTION_SHOW_TOAST.equals(intent.getAction())) {
            CharSequence message = null;
            if (intent.hasExtra(EXTRA_MESSAGE)) {
                // Read untyped because the extra may hold either a resource ID or text.
                Object objMessage = intent.getExtras().get(EXTRA_MESSAGE);
                if (objMessage instanceof Integer) {
                    // An Integer is looked up as a string resource, which drops any styling. An ID
                    // that does not exist throws here.
                    message = getString((Integer) objMessage);
                } else {
                    message = (CharSequence) objMessage;
                }
            }
            // Any value other than LENGTH_SHORT, including custom ones, gives a long toast. A
            // missing duration gives a short one.
            int duration = intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT);
            toast(this, message, duration == Toast.LENGTH_SHORT);
        }

        // Stops on every command, whether shown or not, so each start leaves no running service
        // behind.
        stopSelf();
    }

    /**
     * Shows message, cancelling the previous toast if any.
     *
     * @param context
     *            the context.
     * @param msg
     *            the message.
     * @param shortDuration
     *            {@code true} for a short toast, {@code false} for a long one.
     */
    @UiThread
    public static void toast(@NonNull Context context, @Nullable CharSequence msg, boolean shortDuration) {
        // Cancelling first keeps toasts from queueing behind each other. Only the latest one is
        // visible.
        if (toast != null)
            toast.cancel();

        toast = Toast.makeText(context, msg, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Shows message, cancelling the previous toast if any.
     *
     * @param context
     *            the context.
     * @param msgId
     *            the resource ID.
     * @param shortDuration
     *            {@code true} for a short toast, {@code false} for a long one.
     */
    @UiThread
    public static void toast(@NonNull Context context, @StringRes int msgId, boolean shortDuration) {
        // getText keeps any styling in the resource, unlike the getString path used by
        // handleCommand.
        toast(context, context.getText(msgId), shortDuration);
    }

    /**
     * Shortcut to show short message.
     *
     * @param context
     *            the context.
     * @param msg
     *            the message.
     */
    @UiThread
    public static void toastShort(@NonNull Context context, @Nullable CharSequence msg) {
        toast(context, msg, true);
    }

    /**
     * Shortcut to show short message.
     *
     * @param context
     *            the context.
     * @param msgId
     *            the message ID
     */
    @UiThread
    public static void toastShort(@NonNull Context context, @StringRes int msgId) {
        toast(context, msgId, true);
    }

    /**
     * Shortcut to show long message.
     *
     * @param context
     *            the context.
     * @param msg
     *            the message.
     */
    @UiThread
    public static void toastLong(@NonNull Context context, @Nullable CharSequence msg) {
        toast(context, msg, false);
    }

    /**
     * Shortcut to show long message. You must make sure to invoke it in UI Thread.
     *
     * @param context
     *            the context.
     * @param msgId
     *            the message ID
     */
    @UiThread
    public static void toastLong(@NonNull Context context, @StringRes int msgId) {
        toast(context, msgId, false);
    }

    /**
     * Class to build intent to start {@link ToastsService}.
     *
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Creates new instance of {@link IntentBuilder}.
         *
         * @param context
         *            the context.
         */
        public IntentBuilder(@NonNull Context context) {
            // Reuses the WakeLockService builder to form the start intent, though this service
            // extends plain Service.
            super(context, //
                    ToastsService.class, //
                    ACTION_SHOW_TOAST, //
                    null);
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * See {@link ToastsService#EXTRA_MESSAGE}.
         *
         * @param message
         *            the message to show.
         * @return this {@link IntentBuilder}.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setMessage(@Nullable CharSequence message) {
            // Null removes the extra, so the service gets no message instead of one set earlier on
            // this builder. Both overloads share EXTRA_MESSAGE, so the last call wins.
            if (message != null)
                getIntent().putExtra(EXTRA_MESSAGE, message);
            else
                getIntent().removeExtra(EXTRA_MESSAGE);
            return (T) this;
        }

        /**
         * See {@link ToastsService#EXTRA_MESSAGE}.
         *
         * @param resMessage
         *            resource ID of the message to show.
         * @return this {@link IntentBuilder}.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setMessage(@StringRes int resMessage) {
            // 0 is never a valid resource ID, so it clears the message the same way null text
            // does.
            if (resMessage != 0)
                getIntent().putExtra(EXTRA_MESSAGE, resMessage);
            else
                getIntent().removeExtra(EXTRA_MESSAGE);
            return (T) this;
        }

        /**
         * See {@link ToastsService#EXTRA_DURATION}.
         *
         * @param duration
         *            the duration to show.
         * @return this {@link IntentBuilder}.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setDuration(int duration) {
            // The value is not checked here. On the service side, only LENGTH_SHORT gives a short
            // toast.
            getIntent().putExtra(EXTRA_DURATION, duration);
            return (T) this;
        }
    }
}
