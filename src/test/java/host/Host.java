package host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import bratania.android.elgoog.iab.IabActivity;

import com.android.vending.billing.StandInBillingService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.VoipBackend;

/**
 * The device's and the host's part for tests and runs: a connected network, the store stand-in bound for in-app
 * billing, the backend stand-in, and the running of started activities and services.
 */
public final class Host {

    /**
     * Set by start; stop, runIab and callers read them, so stop must follow start.
     */
    public static StandInBillingService store;
    public static VoipBackend backend;

    private Host() {
    }

    public static void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Reports a connected Wi-Fi network to code that checks connectivity.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        store = new StandInBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StandInBillingService.ACTION_BIND).setPackage(StandInBillingService.PACKAGE),
                new ComponentName(StandInBillingService.PACKAGE, "InAppBillingService"), store);
        backend = new VoipBackend();
        backend.route();
    }

    public static void stop() {
        backend.stop();
    }

    /**
     * Runs the main looper until the condition holds, for 10 s at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        // 10000 ms from now. The looper is idled before each check so posted work can make the
        // condition true. The deadline is tested only after the condition has failed.
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of a silent early return.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the service with the intent, as the device does with a started intent, and waits until it stops itself.
     */
    public static <T extends Service> T runService(Class<T> cls, Intent intent) {
        // Start id 1, as the first start of a fresh service.
        final T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /**
     * Runs IabActivity with the intent until it finishes, the store stand-in answering its buy screen.
     */
    public static ShadowActivity runIab(Intent intent) throws Exception {
        final ActivityController<IabActivity> controller = Robolectric.buildActivity(IabActivity.class, intent).setup();
        final IabActivity activity = controller.get();
        final ShadowActivity iab = shadowOf(activity);
        // IabActivity either finishes on its own or asks for the buy screen through an intent
        // sender. In the second case the store's buy answer comes back as RESULT_OK.
        waitFor(() -> activity.isFinishing() || iab.getLastIntentSenderRequest() != null);
        if (!activity.isFinishing()) {
            iab.callOnActivityResult(iab.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, store.answerBuy());
            waitFor(activity::isFinishing);
        }
        // The finished activity is taken through its lifecycle to the end before its shadow is
        // returned.
        controller.pause().stop().destroy();
        return iab;
    }

    /**
     * Runs the IabActivity that the activity started for a result, and delivers that result to it.
     */
    public static void deliverIab(Activity activity) throws Exception {
        // Unlike peek, this removes the pending request, so a later step does not deliver it
        // again.
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        final ShadowActivity iab = runIab(started.intent);
        shadowOf(activity).receiveResult(started.intent, iab.getResultCode(), iab.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
