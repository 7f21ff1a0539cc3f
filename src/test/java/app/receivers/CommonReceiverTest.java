/*
 * Checks that CommonReceiver starts services only on boot: a screen-on intent passed straight to
 * onReceive starts nothing, while a boot-completed broadcast starts ServerUpdaterService three
 * times, once per update action, in the listed order.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.services.ServerUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {

    @Test
    public void bootStartsTheThreeUpdatersAndNothingElseDoes() {
        Application app = RuntimeEnvironment.getApplication();
        new CommonReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers the sent broadcast on the main looper, so idling it runs the
        // receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        for (String action : new String[] {ServerUpdaterService.ACTION_UPDATE,
                ServerUpdaterService.ACTION_NOTIFY_ORDERS, ServerUpdaterService.ACTION_UPDATE_COUNTRY_CALLING_CODES}) {
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(action, started.getAction());
            assertEquals(ServerUpdaterService.class.getName(), started.getComponent().getClassName());
        }
        // The started-service queue is now empty, so no fourth service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
