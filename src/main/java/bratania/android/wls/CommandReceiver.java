/*
 * Schedules a PendingIntent command through AlarmManager by wrapping it in a broadcast to this
 * receiver. When the alarm fires, onReceive may acquire a partial wake lock through
 * WakeLockService and then sends the command. The wrapping intent's data Uri embeds the command
 * id, so equal ids resolve to the same PendingIntent and different ids stay separate. scheduling
 * replaces an earlier alarm for the same id, and cancelling finds it. The sign of wakeupTime
 * chooses both the alarm type and whether a lock is taken.
 */
package bratania.android.wls;

import static android.os.Build.VERSION_CODES.KITKAT;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Receives {@link #scheduleCommand scheduled command} and run it.
 * <p/>
 * You need to register this receiver in your application manifest:
 * 
 * <pre>
 * <receiver android:name="bratania.android.wls.CommandReceiver" android:process=":wake-lock-service" />
 * </pre>
 * 
 * You can, of course, make it private or exported.
 * <p/>
 * Additionally, application must declare permission {@code android.permission.WAKE_LOCK} for this one to be able to
 * acquire a partial wake lock and keep device wake up.
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommandReceiver.class.getName();

    /**
     * Fixed base Uri with no scheme; it serves only to give each command's intent distinct data,
     * not to address any content.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .authority("wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e")
            .appendPath(CLASSNAME).build();

    private static final String ACTION_RUN_COMMAND = CLASSNAME + ".RUN_COMMAND";

    /**
     * The same string is used both as the extra key and as the query parameter key holding the
     * command id.
     */
    @Param(dataTypes = PendingIntent.class, required = true, type = Param.Type.INPUT)
    private static final String EXTRA_COMMAND = CLASSNAME + ".COMMAND";

    /**
     * A negative value makes the alarm non-waking; a positive value is passed to
     * WakeLockService.acquirePartialWakeLock and is logged in milliseconds.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    private static final String EXTRA_WAKEUP_TIME = CLASSNAME + ".WAKEUP_TIME";

    @NonNull
    public static PendingIntent getPendingIntentForCommand(@NonNull Context context,
            @NonNull PendingIntent command,
            @NonNull Object commandId,
            long wakeupTime) {
        // Extras are ignored when PendingIntents are matched, but the data Uri is not. For
        // commandId 42, the Uri ends in RUN_COMMAND with the COMMAND query parameter set to 42,
        // which separates it from other ids.
        final Intent intent = new Intent(
                ACTION_RUN_COMMAND,
                DUMMY_URI.buildUpon()
                        .appendPath(ACTION_RUN_COMMAND)
                        .appendQueryParameter(EXTRA_COMMAND, commandId.toString())
                        .build(),
                context, CommandReceiver.class)
                .putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_WAKEUP_TIME, wakeupTime);
        // Request code 0 plus FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same id
        // and overwrites its command and wakeupTime extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleCommand(@NonNull Context context,
            @NonNull PendingIntent command,
            @NonNull Object commandId,
            long when,
            long wakeupTime) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set() may be delivered inexactly, so setExact is used there. When is
        // wall-clock time, matching RTC and RTC_WAKEUP.
        if (Build.VERSION.SDK_INT >= KITKAT)
            alarmManager.setExact(wakeupTime < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP, when,
                    getPendingIntentForCommand(context, command, commandId, wakeupTime));
        else
            alarmManager.set(wakeupTime < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP, when,
                    getPendingIntentForCommand(context, command, commandId, wakeupTime));
    }

    public static void cancelScheduleForCommand(@NonNull Context context,
            @NonNull PendingIntent command,
            @NonNull Object commandId) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the id affects which PendingIntent is matched; the command and the 0 wakeupTime
        // merely refresh its extras before the alarm is cancelled.
        alarmManager.cancel(getPendingIntentForCommand(context, command, commandId, 0l));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (ACTION_RUN_COMMAND.equals(intent.getAction())) {
            /*
             * 1) Acquires a partial wake lock, if permissible. 2) Runs the
             * command.
             */
            final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);

            // Without WAKE_LOCK no lock is taken, but the command is still sent below.
            if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                final long wakeUpTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0l);
                // Zero, which is also the default when the extra is missing, and negative values
                // skip the lock. For example, -1 scheduled an RTC alarm and takes no lock, while
                // 5000 locks with the command id as tag.
                if (wakeUpTime > 0) {
                    // The tag is the command id text read back from the data Uri built in
                    // getPendingIntentForCommand.
                    final String wakeLockTag = intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
                    Log.i(Wls.TAG, CLASSNAME + "#onReceive() >> acquiring partial wake lock in "
                            + wakeUpTime + "ms, for " + wakeLockTag);
                    WakeLockService.acquirePartialWakeLock(context, wakeLockTag, wakeUpTime);
                }
            }

            try {
                // A cancelled command is only logged, so one stale command does not crash the
                // receiver.
                command.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(Wls.TAG, e.getMessage(), e);
            }
        }
    }

}
