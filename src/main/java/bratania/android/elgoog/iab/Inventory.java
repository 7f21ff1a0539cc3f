package bratania.android.elgoog.iab;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The items that the user owns, by SKU.
 */
public class Inventory {

    /**
     * Keyed by SKU, so a later purchase of the same SKU replaces the earlier one. Data without a
     * productId is keyed by "".
     */
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Package-private, so only IabHelper creates and fills an inventory.
     */
    Inventory() {
    }

    void addPurchase(@NonNull Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * @return the purchase of the SKU, or {@code null} if the user does not own it.
     */
    @Nullable
    public Purchase getPurchase(@NonNull String sku) {
        return purchases.get(sku);
    }
}
