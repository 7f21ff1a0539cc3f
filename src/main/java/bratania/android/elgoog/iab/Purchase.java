/*
 * Parses the store's purchase JSON into read-only fields while keeping the raw string and its
 * signature, which the package's Sku writes to a Parcel so that the purchase can be rebuilt.
 */
package bratania.android.elgoog.iab;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the store's purchase data.
 */
public class Purchase {

    @NonNull
    final String originalJson;
    @Nullable
    final String signature;
    /**
     * optString gives an empty string rather than null for a missing key, so these getters never
     * return null.
     */
    private final String orderId, sku, developerPayload, token;
    private final long purchaseTime;

    /**
     * @param jsonPurchaseInfo the store's purchase data.
     * @param signature        the store's signature of that data.
     */
    public Purchase(@NonNull String jsonPurchaseInfo, @Nullable String signature) throws JSONException {
        final JSONObject o = new JSONObject(jsonPurchaseInfo);
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        // optLong gives 0 when the field is missing.
        purchaseTime = o.optLong("purchaseTime");
        developerPayload = o.optString("developerPayload");
        // Reads "token", falls back to "purchaseToken", and then to an empty string.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
