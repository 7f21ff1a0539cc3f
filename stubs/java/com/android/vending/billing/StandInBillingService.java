/*
 * Stand-in for the store's billing service (a host program, not rebuilt here): an in-memory store that owns no
 * item and answers every buy intent "not paid". Only a test's own call of setPaid(true) makes it answer paid, and
 * then with no signature, since the stand-in holds no key to sign with.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Purchase data of the owned items, by purchase token. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private boolean paid;
    private String buySku, buyPayload;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * Adds an owned item; returns its purchase data.
     */
    public synchronized String addOwned(String sku, String developerPayload) throws JSONException {
        final String token = UUID.randomUUID().toString();
        final String data = new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        owned.put(token, data);
        return data;
    }

    public synchronized boolean owns(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }

    /**
     * The result data that the store's buy screen gives back for the last buy intent.
     */
    public synchronized Intent answerBuy() throws JSONException {
        if (!paid)
            return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", addOwned(buySku, buyPayload)).putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp is supported here; the store also answers OK for subs.
        return "inapp".equals(type) ? RESULT_OK : 3;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        // Type and continuation token are ignored: every owned item comes back in one page, where
        // the store filters by type and may page.
        final ArrayList<String> data = new ArrayList<String>(owned.values()), signatures = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++)
            signatures.add("");
        final Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        buySku = sku;
        buyPayload = developerPayload;
        final Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
