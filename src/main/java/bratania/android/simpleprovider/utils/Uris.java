/*
 * Reads a named query parameter from a Uri and parses it as int, long, float or double. When the
 * parameter is absent or empty, the given default is returned. The two-argument overloads use zero
 * as that default.
 */
package bratania.android.simpleprovider.utils;

import android.net.Uri;
import android.text.TextUtils;

import bratania.android.underdogs.NonNull;

public final class Uris {

	private Uris() {
	}

	public static int getIntQueryParameter(@NonNull Uri uri, @NonNull String key, int defaultValue) {
		String result = uri.getQueryParameter(key);
		// TextUtils.isEmpty treats a missing key (null) and an empty value such as "?n=" alike, so
		// both return defaultValue. A value like "abc" or " 5" reaches parseInt and throws
		// NumberFormatException.
		return !TextUtils.isEmpty(result) ? Integer.parseInt(result) : defaultValue;
	}

	public static int getIntQueryParameter(@NonNull Uri uri, @NonNull String key) {
		return getIntQueryParameter(uri, key, 0);
	}

	public static long getLongQueryParameter(@NonNull Uri uri, @NonNull String key, long defaultValue) {
		String result = uri.getQueryParameter(key);
		return !TextUtils.isEmpty(result) ? Long.parseLong(result) : defaultValue;
	}

	public static long getLongQueryParameter(@NonNull Uri uri, @NonNull String key) {
		return getLongQueryParameter(uri, key, 0l);
	}

	public static float getFloatQueryParameter(@NonNull Uri uri, @NonNull String key, float defaultValue) {
		String result = uri.getQueryParameter(key);
		return !TextUtils.isEmpty(result) ? Float.parseFloat(result) : defaultValue;
	}

	public static float getFloatQueryParameter(@NonNull Uri uri, @NonNull String key) {
		return getFloatQueryParameter(uri, key, 0.0f);
	}

	public static double getDoubleQueryParameter(@NonNull Uri uri, @NonNull String key, double defaultValue) {
		String result = uri.getQueryParameter(key);
		return !TextUtils.isEmpty(result) ? Double.parseDouble(result) : defaultValue;
	}

	public static double getDoubleQueryParameter(@NonNull Uri uri, @NonNull String key) {
		return getDoubleQueryParameter(uri, key, 0.0);
	}

}
