package bratania.android.jrae;

import bratania.android.underdogs.NonNull;

import java.math.BigInteger;
import java.util.Arrays;

public final class Base36 {

	private Base36() {
	}

	/**
	 * Converts from binary bytes to base 36 string.
	 * 
	 * @param bytes
	 *            any byte array, empty array is acceptable.
	 * @return encoded string of the bytes behind one leading marker byte.
	 */
	public static @NonNull
	String toBase36(@NonNull byte[] bytes) {
		if (bytes.length == 0)
			return new String();
			
		final byte[] marked = new byte[bytes.length + 1];
		// The leading 1 keeps leading zero bytes and a positive sign through BigInteger: {0x00,
		// 0xFF} becomes 65791, encoded "1erj".
		marked[0] = 1;
		System.arraycopy(bytes, 0, marked, 1, bytes.length);
		return new BigInteger(marked).toString(JrAE.BASE36);
	}

	/**
	 * Converts from base 36 string to bytes.
	 * 
	 * @param base36
	 *            this is the text created by {@link #toBase36(byte[])}.
	 * @return bytes of the binary data that has been encoded.
	 */
	public static @NonNull
	byte[] toBytes(@NonNull String base36) {
		// Blank text mirrors the empty-array case.
		if (base36.trim().length() == 0) {
			return new byte[0];
		}
		final byte[] marked = new BigInteger(base36, JrAE.BASE36).toByteArray();
		// Drops the marker byte that toBase36 added.
		return Arrays.copyOfRange(marked, 1, marked.length);
	}

}
