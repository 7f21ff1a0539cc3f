/*
 * Extends the billing library's Sku with a price and a fixed catalogue of three top-ups, at 5, 10
 * and 20. fromId and toArrayList hand out fresh copies, so setting a purchase on a returned Sku
 * never touches the catalogue. In a Parcel, the price travels after the base class's fields.
 */
package app.utils;

import android.os.Parcel;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The top-up amounts on sale, in US dollars.
 */
public class Sku extends bratania.android.elgoog.iab.Sku {

    private static final Sku[] CATALOGUE = {
            new Sku("top_up_5_usd", 5), new Sku("top_up_10_usd", 10), new Sku("top_up_20_usd", 20)};

    public final double price;

    private Sku(@NonNull String id, double price) {
        super(id);
        this.price = price;
    }

    private Sku(@NonNull Parcel in) {
        super(in);
        price = in.readDouble();
    }

    @NonNull
    public String getDisplayPrice() {
        // Locale.US fixes the dot and the comma grouping: 5 gives "$5.00", and 1234.5 would give
        // "$1,234.50".
        return String.format(Locale.US, "$%,.2f", price);
    }

    /**
     * @return the SKU with that ID, or {@code null} if none is on sale.
     */
    @Nullable
    public static Sku fromId(@Nullable String id) {
        // A catalogue ID is never null, so a null id matches nothing and the method returns null.
        for (Sku sku : CATALOGUE)
            if (sku.id.equals(id))
                return new Sku(sku.id, sku.price);
        return null;
    }

    /**
     * @return a new list of the SKUs on sale, cheapest first.
     */
    @NonNull
    public static ArrayList<Sku> toArrayList() {
        final ArrayList<Sku> result = new ArrayList<Sku>();
        for (Sku sku : CATALOGUE)
            result.add(new Sku(sku.id, sku.price));
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, so the Parcel constructor's readDouble after super(in)
        // reads the fields in the same order.
        dest.writeDouble(price);
    }

    public static final Creator<Sku> CREATOR = new Creator<Sku>() {
        @Override
        public Sku createFromParcel(Parcel in) {
            return new Sku(in);
        }

        @Override
        public Sku[] newArray(int size) {
            return new Sku[size];
        }
    };
}
