/*
 * Drives AssistantActivity through its welcome screen, account creation and top-up with
 * Robolectric and Host. Each purchase is first run through Host.deliverIab and expected to fail
 * with an error dialog, then completed by calling the fragment's onActivityResult with a Purchase
 * built by paid. After that the test expects a ServerUpdaterService orders notification, a
 * thank-you dialog and exactly one row in OrdersProvider's orders. setUp clears any default proxy
 * config left over from another test before Host.start, and tearDown stops Host.
 */
package org.linphone.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.providers.OrdersProvider;
import app.services.ServerUpdaterService;
import app.utils.Sku;

import bratania.android.elgoog.iab.IabActivity;
import bratania.android.elgoog.iab.Purchase;
import bratania.android.simpleprovider.SimpleContract;

import host.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    /**
     * Purchase time put into every Purchase; the stored create_time must equal it.
     */
    private static final long TIME = 1500000000000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * SKUs in the order the creator's radios and the price dialog show them.
     */
    private final List<Sku> skus = Sku.toArrayList();

    @Before
    public void setUp() throws Exception {
        // LinphoneManager can outlive a test; clearing its default proxy config makes each test
        // begin with no account.
        if (LinphoneManager.isInstanciated())
            LinphoneManager.getLc().setDefaultProxyConfig(null);
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void startShowsWelcomeWithRechargeOnlyForAnAccountWithAUserName() {
        Activity activity = start();
        assertTrue(fragment(activity) instanceof WelcomeFragment);
        // With no account only create-account is visible among these buttons.
        assertEquals(View.VISIBLE, visibility(activity, R.id.create_account));
        for (int id : new int[] {R.id.button__recharge_account, R.id.login_linphone, R.id.login_generic,
                R.id.remote_provisioning})
            assertEquals(View.GONE, visibility(activity, id));
        // A user name of a single space counts as no account and hides recharge, while "ann" shows
        // it.
        setAccount(" ");
        assertEquals(View.GONE, visibility(start(), R.id.button__recharge_account));
        setAccount("ann");
        assertEquals(View.VISIBLE, visibility(start(), R.id.button__recharge_account));
    }

    @Test
    public void createAccountBuysTheCheckedSkuAndKeepsTheOrder() throws Exception {
        Activity activity = start();
        activity.findViewById(R.id.create_account).performClick();
        idle();
        AccountCreatorFragment creator = (AccountCreatorFragment) fragment(activity);
        View submit = activity.findViewById(R.id.button__submit);
        type(activity, R.id.edit__email, "ann@example");
        type(activity, R.id.edit__phone_number, "555");
        // Submit stays disabled until email, first name, last name and phone are all filled;
        // neither partly filled state enables it.
        assertFalse(submit.isEnabled());
        type(activity, R.id.edit__email, "ann@example.com");
        type(activity, R.id.edit__phone_number, " ");
        assertFalse(submit.isEnabled());
        type(activity, R.id.edit__first_name, "Ann");
        type(activity, R.id.edit__last_name, "Lee");
        type(activity, R.id.edit__phone_number, "555");
        assertTrue(submit.isEnabled());

        RecyclerView recycler = activity.findViewById(R.id.recycler__skus);
        // Each radio's label is its SKU's display price, in list order.
        for (int i = 0; i < skus.size(); i++)
            assertEquals(skus.get(i).getDisplayPrice(), radio(recycler, i).getText().toString());
        // Checking the second radio unchecks the first, so one SKU is selected at a time.
        radio(recycler, 1).performClick();
        idle();
        assertFalse(radio(recycler, 0).isChecked());
        assertTrue(radio(recycler, 1).isChecked());

        submit.performClick();
        assertPurchaseFailsUnpaid(activity, skus.get(1).id);

        // A paid result for the checked SKU stores the form fields, order id "GPA.1" and TIME,
        // joined with spaces so one assertion compares them all.
        creator.onActivityResult(1, Activity.RESULT_OK, paid(skus.get(1).id, "GPA.1"));
        ContentValues order = assertOrdered();
        assertEquals(skus.get(1).id + " Ann Lee 555 ann@example.com GPA.1 " + TIME, String.join(" ",
                order.getAsString("sku_id"), order.getAsString("first_name"),
                order.getAsString("last_name"), order.getAsString("phone_number"), order.getAsString("email"),
                order.getAsString("order_id"), order.getAsString("create_time")));

        // Back from the creator returns to the welcome fragment.
        reflector(Back.class, activity).onBackPressed();
        assertTrue(fragment(activity) instanceof WelcomeFragment);
    }

    @Test
    public void topUpBuysTheChosenSkuForTheAccount() throws Exception {
        setAccount("ann");
        Activity activity = start();
        WelcomeFragment welcome = (WelcomeFragment) fragment(activity);
        activity.findViewById(R.id.button__recharge_account).performClick();
        AlertDialog prices = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < skus.size(); i++)
            assertEquals(skus.get(i).getDisplayPrice(), shadowOf(prices).getItems()[i].toString());
        shadowOf(prices).clickOnItem(2);
        assertPurchaseFailsUnpaid(activity, skus.get(2).id);

        // With an empty order id the stored id becomes "TEST:" plus digits, and a top-up row holds
        // the account "ann" with N/A for phone and email.
        welcome.onActivityResult(0, Activity.RESULT_OK, paid(skus.get(2).id, ""));
        ContentValues order = assertOrdered();
        assertEquals(skus.get(2).id + " ann N/A N/A " + TIME, String.join(" ", order.getAsString("sku_id"),
                order.getAsString("user_account_id"), order.getAsString("phone_number"), order.getAsString("email"),
                order.getAsString("create_time")));
        assertTrue(order.getAsString("order_id").matches("TEST:\\d+"));
    }

    @ForType(Activity.class)
    interface Back {
        @Direct
        void onBackPressed();
    }

    /**
     * Checks that IabActivity was started to buy skuId, runs it with Host answering the buy
     * screen, and expects the dialog to report RESULT_ERROR; clearing started services makes
     * assertOrdered see only the service the later paid result starts.
     */
    private void assertPurchaseFailsUnpaid(Activity activity, String skuId) throws Exception {
        idle();
        Intent iab = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(IabActivity.ACTION_PURCHASE_ITEM, iab.getAction());
        assertEquals(skuId, ((Sku) iab.getParcelableExtra(IabActivity.EXTRA_SKU)).id);
        Host.deliverIab(activity);
        assertTrue(message().contains("Code: " + IabActivity.RESULT_ERROR));
        shadowOf(app).clearStartedServices();
    }

    private ContentValues assertOrdered() {
        // A paid result starts ServerUpdaterService with the orders action and shows the thank-you
        // message.
        assertEquals(ServerUpdaterService.ACTION_NOTIFY_ORDERS, shadowOf(app).getNextStartedService().getAction());
        assertTrue(message().startsWith("Thank you for your purchase!"));
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, OrdersProvider.class,
                OrdersProvider.Orders.class), null, null, null, null)) {
            // Exactly one order row must exist; it is copied into ContentValues by column name.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    /**
     * Builds the result extra: the SKU carrying a Purchase whose JSON holds the order id, product
     * id, TIME and fixed payload and token.
     */
    private static Intent paid(String skuId, String orderId) throws Exception {
        Sku sku = Sku.fromId(skuId);
        sku.purchase = new Purchase(new JSONObject().put("orderId", orderId).put("productId", skuId)
                .put("purchaseTime", TIME).put("developerPayload", "x:y").put("purchaseToken", "t").toString(), "s");
        return new Intent().putExtra(IabActivity.EXTRA_SKU, sku);
    }

    /**
     * The latest AlertDialog must be showing; its message text is returned.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Sets a default proxy config whose address has this user name, which the next start() reads
     * as the account.
     */
    private static void setAccount(String userName) {
        LinphoneManager.createAndStart(RuntimeEnvironment.getApplication());
        LinphoneManager.getLc().setDefaultProxyConfig(new LinphoneProxyConfig(new LinphoneAddress(userName, "sip")));
    }

    /**
     * Each call builds a new AssistantActivity, so it reflects the account set at that moment.
     */
    private static Activity start() {
        return Robolectric.buildActivity(AssistantActivity.class).setup().get();
    }

    private static Fragment fragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Each item view is itself the RadioButton.
     */
    private static RadioButton radio(RecyclerView recycler, int position) {
        return (RadioButton) recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
