/*
 * Tests IabActivity's purchase, consume and verify flows under Robolectric against Host's store,
 * which setUp starts and tearDown stops. Most tests build an intent with IntentBuilder, run it
 * through Host.runIab and check the result code and the EXTRA_SKU extra. Tests of other steps set
 * setDontVerifyServerTime(true), while the time tests point the check at a one-shot local HTTP
 * server from timeServer. startBuying runs the activity until it has sent a purchase request, so a
 * test can call onIabPurchaseFinished or onQueryInventoryFinished itself.
 */
package bratania.android.elgoog.iab;

import static bratania.android.elgoog.iab.IabActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Parcel;

import host.Host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IabActivityTest {

    private static final String KEY = "placeholder-licence-key";
    private static final IabResult OK = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "ok");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void purchaseEndsInErrorWhenUnpaid() throws Exception {
        final ShadowActivity iab = Host.runIab(purchase().setDontVerifyServerTime(true).build());
        // An unpaid purchase ends in RESULT_ERROR, yet the result still names sku "x".
        assertEquals(RESULT_ERROR, iab.getResultCode());
        assertEquals("x", iab.getResultIntent().<Sku>getParcelableExtra(EXTRA_SKU).id);
    }

    @Test
    public void consumeOfAnItemNotOwnedEndsNotFound() throws Exception {
        final ShadowActivity iab = Host.runIab(IntentBuilder.newPurchaseConsumer(app, KEY, new Sku("x"))
                .setDontVerifyServerTime(true).build());
        assertEquals(RESULT_NOT_FOUND, iab.getResultCode());
        assertEquals("x", iab.getResultIntent().<Sku>getParcelableExtra(EXTRA_SKU).id);
    }

    @Test
    public void verifyOfItemsNotOwnedEndsNotFound() throws Exception {
        final ArrayList<Sku> skus = new ArrayList<>(List.of(new Sku("x")));
        assertEquals(RESULT_NOT_FOUND, Host.runIab(IntentBuilder.newPurchasesVerifier(app, KEY, skus)
                .setDontVerifyServerTime(true).build()).getResultCode());
    }

    @Test
    public void malformedIntentsAreRefused() {
        // Wrong action, a purchase and a consume without extras, and a verify with an empty sku
        // list: each must make create() throw IllegalArgumentException.
        final List<Intent> intents = List.of(purchase().build().setAction("other"),
                purchase().build().replaceExtras((Bundle) null),
                IntentBuilder.newPurchaseConsumer(app, KEY, new Sku("x")).build().replaceExtras((Bundle) null),
                IntentBuilder.newPurchasesVerifier(app, KEY, new ArrayList<>()).build());
        for (Intent intent : intents)
            assertThrows(IllegalArgumentException.class,
                    () -> Robolectric.buildActivity(IabActivity.class, intent).create());
    }

    @Test
    public void paidAnswerFailsTheSignatureCheckOfThePlaceholderKey() throws Exception {
        // The store now answers paid, but the answer does not pass the signature check with KEY,
        // so the result is still RESULT_ERROR.
        Host.store.setPaid(true);
        assertEquals(RESULT_ERROR, Host.runIab(purchase().setDontVerifyServerTime(true).build()).getResultCode());
    }

    @Test
    public void timeCheckPassesOnlyWithinADayOfTheServersDate() throws Exception {
        final long now = System.currentTimeMillis();
        // A server date equal to now passes the time check, so the flow goes on and ends in
        // RESULT_ERROR like any unpaid purchase.
        assertEquals(RESULT_ERROR, run(purchase().setTimeVerificationServer(timeServer(now))));
        // Two days away in either direction, 172,800,000 ms, is outside the one-day window.
        for (long date : new long[]{now - 2 * AlarmManager.INTERVAL_DAY, now + 2 * AlarmManager.INTERVAL_DAY})
            assertEquals(RESULT_TIME_VERIFICATION_FAILED, run(purchase().setTimeVerificationServer(timeServer(date))));
    }

    @Test
    public void timeCheckFailsWithoutAServerToAsk() throws Exception {
        // An empty server address leaves nothing to ask, so the time check fails.
        assertEquals(RESULT_TIME_VERIFICATION_FAILED, run(purchase().setTimeVerificationServer("")));
        // After the package's signatures are replaced, a purchase with no server set also fails
        // the time check.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123")};
        assertEquals(RESULT_TIME_VERIFICATION_FAILED, run(purchase()));
    }

    @Test
    public void paidPurchaseWithAPayloadMadeForAnotherSkuFailsVerification() throws Exception {
        final IabActivity activity = startBuying(purchase());
        // The owned "x" carries a payload generated for sku "y", so the payload check fails.
        activity.onIabPurchaseFinished(OK, new Purchase(Host.store.addOwned("x",
                new Sku("y").generateDeveloperPayload()), ""));
        assertEquals(RESULT_DEV_PAYLOAD_VERIFICATION_FAILED, shadowOf(activity).getResultCode());
    }

    @Test
    public void ownedItemIsConsumedBeforeBuyingAgain() throws Exception {
        final Sku sku = new Sku("x");
        final IabActivity activity = startBuying(purchase().setConsumeExistingPurchase(true));
        final ShadowActivity iab = shadowOf(activity);
        // The last request is kept by identity so the wait below can tell when a new buy request
        // is sent.
        final Object firstBuy = iab.getLastIntentSenderRequest();
        final Purchase owned = new Purchase(Host.store.addOwned(sku.id, sku.generateDeveloperPayload()), "");
        final Inventory inventory = new Inventory();
        inventory.addPurchase(owned);
        // The inventory holds an owned "x" with its own payload, which the activity must consume
        // before buying again.
        activity.onQueryInventoryFinished(OK, inventory);
        Host.waitFor(() -> iab.getLastIntentSenderRequest() != firstBuy);
        // The store no longer owns the token once the new request is out.
        assertFalse(Host.store.owns(owned.getToken()));
    }

    @Test
    public void skuKeepsItsPurchaseThroughAParcel() throws Exception {
        final Sku sku = new Sku("x");
        sku.purchase = new Purchase(Host.store.addOwned("x", "payload"), "signature");
        final Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(List.of(sku, new Sku("y")));
        // Rewinds the parcel so reading starts at the first written item.
        parcel.setDataPosition(0);
        final List<Sku> copies = parcel.createTypedArrayList(Sku.CREATOR);
        assertEquals("x", copies.get(0).id);
        assertEquals(sku.purchase.getToken(), copies.get(0).purchase.getToken());
        assertEquals("signature", copies.get(0).purchase.signature);
        assertEquals("y", copies.get(1).id);
        // The sku written without a purchase comes back with a null purchase.
        assertNull(copies.get(1).purchase);
    }

    private IntentBuilder purchase() {
        return IntentBuilder.newPurchase(app, KEY, new Sku("x"));
    }

    private static int run(IntentBuilder builder) throws Exception {
        return Host.runIab(builder.build()).getResultCode();
    }

    private static IabActivity startBuying(IntentBuilder builder) {
        final IabActivity activity = Robolectric.buildActivity(IabActivity.class,
                builder.setDontVerifyServerTime(true).build()).setup().get();
        Host.waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return activity;
    }

    private static String timeServer(long date) throws Exception {
        // Port 0 takes a free port; the server listens on loopback with a backlog of one, and the
        // 10-second accept timeout ends the thread through an IOException if no client comes.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        new Thread(() -> {
            // Closing both sockets after one answer makes the server one-shot.
            try (ServerSocket s = server; Socket client = s.accept()) {
                final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads the request headers up to the blank line before answering.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                    ;
                // The answer carries only a Date header, written in RFC 1123 form in UTC from the
                // given epoch milliseconds.
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC))
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
            } catch (IOException ignored) {
            }
        }).start();
        // The socket is bound and listening before this returns, so the activity cannot connect
        // too early.
        return "http://127.0.0.1:" + server.getLocalPort();
    }
}
