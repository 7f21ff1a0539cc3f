/*
 * Runs the assistant: onCreate creates the SIP core manager if needed, sets the layout, publishes
 * the activity through instance() and, on a fresh start, shows the welcome screen. Every display
 * method goes through display, which builds a fragment only for WELCOME and CREATE_ACCOUNT.
 */
package org.linphone.assistant;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import bratania.android.underdogs.Nullable;

import org.linphone.LinphoneManager;
import org.linphone.R;

/**
 * The assistant, the app's start: it creates the SIP core and shows the welcome screen.
 */
public class AssistantActivity extends Activity {

    private static AssistantActivity instance;

    @Nullable
    public static AssistantActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LinphoneManager.isInstanciated())
            LinphoneManager.createAndStart(this);
        setContentView(R.layout.assistant);
        instance = this;
        // On a restore the framework brings back the fragment that was shown, so adding the
        // welcome screen again would stack a second copy.
        if (savedInstanceState == null)
            display(AssistantFragmentsEnum.WELCOME);
    }

    @Override
    protected void onDestroy() {
        // An older activity can be destroyed after a newer one's onCreate; this check keeps it
        // from clearing the newer reference.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public void displayCreateAccount() {
        display(AssistantFragmentsEnum.CREATE_ACCOUNT);
    }

    public void displayLoginLinphone() {
        display(AssistantFragmentsEnum.LINPHONE_LOGIN);
    }

    public void displayLoginGeneric() {
        display(AssistantFragmentsEnum.LOGIN);
    }

    public void displayRemoteProvisioning() {
        display(AssistantFragmentsEnum.REMOTE_PROVISIONING);
    }

    /**
     * Shows the screen; the screens that this program does not hold are not shown.
     */
    private void display(AssistantFragmentsEnum screen) {
        final Fragment fragment;
        switch (screen) {
            case WELCOME:
                fragment = new WelcomeFragment();
                break;
            case CREATE_ACCOUNT:
                fragment = new AccountCreatorFragment();
                break;
            default:
                return;
        }
        final FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        // WELCOME is the root and stays off the back stack; other screens are pushed under their
        // enum name, so Back after displayCreateAccount returns to the welcome screen.
        if (screen != AssistantFragmentsEnum.WELCOME)
            transaction.addToBackStack(screen.name());
        transaction.commit();
    }
}
