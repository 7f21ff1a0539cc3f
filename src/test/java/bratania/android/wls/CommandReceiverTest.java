/*
 * Checks how CommandReceiver turns a PendingIntent into an alarm and runs it: scheduleCommand
 * takes a tag, a trigger time and a wake time; firing the alarm's saved intent through a new
 * receiver broadcasts the command and, when a wake time is in effect, leaves a wake lock carrying
 * the tag; cancelling by tag removes that tag's alarm alone.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    /**
     * One immutable broadcast for action "cmd" serves as the command in every test, so alarms
     * differ only by tag and times.
     */
    private final PendingIntent command =
            PendingIntent.getBroadcast(app, 0, new Intent("cmd"), PendingIntent.FLAG_IMMUTABLE);

    /**
     * Imitates the alarm going off: the intent saved inside the alarm's PendingIntent is handed
     * straight to a fresh receiver's onReceive.
     */
    private void fire(ScheduledAlarm alarm) {
        new CommandReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void scheduledCommandRunsWithWakeLock() {
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        CommandReceiver.scheduleCommand(app, command, "job", 5000, 3000);
        final ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Trigger 5000 with wake time 3000 gives an alarm at 5000 of type RTC_WAKEUP.
        assertEquals(5000, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        fire(alarm);
        assertEquals("cmd", shadowOf(app).getBroadcastIntents().get(0).getAction());
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // After firing, a wake lock tagged with the schedule's tag "job" is held.
        assertTrue(lock.isHeld());
        assertEquals("job", shadowOf(lock).getTag());
    }

    @Test
    public void zeroOrNegativeWakeupTimeRunsWithoutWakeLock() {
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // Wake time 0 still gives an RTC_WAKEUP alarm while -1 gives plain RTC, yet firing either
        // takes no wake lock; both commands are still broadcast.
        CommandReceiver.scheduleCommand(app, command, "zero", 1000, 0);
        CommandReceiver.scheduleCommand(app, command, "negative", 2000, -1);
        final List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertEquals(AlarmManager.RTC, scheduled.get(1).getType());

        fire(scheduled.get(0));
        fire(scheduled.get(1));
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void cancelRemovesOnlyThatCommandsAlarm() {
        // Scheduling "a" again at 3000 replaces its alarm at 1000, so two alarms remain, one per
        // tag.
        CommandReceiver.scheduleCommand(app, command, "a", 1000, 1);
        CommandReceiver.scheduleCommand(app, command, "b", 2000, 1);
        CommandReceiver.scheduleCommand(app, command, "a", 3000, 1);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // Cancelling "a" leaves only the "b" alarm at 2000.
        CommandReceiver.cancelScheduleForCommand(app, command, "a");
        final List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(2000, left.get(0).getTriggerAtMs());
    }
}
