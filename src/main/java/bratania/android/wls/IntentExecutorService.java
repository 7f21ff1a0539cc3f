package bratania.android.wls;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * This service executes with target {@link Intent}s. This class encapsulates that {@link Intent} object and the types
 * to actually execute, i.e.
 * <ul>
 * <li>
 * {@link Activity}, use {@link Context#startActivity(Intent)} to execute.
 * </li>
 * <li>
 * {@link Service}, use {@link Context#startService(Intent)} to execute.
 * </li>
 * <li>
 * {@link BroadcastReceiver}, use {@link Context#sendBroadcast(Intent)} to execute.
 * </li>
 * </ul>
 * <p>
 * <h3>Intent actions</h3>
 * <ul>
 * <li>{@link #ACTION_EXECUTE_INTENT}: executes {@link #EXTRA_TARGET_INTENT} with {@link #EXTRA_INTENT_TYPE}.</li>
 * </ul>
 * <h3>Post: pending {@link Intent}s</h3>
 * After the target intent has been executed, the post pending intents of the command are sent.
 */
public class IntentExecutorService extends WakeLockService {

    private static final String CLASSNAME = IntentExecutorService.class.getName();

    /**
     * ACTION: execute target intent.
     * <p>
     * Type: {@code String}.
     */
    public static final String ACTION_EXECUTE_INTENT = CLASSNAME + ".EXECUTE_INTENT";

    /**
     * Extra: intent to execute. If you send this action, you have to set this.
     * <p>
     * Type: {@link Intent}.
     */
    @Param(dataTypes = Intent.class,//
            required = true,//
            type = Param.Type.INPUT)
    public static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";

    /**
     * Extra: define type of the {@link #EXTRA_TARGET_INTENT}.
     * <p>
     * Type: {@link IntentType}.
     *
     * @see IntentType
     */
    @Param(dataTypes = IntentType.class,//
            required = true,//
            type = Param.Type.INPUT)
    public static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";

    /**
     * Extra: signature. If you send this action, you have to set this.
     * <p>
     * Type: {@code String}.
     */
    @Param(dataTypes = String.class,//
            required = true,//
            type = Param.Type.INPUT)
    public static final String EXTRA_SIGNATURE = CLASSNAME + ".SIGNATURE";

    /**
     * Types of the intent.
     *
     */
    public static enum IntentType {

        ACTIVITY, BROADCAST, SERVICE
    }

    /**
     * Only ACTION_EXECUTE_INTENT is handled here. Null intents and any other action go to
     * WakeLockService, so its own actions keep working.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Not sticky: if the process dies before the command runs, the system does not redeliver
        // it.
        int result = START_NOT_STICKY;

        String action = intent.getAction();
        if (ACTION_EXECUTE_INTENT.equals(action))
            executeCommand(new IntentExecutor(intent, flags, startId));
        else
            result = super.onStartCommand(intent, flags, startId);

        return result;
    }

    /**
     * One queued execution of a target intent. Both extras are read once in the constructor, so
     * later changes to the command intent do not affect it.
     */
    private class IntentExecutor extends CommandHandler {

        @NonNull
        private final Intent    targetIntent;
        @NonNull
        private final IntentType intentType;

        public IntentExecutor(@NonNull Intent commandIntent, int flags, int startId) {
            super(commandIntent, flags, startId);

            // Either extra may be absent. A missing type makes the switch throw, the catch below
            // logs it, and nothing is dispatched.
            targetIntent = commandIntent.getParcelableExtra(EXTRA_TARGET_INTENT);
            intentType = (IntentType) commandIntent.getSerializableExtra(EXTRA_INTENT_TYPE);
        }

        @Override
        public void run() {
            try {
                switch (intentType) {
                    case ACTIVITY:
                        // A service context has no task of its own, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK. addFlags changes the stored target
                        // intent itself.
                        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;

                    case BROADCAST:
                        sendBroadcast(targetIntent);
                        break;

                    case SERVICE:
                        startService(targetIntent);
                        break;
                }

                // Reached only if dispatch did not throw, so a failed execution sends no post
                // pending intents.
                sendPostPendingIntents();
            } catch (Throwable t) {
                // Catching Throwable keeps one bad command from breaking the handler. The failure
                // is only logged.
                Log.e(Wls.TAG, t.getMessage(), t);
            }
        }
    }

    /**
     * Class to build {@link Intent} to start this {@link WakeLockService}.
     *
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Creates new instance of {@link IntentBuilder}.
         *
         * @param context
         *            the context.
         * @param signature
         *            the signature to set to {@link IntentExecutorService#EXTRA_SIGNATURE}.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Object signature) {
            // The action is fixed to ACTION_EXECUTE_INTENT, so this builder only ever targets this
            // service.
            super(context, //
                    IntentExecutorService.class, //
                    IntentExecutorService.ACTION_EXECUTE_INTENT, //
                    null);
            setAutoBuildUriForPendingIntent(true);
            // The signature is required, so it is set at construction rather than left to callers.
            setSignature(signature);
        }

        /**
         * See {@link IntentExecutorService#EXTRA_TARGET_INTENT}.
         *
         * @param targetIntent
         *            the target intent.
         * @return this {@link IntentBuilder}.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(@NonNull Intent targetIntent) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, targetIntent);
            // The cast is unchecked. T is whatever the caller's assignment asks for, and a type
            // other than this builder's class fails at runtime with ClassCastException.
            return (T) this;
        }

        /**
         * See {@link IntentExecutorService#EXTRA_INTENT_TYPE}.
         *
         * @param intentType
         *            the type of intent.
         * @return this {@link IntentBuilder}.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setIntentType(@NonNull IntentType intentType) {
            getIntent().putExtra(EXTRA_INTENT_TYPE, intentType);
            return (T) this;
        }

        /**
         * See {@link #setTargetIntent(Intent)} &amp; {@link #setIntentType(IntentType)}.
         *
         * @param targetIntent
         *            the target intent.
         * @param intentType
         *            the type of intent.
         * @return this {@link IntentBuilder}.
         */
        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(@NonNull Intent targetIntent, @NonNull IntentType intentType) {
            return setTargetIntent(targetIntent).setIntentType(intentType);
        }

        /**
         * Sets the signature to {@link IntentExecutorService}, stored as its string form.
         *
         * @param signature
         *            the signature.
         * @return this {@link IntentBuilder}.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setSignature(@NonNull Object signature) {
            // toString() is stored, so any object works as a signature but only its string form
            // reaches the service. A null signature throws here.
            getIntent().putExtra(EXTRA_SIGNATURE, signature.toString());
            return (T) this;
        }
    }
}
