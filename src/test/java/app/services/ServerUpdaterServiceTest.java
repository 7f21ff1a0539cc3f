/*
 * Tests ServerUpdaterService's three commands under Robolectric against Host, which setUp starts
 * and tearDown stops: the orders notifier, the country-calling-codes updater and the updater of
 * the SIP IP and account balance. setUp resolves the orders and codes content URIs and leaves the
 * SIP core with no default account. The helpers seed orders, set an account, age the settings and
 * read tables back as strings, so each test runs a command and then compares provider rows,
 * AppSettings values and what Host.backend received.
 */
package app.services;

import static app.services.ServerUpdaterService.IntentBuilder.newCountryCallingCodesUpdater;
import static app.services.ServerUpdaterService.IntentBuilder.newOrdersNotifier;
import static app.services.ServerUpdaterService.IntentBuilder.newUpdater;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Message;

import app.providers.CountryCallingCodesProvider;
import app.providers.OrdersProvider;
import app.utils.AppSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.WakeLockService;

import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerUpdaterServiceTest {

    private Application app;
    private Uri orders;
    private Uri codes;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        orders = SimpleContract.getContentUri(app, OrdersProvider.class, OrdersProvider.Orders.class);
        codes = SimpleContract.getContentUri(app, CountryCallingCodesProvider.class,
                CountryCallingCodesProvider.CountryCallingCodes.class);
        LinphoneManager.createAndStart(app);
        // createAndStart keeps an existing manager, so this clears any default account an earlier
        // test set through account().
        LinphoneManager.getLc().setDefaultProxyConfig(null);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void notifiedOrdersReachTheBackendAndAreDeleted() {
        order("o1", "top_up_5_usd", "ann@example.com", null);
        order("o2", "top_up_20_usd", "N/A", "ann");
        run(newOrdersNotifier(app).build());
        List<String> sent = new ArrayList<String>();
        for (JSONObject o : Host.backend.getOrders())
            sent.add(fields(o));
        // Each entry is fields() of one sent order: price and currency follow from the sku, e.g.
        // top_up_20_usd gives "20 USD", create_time is the 7 that order() stores, and o1's missing
        // user id prints as null.
        assertEquals(List.of("o1 top_up_5_usd 5 USD 7 Ann Lee 555 ann@example.com null",
                "o2 top_up_20_usd 20 USD 7 Ann Lee 555 N/A ann"), sent);
        // rows gives "" for an empty table, so every sent order was deleted.
        assertEquals("", rows(orders, "order_id"));
    }

    @Test
    public void firstRefusedOrderStopsTheRestAndNothingIsDeleted() {
        order("o1", "top_up_5_usd", "ann@example.com", null);
        // o2 has an empty email and is expected to be refused, so o3 after it is never sent.
        order("o2", "top_up_5_usd", "", null);
        order("o3", "top_up_5_usd", "bob@example.com", null);
        run(newOrdersNotifier(app).build());
        assertEquals(1, Host.backend.getOrders().size());
        // All three rows remain; only o1, the one order that reached the backend, is marked
        // notified_server 1.
        assertEquals("o1 1,o2 0,o3 0", rows(orders, "order_id", "notified_server"));
    }

    @Test
    public void countryCallingCodesReplaceTheTableAtMostEvery12Hours() {
        ContentValues stale = new ContentValues();
        stale.put("code", "+0");
        stale.put("country", "Nowhere");
        app.getContentResolver().insert(codes, stale);
        long before = System.currentTimeMillis();
        run(newCountryCallingCodesUpdater(app).build());
        // The stale "+0" row is gone and the three fetched rows come back in _id order.
        assertEquals("+1 Anguilla 0.016,+44 United Kingdom 0.012,+84 Vietnam 0.045",
                rows(codes, "code", "country", "cost_per_minute"));
        long kept = AppSettings.getAppCountryCallingCodesLastUpdate(app);
        assertTrue(kept >= before && kept <= System.currentTimeMillis());

        // Emptying the table brings no new fetch: a second run within 12 hours of the stored time
        // leaves it empty, so the time, not the rows, decides.
        app.getContentResolver().delete(codes, null, null);
        run(newCountryCallingCodesUpdater(app).build());
        assertEquals("", rows(codes, "code"));
    }

    @Test
    public void updateMovesTheAccountOffTheOldSipIpAndKeepsItsBalance() {
        // A 10 USD order for user "ann" goes out first; the balance check below expects 10 from
        // it.
        order("o1", "top_up_10_usd", "N/A", "ann");
        run(newOrdersNotifier(app).build());
        AppSettings.setAppSipIp(app, "old");
        // Without age the stored SIP IP and balance count as recent and are kept, as
        // recentSipIpAndBalanceAreNotFetchedAgain shows.
        age();
        // The account's domain matches the stored SIP IP "old", so the update is expected to move
        // it to the backend's IP.
        LinphoneAddress address = account("old");
        // The "done" broadcast checked at the end is this post pending intent, which the service
        // sends after updating; FLAG_IMMUTABLE is required for PendingIntents on newer API levels.
        run(newUpdater(app).addPostPendingIntents(
                PendingIntent.getBroadcast(app, 0, new Intent("done"), PendingIntent.FLAG_IMMUTABLE)).build());
        assertEquals(Host.backend.getSipIp(), AppSettings.getAppSipIp(app));
        assertEquals(Host.backend.getSipIp(), address.getDomain());
        // Formatting with the same "%,.2f" pattern keeps the expected 10.00 in step with the
        // default locale's separators.
        assertEquals(String.format("%,.2f", 10f), AppSettings.getUserAccountBalance(app));
        assertEquals("done", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void updateWithoutAccountKeepsTheSipIpAndTellsListeners() {
        AppSettings.setUserAccountBalance(app, "1");
        // A thread-safe list, since onMessage may run on a service thread while the test thread
        // reads it.
        List<Integer> messages = new CopyOnWriteArrayList<Integer>();
        Intent intent = newUpdater(app).build();
        // The service is built by hand instead of through run, so a listener can be registered
        // through onBind before the command starts.
        ServiceController<ServerUpdaterService> service =
                Robolectric.buildService(ServerUpdaterService.class, intent).create();
        ((WakeLockService.EventListenersBinder) service.get().onBind(intent)).registerEventListener(
                new IWakeLockServiceEventListener.Stub() {
                    public void onStateChanged(int state) {
                    }

                    public void onMessage(Message msg) {
                        messages.add(msg.what);
                    }
                });
        service.startCommand(0, 1);
        // WakeLockService stops itself when its last command ends, so this waits for the command
        // to finish.
        Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Host.backend.getSipIp(), AppSettings.getAppSipIp(app));
        // With no default account the preset balance is cleared and exactly one balance message is
        // sent.
        assertNull(AppSettings.getUserAccountBalance(app));
        assertEquals(List.of(ServerUpdaterService.MSG_ACCOUNT_BALANCE_UPDATED), messages);
    }

    @Test
    public void recentSipIpAndBalanceAreNotFetchedAgain() {
        AppSettings.setAppSipIp(app, "old");
        AppSettings.setUserAccountBalance(app, "1");
        LinphoneAddress address = account("old");
        // Neither value was aged, so nothing is fetched and the account keeps its domain.
        run(newUpdater(app).build());
        assertEquals("old", AppSettings.getAppSipIp(app));
        assertEquals("old", address.getDomain());
        assertEquals("1", AppSettings.getUserAccountBalance(app));
    }

    @Test
    public void accountOnAnotherDomainStaysAndHasNoBalance() {
        AppSettings.setAppSipIp(app, "old");
        AppSettings.setUserAccountBalance(app, "1");
        age();
        // The domain differs from the stored SIP IP, so even with aged settings the account stays
        // on "elsewhere", the SIP IP stays "old" and the balance is cleared.
        LinphoneAddress address = account("elsewhere");
        run(newUpdater(app).build());
        assertEquals("old", AppSettings.getAppSipIp(app));
        assertEquals("elsewhere", address.getDomain());
        assertNull(AppSettings.getUserAccountBalance(app));
    }

    @Test
    public void withoutNetworkNothingIsFetched() {
        // No active network: neither command fetches, so the codes table stays empty, the
        // last-update time stays 0 and no SIP IP is stored.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        run(newCountryCallingCodesUpdater(app).build());
        run(newUpdater(app).build());
        assertEquals("", rows(codes, "code"));
        assertEquals(0, AppSettings.getAppCountryCallingCodesLastUpdate(app));
        assertNull(AppSettings.getAppSipIp(app));
    }

    private static void run(Intent intent) {
        Host.runService(ServerUpdaterService.class, intent);
    }

    private static LinphoneAddress account(String domain) {
        LinphoneAddress address = new LinphoneAddress("ann", domain);
        LinphoneManager.getLc().setDefaultProxyConfig(new LinphoneProxyConfig(address));
        return address;
    }

    private void age() {
        ContentValues values = new ContentValues();
        // The null selection updates every settings row, setting each modification time to 0 so
        // every stored value looks old.
        values.put("_date_modified", 0L);
        app.getContentResolver().update(SimpleContract.getContentUri(app, SimpleSettingsProvider.class,
                SimpleSettingsProvider.SimpleSettings.class), values, null, null);
    }

    private void order(String id, String sku, String email, String user) {
        ContentValues values = new ContentValues();
        values.put("order_id", id);
        values.put("sku_id", sku);
        values.put("create_time", 7L);
        values.put("first_name", "Ann");
        values.put("last_name", "Lee");
        values.put("phone_number", "555");
        values.put("email", email);
        values.put("user_account_id", user);
        app.getContentResolver().insert(orders, values);
    }

    /**
     * Joins the values of the listed keys with spaces in a fixed order; substring(1) drops the
     * leading space.
     */
    private static String fields(JSONObject o) {
        StringBuilder result = new StringBuilder();
        for (String key : new String[] {"order_id", "sku_id", "price", "currency", "create_time", "first_name",
                "last_name", "phone_number", "email", "user_account_id"})
            result.append(' ').append(o.opt(key));
        return result.substring(1);
    }

    /**
     * Reads the given columns of every row in _id order, joining columns with spaces and rows with
     * commas, e.g. "o1 1,o2 0"; an empty table gives "".
     */
    private String rows(Uri uri, String... columns) {
        List<String> result = new ArrayList<String>();
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<String>();
                for (int i = 0; i < columns.length; i++)
                    row.add(c.getString(i));
                result.add(String.join(" ", row));
            }
        }
        return String.join(",", result);
    }
}
