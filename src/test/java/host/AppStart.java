/*
 * Host.start prepares the device side, and when -Daccount is given a default proxy config with
 * that user name is set before AssistantActivity is built and its screen printed. Each
 * comma-separated step in -Dsteps is applied to the visible dialog or the activity, the main
 * looper is idled, any pending IabActivity start is run and answered through Host.deliverIab, and
 * the screen is printed again. Host.stop runs after the run whether it succeeds or fails.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import bratania.android.elgoog.iab.IabActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.assistant.AssistantActivity;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command. Starts the app's launcher with the stand-ins, acts on the screen as
 * -Dsteps says, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @After
    public void stopHost() {
        Host.stop();
    }

    @Test
    public void start() throws Exception {
        Host.start();
        // An empty or unset account leaves the default proxy config untouched.
        final String account = System.getProperty("account", "");
        if (!account.isEmpty()) {
            LinphoneManager.createAndStart(RuntimeEnvironment.getApplication());
            LinphoneManager.getLc().setDefaultProxyConfig(new LinphoneProxyConfig(
                    new LinphoneAddress(account, Host.backend.getSipIp())));
        }
        final Activity activity = Robolectric.buildActivity(AssistantActivity.class).setup().get();
        print("start", activity);
        // Steps read as: "back"; "#n" picks item n of the latest dialog's list; "id=text" sets
        // text; "id@k" targets the k-th visible view with that id, 0 when no index is given; a
        // bare id clicks. Splitting on the first "=" only lets the text itself hold "=".
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty())
                continue;
            // Views are looked up in a showing dialog when there is one, otherwise in the
            // activity's window.
            final Dialog dialog = ShadowDialog.getLatestDialog();
            final View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            // "back" cancels a showing dialog first, otherwise pops the fragment back stack, and
            // finishes the activity only when there is nothing to pop.
            if (step.equals("back")) {
                if (dialog != null && dialog.isShowing())
                    dialog.cancel();
                else if (!activity.getFragmentManager().popBackStackImmediate())
                    activity.finish();
            }
            else if (step.startsWith("#"))
                shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(step.substring(1)));
            else {
                final String[] idAndText = step.split("=", 2);
                final String[] idAndIndex = idAndText[0].split("@", 2);
                final List<View> views = new ArrayList<>();
                findViews(root, activity.getResources().getIdentifier(idAndIndex[0], "id",
                        activity.getPackageName()), views);
                // Index 1 in "button@1" picks the second matching view in printed order.
                final View view = views.get(idAndIndex.length > 1 ? Integer.parseInt(idAndIndex[1]) : 0);
                if (idAndText.length > 1)
                    ((TextView) view).setText(idAndText[1]);
                else if (view.isEnabled())
                    view.performClick();
            }
            // Idling runs the work the step posted to the main thread before the screen is
            // examined.
            shadowOf(Looper.getMainLooper()).idle();
            final ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
            // A purchase screen started for a result is run and its result delivered before
            // printing, so the printout shows the screen after the purchase.
            if (started != null && started.intent.getComponent() != null
                    && IabActivity.class.getName().equals(started.intent.getComponent().getClassName()))
                Host.deliverIab(activity);
            print(step, activity);
        }
    }

    /**
     * Prints the title, the content views, and for a showing AlertDialog its title, message and
     * list items numbered as "#n" steps expect.
     */
    private static void print(String step, Activity activity) {
        System.out.println("== after " + step + ": " + activity.getTitle());
        printViews(activity.findViewById(android.R.id.content), "  ");
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            final ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("  [dialog] " + (shadow.getTitle() != null ? shadow.getTitle() + " " : "")
                    + (shadow.getMessage() != null ? shadow.getMessage() : ""));
            final ListView list = dialog.getListView();
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
                System.out.println("    #" + i + " " + list.getAdapter().getItem(i));
        }
    }

    /** Adds the visible views with that ID to views, in the order that printViews prints them. */
    private static void findViews(View view, int id, List<View> views) {
        // Hidden views and their subtrees are skipped, so "@k" indexes count only what printViews
        // shows.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view.getId() == id)
            views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findViews(((ViewGroup) view).getChildAt(i), id, views);
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // With && binding before ||, a line is printed for every TextView and for every non-group
        // view with an id; groups are only walked.
        if (view.getId() != View.NO_ID && !(view instanceof ViewGroup) || view instanceof TextView) {
            final StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
            // The content root's id is left unnamed.
            if (view.getId() != View.NO_ID && view.getId() != android.R.id.content)
                line.append(" ").append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                final TextView text = (TextView) view;
                line.append(" \"").append(text.getText()).append('"');
                // An empty field shows its hint instead.
                if (text.getText().length() == 0 && text.getHint() != null)
                    line.append(" (hint: ").append(text.getHint()).append(')');
            }
            // Checkable views end in [x] when checked and [ ] otherwise.
            if (view instanceof Checkable)
                line.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
            if (!view.isEnabled())
                line.append(" (disabled)");
            System.out.println(line);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent);
    }
}
