/*
 * Drives purchases against the store's billing service through a bound AIDL connection. startSetup
 * must succeed before the query, purchase and consume calls do any work; until then service is
 * null and those calls report IABHELPER_SETUP_NOT_DONE. queryInventoryAsync and consumeAsync run
 * on their own threads and post results through mainHandler. launchPurchaseFlow stores a listener
 * and request code, which handleActivityResult later matches. A purchase from the store counts as
 * successful only when verifyPurchase confirms its signature against licenseKey, and dispose
 * unbinds and clears the shared state.
 */
package bratania.android.elgoog.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service. Every purchase's signature is checked against the licence key (the
 * app's RSA public key, in base64): a bad key or signature fails. Listeners hear back on the main thread.
 */
public class IabHelper {

    /**
     * Codes from the store; the negative codes below are this class's own, and IabResult treats
     * any value other than 0 as a failure.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001, IABHELPER_BAD_RESPONSE = -1002,
            IABHELPER_VERIFICATION_FAILED = -1003, IABHELPER_SEND_INTENT_FAILED = -1004,
            IABHELPER_USER_CANCELLED = -1005, IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006,
            IABHELPER_MISSING_TOKEN = -1007, IABHELPER_SETUP_NOT_DONE = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp", RESPONSE_CODE = "RESPONSE_CODE",
            INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA", INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    @NonNull
    private final Context context;
    @Nullable
    private final String licenseKey;
    /**
     * Posts results from worker threads to the main looper, whatever thread built the helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    @Nullable
    private ServiceConnection serviceConnection;
    /**
     * volatile because worker threads read it while binder callbacks and dispose write it; each
     * reader copies it to a local once, so a concurrent null can't land between the check and the
     * use.
     */
    @Nullable
    private volatile IInAppBillingService service;
    /**
     * Set only once a buy intent is ready; handleActivityResult accepts an answer only when it has
     * this code and purchaseListener is not null.
     */
    private int purchaseRequestCode;
    @Nullable
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(@NonNull Context context, @Nullable String licenseKey) {
        // The application context outlives activities, so the binding and the package-name lookups
        // don't keep an activity alive.
        this.context = context.getApplicationContext();
        this.licenseKey = licenseKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds to the store's billing service and checks that it supports in-app items.
     */
    public void startSetup(@NonNull final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, which leaves the BILLING_UNAVAILABLE
                // response below.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null)
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only a service that supports in-app items is kept; any other response leaves
                // service null, so later calls report that setup is not done.
                if (response != BILLING_RESPONSE_RESULT_OK)
                    service = null;
                listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // setPackage makes the intent explicit, which bindService requires on newer Android, and
        // limits the binding to the store app.
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // On a false return nothing will call back, so the connection is dropped and the listener
        // hears at once.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /**
     * Queries the owned items in the background; the listener hears back on the main thread.
     */
    public void queryInventoryAsync(@NonNull final QueryInventoryFinishedListener listener) {
        // getPurchases is a blocking IPC, so it runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled in place; if the query fails part-way, the listener still gets it with
                // the purchases added so far.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying inventory");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data while querying inventory");
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, "IabHelper#queryInventoryAsync").start();
    }

    @NonNull
    private IabResult queryPurchases(@NonNull Inventory inventory) throws RemoteException, JSONException {
        // Local copy, so a concurrent onServiceDisconnected or dispose can't null it in the middle
        // of the loop.
        final IInAppBillingService service = this.service;
        if (service == null)
            return new IabResult(IABHELPER_SETUP_NOT_DONE, "In-app billing is not set up");
        String continuationToken = null;
        // The store pages its results: the first call passes a null token, each later call passes
        // the token from the page before, and an empty or missing token ends the loop.
        do {
            final Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP,
                    continuationToken);
            final int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error getting purchases");
            final ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"),
                    signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists pair up by index, each signature belonging to the data at the same
            // position.
            if (data == null || signatures == null || data.size() != signatures.size())
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while getting purchases");
            for (int i = 0; i < data.size(); i++) {
                // One bad signature fails the whole query, but purchases from earlier pages and
                // indices stay in the inventory.
                if (!verifyPurchase(data.get(i), signatures.get(i)))
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed");
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
    }

    /**
     * Starts the store's buy screen for the SKU; {@link #handleActivityResult(int, int, Intent)} reads its answer.
     */
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull String sku, int requestCode,
                                   @NonNull OnIabPurchaseFinishedListener listener, @Nullable String developerPayload) {
        final IInAppBillingService service = this.service;
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SETUP_NOT_DONE, "In-app billing is not set up"),
                    null);
            return;
        }
        try {
            final Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, developerPayload);
            final int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            final PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded only after the store has accepted the request, so a failure above leaves no
            // stale listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The three zeros are flagsMask, flagsValues and extraFlags. The answer arrives in the
            // activity's onActivityResult, which must pass it to handleActivityResult.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener stored above, so a later result can't reach it a second time
            // after this failure is reported.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while buying"),
                    null);
        }
    }

    /**
     * Reads the answer of the store's buy screen.
     *
     * @return {@code false} if the request code is not that of the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Read once and cleared before any callback, so each purchase flow reports at most once,
        // even if an answer with the same code arrives twice.
        final OnIabPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != purchaseRequestCode || listener == null)
            return false;
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in result"), null);
            return true;
        }
        // A missing extras bundle or code counts as OK, which leaves resultCode to decide.
        final int response = getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            final String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA),
                    signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            Purchase purchase = null;
            IabResult result;
            try {
                if (purchaseData == null)
                    throw new JSONException("No purchase data");
                // Parsed before the check, so a listener told of a verification failure still gets
                // the purchase; a null signature goes on to verifyPurchase, which rejects it.
                purchase = new Purchase(purchaseData, signature);
                result = verifyPurchase(purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
            }
            listener.onIabPurchaseFinished(result, purchase);
        } else if (resultCode == Activity.RESULT_OK)
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
        else if (resultCode == Activity.RESULT_CANCELED)
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null);
        else
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response"), null);
        return true;
    }

    /**
     * Consumes the purchase in the background; the listener hears back on the main thread.
     */
    public void consumeAsync(@NonNull final Purchase purchase, @NonNull final OnConsumeFinishedListener listener) {
        // consumePurchase is a blocking IPC, so it runs on its own thread, and the purchase stays
        // captured for the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IInAppBillingService service = IabHelper.this.service;
                IabResult result;
                if (service == null)
                    result = new IabResult(IABHELPER_SETUP_NOT_DONE, "In-app billing is not set up");
                else if (TextUtils.isEmpty(purchase.getToken()))
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token");
                else
                    try {
                        // The store's response code becomes the result as it is: 0 means the
                        // purchase was consumed.
                        result = new IabResult(service.consumePurchase(API_VERSION, context.getPackageName(),
                                purchase.getToken()), "Consuming " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming");
                    }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper#consumeAsync").start();
    }

    /**
     * Unbinds from the store's billing service.
     */
    public void dispose() {
        // Unbinds only after a successful bind; startSetup already cleared the connection when the
        // bind failed.
        if (serviceConnection != null)
            context.unbindService(serviceConnection);
        serviceConnection = null;
        // Later calls then report that setup is not done; async calls already running still post
        // their results.
        service = null;
        purchaseListener = null;
    }

    private static int getResponseCode(@Nullable Bundle bundle) {
        // bundle.get with Number.intValue accepts the code whether it was stored as Integer or
        // Long.
        final Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        // The store leaves the code out when it is OK.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /**
     * Checks the store's signature of the purchase data with the licence key.
     */
    private boolean verifyPurchase(@Nullable String signedData, @Nullable String signature) {
        // Any missing piece fails the check outright rather than skipping it.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(licenseKey) || TextUtils.isEmpty(signature))
            return false;
        try {
            // Builds the key and the verifier on each call; the licence key must decode to an
            // X.509-encoded RSA public key.
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // string must not be reparsed or reformatted before this.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any exception, such as bad base64 or a bad key encoding, counts as a failed check;
            // the cause is logged only when debug logging is on.
            if (debugLogging)
                Log.d(ElgoogIab.TAG, "Purchase signature verification failed: " + e.getMessage(), e);
            return false;
        }
    }
}
