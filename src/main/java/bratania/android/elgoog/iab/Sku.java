/*
 * Holds an item's ID and, once the item is owned, its Purchase. In a Parcel it writes the ID and
 * the purchase's raw JSON and signature, from which the reading side rebuilds the purchase. It
 * also makes and checks developer payloads tied to the ID: generateDeveloperPayload returns
 * nonce:digest, and verifyDeveloperPayload splits a payload and recomputes the digest from its
 * nonce.
 */
package bratania.android.elgoog.iab;

import android.os.Parcel;
import android.os.Parcelable;

import bratania.android.jrae.JrAE;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;

/**
 * An item to sell, with its purchase once the user owns it.
 */
public class Sku implements Parcelable {

    private static final SecureRandom RANDOM = new SecureRandom();

    @NonNull
    public final String id;
    @Nullable
    public Purchase purchase;

    public Sku(@NonNull String id) {
        this.id = id;
    }

    protected Sku(@NonNull Parcel in) {
        id = in.readString();
        final String json = in.readString(), signature = in.readString();
        try {
            // A null JSON string means no purchase was written; bad JSON becomes an unchecked
            // exception, because createFromParcel can't throw JSONException.
            purchase = json == null ? null : new Purchase(json, signature);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Makes a developer payload for this SKU: a random nonce and a digest of the SKU's ID with that nonce.
     */
    @NonNull
    public String generateDeveloperPayload() {
        // Masking the sign bit keeps the nonce non-negative, so it never starts with a minus sign.
        final String nonce = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, JrAE.BASE36);
        return nonce + ':' + digest(nonce);
    }

    /**
     * @return {@code true} only for a payload that {@link #generateDeveloperPayload()} made for this SKU.
     */
    public boolean verifyDeveloperPayload(@Nullable String payload) {
        final int separator = payload == null ? -1 : payload.indexOf(':');
        // Splits at the first colon, since the nonce contains none: "n:d" gives nonce "n" and
        // digest "d". A payload with no colon, or with one at index 0, fails.
        return separator > 0 && payload.substring(separator + 1).equals(digest(payload.substring(0, separator)));
    }

    @NonNull
    private String digest(@NonNull String nonce) {
        try {
            // The digest covers both the ID and the nonce, so a payload made for one SKU fails the
            // check for another.
            return JrAE.hexDigest(JrAE.SHA256, (id + ':' + nonce).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // An unowned SKU writes null strings, which the Parcel constructor reads back as no
        // purchase.
        dest.writeString(purchase == null ? null : purchase.originalJson);
        dest.writeString(purchase == null ? null : purchase.signature);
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
