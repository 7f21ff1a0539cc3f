/*
 * Covers the WakeLockService family: NotifService posts and cancels notifications, ToastsService
 * shows one toast at a time, AmateurClipboardService sets the primary clip, and
 * IntentExecutorService starts an activity, a broadcast or a service; several of them broadcast
 * their post PendingIntents when done. Most cases build a start intent with the service's
 * IntentBuilder, run it through Host.runService until the service stops itself, and then inspect
 * the Robolectric shadows. GatedService holds its commands on a semaphore so the last tests can
 * check listener events, the wake lock's lifetime across overlapping commands, and that the
 * service stops only after its last command ends.
 */
package bratania.android.wls;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import bratania.android.wls.IntentExecutorService.IntentType;

import host.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A start with an action goes to WakeLockService's own handling; a start without one becomes a
     * command that waits on go and then sends a message whose what is its start id.
     */
    public static class GatedService extends WakeLockService {
        /**
         * Starts with no permits, so every gated command blocks until the test calls release.
         */
        static final Semaphore go = new Semaphore(0);

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent.getAction() != null)
                return super.onStartCommand(intent, flags, startId);
            executeCommand(new CommandHandler(intent, flags, startId) {
                @Override
                public void run() {
                    go.acquireUninterruptibly();
                    sendMsg(getStartId());
                }
            });
            return START_NOT_STICKY;
        }
    }

    /**
     * Every post PendingIntent here broadcasts "done", so counting "done" in broadcasts() counts
     * finished commands that carried one.
     */
    private PendingIntent done() {
        return PendingIntent.getBroadcast(app, 0, new Intent("done"), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Actions of all broadcasts sent so far, oldest first.
     */
    private List<String> broadcasts() {
        final List<String> result = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            result.add(i.getAction());
        return result;
    }

    @Test
    public void notifServiceNotifiesAndCancels() {
        final NotificationManager nm = app.getSystemService(NotificationManager.class);
        final Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // Only this first notifier carries a post intent, so one "done" is expected after all
        // three posts; id 1 and tag "t" with id 2 are kept as separate notifications.
        Host.runService(NotifService.class, NotifService.IntentBuilder.newNotifier(app, n, 1)
                .addPostPendingIntents(done()).build());
        Host.runService(NotifService.class, NotifService.IntentBuilder.newNotifier(app, n, "t", 2).build());
        Host.runService(NotifService.class, NotifService.IntentBuilder.newNotifier(app, n, 3).build());
        assertEquals(asList("done"), broadcasts());
        assertEquals(n, shadowOf(nm).getNotification(1));
        assertEquals(n, shadowOf(nm).getNotification("t", 2));

        Host.runService(NotifService.class, NotifService.IntentBuilder.newCanceller(app, "t", 2).build());
        Host.runService(NotifService.class, NotifService.IntentBuilder.newCanceller(app, 1)
                .addPostPendingIntents(done()).build());
        // Cancelling "t"/2 and then 1 leaves only notification 3.
        assertEquals(1, shadowOf(nm).size());
        assertEquals(n, shadowOf(nm).getNotification(3));

        Host.runService(NotifService.class, NotifService.IntentBuilder.newAllCanceller(app)
                .addPostPendingIntents(done()).build());
        // The all-canceller empties the manager, and the two cancellers with post intents bring
        // the count of "done" to three.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(asList("done", "done", "done"), broadcasts());
    }

    /**
     * Creates and starts the service directly, then runs the main looper's pending work so the
     * toast exists before ShadowToast is asked for it.
     */
    private Toast toast(Intent intent) {
        Robolectric.buildService(ToastsService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast();
    }

    @Test
    public void toastsServiceShowsTextOrResourceAndCancelsTheLast() {
        final Toast first = toast(new ToastsService.IntentBuilder(app).setMessage("hi").build());
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, first.getDuration());

        // A string resource id is accepted in place of text; "VoIP" is what that resource resolves
        // to here.
        final Toast second = toast(new ToastsService.IntentBuilder(app).setMessage(org.linphone.R.string.app_name)
                .setDuration(Toast.LENGTH_LONG).build());
        assertEquals("VoIP", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, second.getDuration());
        // Showing the second toast cancels the first.
        assertTrue(shadowOf(first).isCancelled());
        assertFalse(shadowOf(second).isCancelled());
    }

    /**
     * Same pattern as toast: start directly, idle the main looper, then read the clipboard's
     * primary clip.
     */
    private ClipData copy(AmateurClipboardService.IntentBuilder builder) {
        Robolectric.buildService(AmateurClipboardService.class, builder.build()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return app.getSystemService(ClipboardManager.class).getPrimaryClip();
    }

    @Test
    public void clipboardServiceCopiesTextUriOrClipData() {
        ClipData clip = copy(new AmateurClipboardService.IntentBuilder(app).setText("hello").setLabel("lbl")
                .addPostPendingIntents(done()));
        assertEquals("lbl", clip.getDescription().getLabel());
        assertEquals("hello", clip.getItemAt(0).getText());
        assertEquals(asList("done"), broadcasts());

        final Uri uri = Uri.parse("http://localhost/a");
        // With both a Uri and text set, the clip holds the Uri; below, ClipData given directly
        // wins over a Uri.
        clip = copy(new AmateurClipboardService.IntentBuilder(app).setUri(uri).setText("no"));
        assertEquals(uri, clip.getItemAt(0).getUri());

        clip = copy(new AmateurClipboardService.IntentBuilder(app).setClipData(ClipData.newPlainText("L", "raw"))
                .setUri(uri));
        assertEquals("raw", clip.getItemAt(0).getText());
    }

    /**
     * Runs IntentExecutorService on the target with the given type and a "done" post intent,
     * returning once it stops itself.
     */
    private void execute(Intent target, IntentType type) {
        Host.runService(IntentExecutorService.class, new IntentExecutorService.IntentBuilder(app, "sig")
                .setTargetIntent(target, type).addPostPendingIntents(done()).build());
    }

    @Test
    public void intentExecutorRunsActivityBroadcastAndService() {
        execute(new Intent("act"), IntentType.ACTIVITY);
        final Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals("act", activity.getAction());
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK, which the
        // executor adds.
        assertTrue((activity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        execute(new Intent("cast"), IntentType.BROADCAST);
        // The first run's "done" comes first, then "cast" and this run's "done", so the target is
        // sent before the post intent.
        assertEquals(asList("done", "cast", "done"), broadcasts());

        execute(new Intent("svc").setPackage(app.getPackageName()), IntentType.SERVICE);
        assertEquals("svc", shadowOf(app).getNextStartedService().getAction());
        // The service type starts a service and no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void servicesStopAtOnceOnNullIntentOrUnknownAction() {
        for (Class<? extends Service> cls : asList(NotifService.class, IntentExecutorService.class,
                AmateurClipboardService.class, ToastsService.class)) {
            // Each service is first given a null intent through onStartCommand, then a second
            // instance gets an unknown action; both must stop themselves.
            final Service s = Robolectric.buildService(cls).create().get();
            s.onStartCommand(null, 0, 3);
            assertTrue(cls.getName(), shadowOf(s).isStoppedBySelf());
            final Service t = Robolectric.buildService(cls, new Intent("unknown")).create().startCommand(0, 4).get();
            assertTrue(cls.getName(), shadowOf(t).isStoppedBySelf());
        }
    }

    @Test
    public void listenersHearStatesAndMessagesWhileWakeLockHeldUntilLastCommandEnds() {
        // The permission lets the service take its wake lock.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        final ServiceController<GatedService> controller = Robolectric.buildService(GatedService.class).create();
        final GatedService service = controller.get();
        // Events reach a listener registered through the binder from onBind and are recorded as
        // "state" or "msg" followed by the number.
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        ((WakeLockService.EventListenersBinder) service.onBind(new Intent())).registerEventListener(
                new IWakeLockServiceEventListener.Stub() {
                    @Override
                    public void onStateChanged(int state) {
                        heard.add("state" + state);
                    }

                    @Override
                    public void onMessage(Message message) {
                        heard.add("msg" + message.what);
                    }
                });
        // Start ids 1 and 2 both block on the semaphore, and the wake lock is held while they
        // wait.
        controller.startCommand(0, 1).startCommand(0, 2);
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // An unknown action arriving while commands are running must not stop the service.
        service.onStartCommand(new Intent("unknown"), 0, 3);

        // One permit frees one command: its message plus the earlier RUNNING state make two
        // events, and with the other command still blocked the lock stays held and the service
        // keeps running.
        GatedService.go.release();
        Host.waitFor(() -> heard.size() == 2);
        assertTrue(lock.isHeld());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The second permit ends the last command, so the service stops itself and releases the
        // lock; the four events are RUNNING, two messages (the second carrying the stop id) and
        // IDLE.
        GatedService.go.release();
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(lock.isHeld());
        assertEquals("state" + WakeLockService.STATE_RUNNING, heard.get(0));
        assertEquals("msg" + shadowOf(service).getStopSelfId(), heard.get(2));
        assertEquals("state" + WakeLockService.STATE_IDLE, heard.get(3));
        assertEquals(4, heard.size());
    }

    @Test
    public void noWakeLockWithoutPermission() {
        // A permit is released first so the gated command finishes and runService sees the stop;
        // without WAKE_LOCK no lock is ever created.
        shadowOf(app).denyPermissions(Manifest.permission.WAKE_LOCK);
        GatedService.go.release();
        Host.runService(GatedService.class, new Intent());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
