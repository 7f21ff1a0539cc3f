/*
 * Robolectric tests for the intent builders and the Intents and Bundles helpers. Each test builds
 * an Intent or PendingIntent through a builder and reads it back, either from the Intent itself or
 * from the shadows of the application and activity. Setters return the builder so calls chain, and
 * getIntent hands out the live Intent, so setter calls made later show up in an Intent fetched
 * earlier. Two private helpers make broadcast PendingIntents and check whether two builder-made
 * PendingIntents differ.
 */
package bratania.android.res.intents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import bratania.android.wls.CommandReceiver;
import bratania.android.wls.ToastsService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.assistant.AssistantActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IntentBuildersTest {

    /**
     * Every PendingIntent made here is immutable.
     */
    private static final int FLAGS = PendingIntent.FLAG_IMMUTABLE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startForResultStartsTheBuiltIntent() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // makeLauncher gives the intent ACTION_MAIN and CATEGORY_LAUNCHER, as checked below, and
        // request code 7 must come back unchanged.
        new ActivityBuilder(activity, AssistantActivity.class).makeLauncher().startForResult(activity, 7);
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(AssistantActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void serviceBuilderStartsTheService() {
        new ServiceBuilder(app, ToastsService.class).start();
        // start goes through startService, so the shadow application records the component.
        assertEquals(ToastsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void buildUriMakesOrExtendsTheData() {
        // Categories and extras are added out of order to show that buildUri sorts them.
        final Intent intent = new Intent(app, ToastsService.class).setAction("act").addCategory("z").addCategory("a.c")
                .putExtra("z", 1).putExtra("a.k", "x");
        // With no data set, the URI holds the given scheme, the authority, the component class,
        // the categories sorted (a.c before z), the action as the last segment, and then the
        // extras sorted by key as the query.
        assertEquals("res://org.linphone/" + ToastsService.class.getName() + "/a.c/z/act?a.k=x&z=1",
                Intents.buildUri(app, intent, "res").getData().toString());
        final Intent withData = new Intent("act", Uri.parse("http://h/p?q=1")).putExtra("k", "v");
        // Existing data is kept, and the extras are appended after its own query.
        assertEquals("http://h/p?q=1&k=v", Intents.buildUri(app, withData, "res").getData().toString());
    }

    @Test
    public void pendingIntentsAreOfTheBuildersKind() {
        // Plain and activity builders yield activity PendingIntents, while the service and
        // broadcast builders take a third argument, null here, and yield their own kinds.
        assertTrue(shadowOf(new IntentBuilder(app).buildPendingIntent(0, FLAGS)).isActivityIntent());
        assertTrue(shadowOf(new ActivityBuilder(app, AssistantActivity.class).buildPendingIntent(0, FLAGS)).isActivityIntent());
        assertTrue(shadowOf(new ServiceBuilder(app, ToastsService.class).buildPendingIntent(0, FLAGS, null)).isServiceIntent());
        assertTrue(shadowOf(new BroadcastBuilder(app, CommandReceiver.class).buildPendingIntent(0, FLAGS, null))
                .isBroadcastIntent());
    }

    @Test
    public void autoBuiltUriKeepsPendingIntentsApartByExtras() {
        // Intent matching ignores extras, so with the auto URI off, two intents that differ only
        // in an extra map to one PendingIntent. With it on, the extras go into the data URI and
        // keep the two apart.
        assertFalse(apart(() -> new ServiceBuilder(app, ToastsService.class), false));
        assertTrue(apart(() -> new ServiceBuilder(app, ToastsService.class), true));
        assertTrue(apart(() -> new ActivityBuilder(app, AssistantActivity.class), true));
        assertTrue(apart(() -> new BroadcastBuilder(app, CommandReceiver.class), true));
    }

    @Test
    public void messengersAreAddedOnceRemovedAndCleared() {
        final Messenger m1 = new Messenger(new Handler(Looper.getMainLooper()));
        final Messenger m2 = new Messenger(new Handler(Looper.getMainLooper()));
        // Adding m1 a second time keeps a single copy, so the list holds two messengers.
        final IntentBuilder b = new IntentBuilder(app).addMessengers(m1, m2).addMessengers(m1);
        assertEquals(2, IntentBuilder.getMessengers(b.getIntent()).size());
        b.removeMessengers(m1);
        assertEquals(Collections.singletonList(m2), IntentBuilder.getMessengers(b.getIntent()));
        b.clearMessengers();
        // Clearing drops the extra altogether, so getMessengers returns null rather than an empty
        // list.
        assertNull(IntentBuilder.getMessengers(b.getIntent()));
    }

    @Test
    public void postPendingIntentsAreSentAndFailuresReported() {
        final IntentBuilder b = new IntentBuilder(app);
        // With no post PendingIntents attached, the send reports false.
        assertFalse(IntentBuilder.sendPostPendingIntents(b.getIntent()));
        final PendingIntent gone = broadcast("gone"), cancelled = broadcast("cancelled");
        cancelled.cancel();
        // gone is added and then removed, leaving the cancelled one, which cannot be sent, and
        // done.
        b.addPostPendingIntents(cancelled, gone, broadcast("done")).removePostPendingIntents(gone);
        // One failure makes the result false, yet done is still broadcast, as the check below
        // shows.
        assertFalse(IntentBuilder.sendPostPendingIntents(b.getIntent()));
        assertEquals(Collections.singletonList("done"),
                shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList()));
        // Passing false as the second argument makes a send failure throw instead of returning
        // false.
        assertThrows(RuntimeException.class, () -> IntentBuilder.sendPostPendingIntents(b.getIntent(), false));
        b.removePostPendingIntents(cancelled);
        assertTrue(IntentBuilder.sendPostPendingIntents(b.getIntent()));
    }

    @Test
    public void callerAttachmentIsStoredOrRefused() {
        final IntentBuilder b = new IntentBuilder(app);
        final Bundle bundle = new Bundle();
        b.setCallerAttachment(bundle);
        // The very same Bundle object is stored under EXTRA_CALLER_ATTACHMENT.
        assertSame(bundle, b.getIntent().getBundleExtra(IntentBuilder.EXTRA_CALLER_ATTACHMENT));
        assertThrows(IllegalArgumentException.class, () -> b.setCallerAttachment(new Object()));
        assertThrows(IllegalArgumentException.class, () -> b.setCallerAttachment(null));
    }

    @Test
    public void emailBuilderAppendsRecipientsAndStartsWithoutAnEmailApp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, starting an unresolvable activity fails, so no installed app
        // can take the e-mail intent.
        shadowOf(app).checkActivities(true);
        // setRecipients replaces the list and addRecipients appends, giving a@x, b@x, c@x in that
        // order.
        final EmailBuilder b = new EmailBuilder(activity).setRecipients("a@x").addRecipients("b@x", "c@x");
        b.setSubject("s").setContent("c");
        final Intent intent = b.getIntent();
        assertArrayEquals(new String[] {"a@x", "b@x", "c@x"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("s", intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
        assertEquals("c", intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        b.start();
        // start must cope with the missing app: it neither throws nor records a started activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stylesAreSetAddedInsertedAndCleared() {
        final ActivityBuilder b = new ActivityBuilder(app, AssistantActivity.class).setStyles(1, 2).addStyles(3)
                .insertStyles(1, 8, 9);
        // The attribute styles go the same way: 4, then add 6 gives 4, 6, then inserting 5 at
        // index 1 gives 4, 5, 6.
        final Intent i = b.setAttrStyles(Arrays.asList(4)).addAttrStyles(6).insertAttrStyles(1, 5).getIntent();
        assertEquals(Arrays.asList(1, 8, 9, 2, 3), i.getIntegerArrayListExtra(ActivityBuilder.EXTRA_STYLES));
        assertEquals(Arrays.asList(4, 5, 6), i.getIntegerArrayListExtra(ActivityBuilder.EXTRA_ATTR_STYLES));
        // An empty style list or set removes the extra instead of storing an empty list.
        b.setStyles().setAttrStyles(new HashSet<Integer>());
        assertFalse(i.hasExtra(ActivityBuilder.EXTRA_STYLES) || i.hasExtra(ActivityBuilder.EXTRA_ATTR_STYLES));
    }

    @Test
    public void zeroClearsTitleAndThemeAndTaskFlagsAdd() {
        final ActivityBuilder b = new ActivityBuilder(app, AssistantActivity.class).setTitle(5).setTheme(6);
        final Intent i = b.getIntent();
        assertEquals(5, i.getIntExtra(ActivityBuilder.EXTRA_TITLE, 0));
        assertEquals(6, i.getIntExtra(ActivityBuilder.EXTRA_THEME, 0));
        // Zero removes the title and theme extras rather than storing 0.
        b.setTitle(0).setTheme(0);
        assertFalse(i.hasExtra(ActivityBuilder.EXTRA_TITLE) || i.hasExtra(ActivityBuilder.EXTRA_THEME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, b.makeNewTask().getIntent().getFlags());
        // After makeRestartTask, the flags hold NEW_TASK together with CLEAR_TOP and CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                b.makeRestartTask().getIntent().getFlags());
    }

    @Test
    public void cloneMessageGivesACopyOrNull() {
        // what is 5, arg1 is 6 and arg2 is 7.
        final Message m = Message.obtain(null, 5, 6, 7);
        final Intent intent = new Intent().putExtra("m", m);
        final Message copy = Intents.cloneMessage(intent, "m");
        // Both helpers return a distinct copy of the stored Message, and a missing key gives null.
        assertNotSame(m, copy);
        assertEquals(5, copy.what);
        assertEquals(7, Bundles.cloneMessage(intent.getExtras(), "m").arg2);
        assertNull(Intents.cloneMessage(intent, "x"));
        assertNull(Bundles.cloneMessage(new Bundle(), "m"));
    }

    private PendingIntent broadcast(String action) {
        // The request code is the action's hash code.
        return PendingIntent.getBroadcast(app, action.hashCode(), new Intent(action), FLAGS);
    }

    /**
     * Builds two PendingIntents with request code 0 that differ only in extra "k" (0 and 1), and
     * reports whether they differ.
     */
    private static boolean apart(Supplier<IntentBuilder> builders, boolean auto) {
        final PendingIntent[] made = new PendingIntent[2];
        for (int i = 0; i < 2; i++) {
            final IntentBuilder b = builders.get();
            b.getIntent().putExtra("k", i);
            b.setAutoBuildUriForPendingIntent(auto);
            made[i] = b.buildPendingIntent(0, FLAGS);
        }
        // PendingIntent equality compares the underlying platform token, so equal means the same
        // PendingIntent was handed back both times.
        return !made[0].equals(made[1]);
    }
}
