/*
 * Posts and cancels system notifications from start commands. ACTION_NOTIFY is handed to a
 * Notifier and both cancel actions to a Canceller, each run through the inherited executeCommand.
 * Null intents and other actions go to the superclass. Each handler reads its extras from the
 * command intent, calls NotificationManager, then sends the command's post pending intents.
 * IntentBuilder's factories write the same extra keys the handlers read, so the two sides must
 * change together.
 */
package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * Wrapper of {@link NotificationManager} for background-working. This service works as the wrapper of
 * {@link NotificationManager#notify(int, Notification)} that runs on background.
 * <h3>Intent actions</h3>
 * <ul>
 * <li>{@link #ACTION_NOTIFY}</li>
 * <li>{@link #ACTION_CANCEL}</li>
 * <li>{@link #ACTION_CANCEL_ALL}</li>
 * </ul>
 */
public class NotifService extends WakeLockService {

    private static final String CLASSNAME = NotifService.class.getName();

    /**
     * Action: notify.
     * <p>
     * Type: {@code String}.
     */
    public static final String  ACTION_NOTIFY     = CLASSNAME + ".NOTIFY";

    /**
     * Action: cancel. Set {@link #EXTRA_ID}, and optionally {@link #EXTRA_TAG}.
     * <p>
     * Type: {@code String}.
     */
    public static final String  ACTION_CANCEL     = CLASSNAME + ".CANCEL";

    /**
     * Action: cancel all.
     * <p>
     * Type: {@code String}.
     */
    public static final String  ACTION_CANCEL_ALL = CLASSNAME + ".CANCEL_ALL";

    /**
     * Extra: the notification.
     */
    @Param(dataTypes = Notification.class,//
            required = true,//
            type = Param.Type.INPUT)
    public static final String  EXTRA_NOTIFICATION = CLASSNAME + ".NOTIFICATION";

    /**
     * Extra: the tag.
     * <p>
     * Type: {@code String}.
     */
    @Param(dataTypes = String.class,//
            type = Param.Type.INPUT)
    public static final String  EXTRA_TAG          = CLASSNAME + ".TAG";

    /**
     * Extra: the ID.
     * <p>
     * Type: {@link Integer}.
     */
    @Param(dataTypes = int.class,//
            required = true,//
            type = Param.Type.INPUT)
    private static final String EXTRA_ID           = CLASSNAME + ".ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed to the superclass before any action lookup, so getAction is
        // never called on null.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Actions handled here return START_NOT_STICKY; only unhandled actions take the
        // superclass's return value.
        int result = START_NOT_STICKY;
        String action = intent.getAction();

        if (ACTION_NOTIFY.equals(action))
            executeCommand(new Notifier(intent, flags, startId));
        else if (ACTION_CANCEL.equals(action) || ACTION_CANCEL_ALL.equals(action))
            executeCommand(new Canceller(intent, flags, startId));
        else
            result = super.onStartCommand(intent, flags, startId);

        return result;
    }

    private class Canceller extends CommandHandler {

        /**
         * This field shadows the outer CLASSNAME, so the log line below names the Canceller class
         * rather than the service.
         */
        private final String CLASSNAME = Canceller.class.getName();

        public Canceller(@NonNull Intent commandIntent, int flags, int startId) {
            super(commandIntent, flags, startId);
        }

        @Override
        public void run() {
            try {
                NotificationManager notifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String action = getIntent().getAction();

                // Both cancel actions arrive here. An unrecognized action logs and returns early,
                // so no post pending intents are sent for it.
                if (ACTION_CANCEL.equals(action)) {
                    String tag = getIntent().getStringExtra(EXTRA_TAG);
                    // A missing id reads as 0, so a cancel built without an id targets
                    // notification 0.
                    int id = getIntent().getIntExtra(EXTRA_ID, 0);
                    // TextUtils.isEmpty treats null and "" alike. For example, tag "" with id 5
                    // calls cancel(5), the untagged overload, not cancel("", 5).
                    if (TextUtils.isEmpty(tag))
                        notifMan.cancel(id);
                    else
                        notifMan.cancel(tag, id);
                } else if (ACTION_CANCEL_ALL.equals(action))
                    notifMan.cancelAll();
                else {
                    Log.e(Wls.TAG, CLASSNAME + "#run() >> unknown action: " + action);
                    return;
                }

                // This line is reached only when the cancel call returns normally. A thrown
                // exception jumps to the catch, which logs it and skips the post pending intents.
                sendPostPendingIntents();
            } catch (Throwable t) {
                Log.e(Wls.TAG, t.getMessage(), t);
            }
        }
    }

    private class Notifier extends CommandHandler {

        public Notifier(@NonNull Intent commandIntent, int flags, int startId) {
            super(commandIntent, flags, startId);
        }

        @Override
        public void run() {
            try {
                Notification notification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
                String tag = getIntent().getStringExtra(EXTRA_TAG);
                int id = getIntent().getIntExtra(EXTRA_ID, 0);

                NotificationManager notifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The tag rule matches Canceller's. newNotifier(context, notif, 7) stores a null
                // tag, so this calls notify(7, notif), and newCanceller(context, 7) later cancels
                // that same untagged entry.
                if (TextUtils.isEmpty(tag))
                    notifMan.notify(id, notification);
                else
                    notifMan.notify(tag, id, notification);

                sendPostPendingIntents();
            } catch (Throwable t) {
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
         * Writes all three extras Notifier reads: the notification, the tag (which may be null)
         * and the id.
         */
        @NonNull
        public static IntentBuilder newNotifier(@NonNull Context context, @NonNull Notification notif, @Nullable String tag, int id) {
            return new IntentBuilder(context, ACTION_NOTIFY)//
                    .setNotif(notif)//
                    .setTag(tag)//
                    .setId(id);
        }

        @NonNull
        public static IntentBuilder newNotifier(@NonNull Context context, @NonNull Notification notif, int id) {
            return newNotifier(context, notif, null, id);
        }

        /**
         * Sets only the tag and id, which are the extras Canceller reads for ACTION_CANCEL.
         */
        @NonNull
        public static IntentBuilder newCanceller(@NonNull Context context, @Nullable String tag, int id) {
            return new IntentBuilder(context, ACTION_CANCEL)//
                    .setTag(tag)//
                    .setId(id);
        }

        @NonNull
        public static IntentBuilder newCanceller(@NonNull Context context, int id) {
            return newCanceller(context, null, id);
        }

        @NonNull
        public static IntentBuilder newAllCanceller(@NonNull Context context) {
            // Sets no extras, because cancelAll takes no arguments.
            return new IntentBuilder(context, ACTION_CANCEL_ALL);
        }

        /**
         * The constructor is private, so the action can only be chosen through the factories. Each
         * factory pairs one action with the extras its handler needs.
         */
        private IntentBuilder(@NonNull Context context, @NonNull String action) {
            super(context, NotifService.class, action, null);
            setAutoBuildUriForPendingIntent(true);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setNotif(@NonNull Notification notif) {
            getIntent().putExtra(EXTRA_NOTIFICATION, notif);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setTag(@Nullable String tag) {
            // A null tag is still put as an extra. getStringExtra then returns null, and the
            // handlers take the untagged path.
            getIntent().putExtra(EXTRA_TAG, tag);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setId(int id) {
            // EXTRA_ID is private to the service, so this setter is the only shown way to supply
            // the id.
            getIntent().putExtra(EXTRA_ID, id);
            return (T) this;
        }
    }
}
