package bratania.android.simpleprovider.utils;

import bratania.android.underdogs.NonNull;

/**
 * String helpers.
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * Joins the string values of the parts with one space, e.g. {@code join("a", '=', 1)} gives {@code "a = 1"}.
	 */
	@NonNull
	public static String join(@NonNull Object... parts) {
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// A space goes only between parts: no parts give "", and one part gives its value
			// alone.
			if (i > 0)
				result.append(' ');
			result.append(parts[i]);
		}
		return result.toString();
	}
}
