package bratania.android.jrae;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for AES encryption, message digests and CRC32.
 */
public final class JrAE {

	public static final int BASE2 = 2;
	public static final int BASE8 = 8;
	public static final int BASE10 = 10;
	public static final int BASE16 = 16;
	public static final int BASE32 = 32;
	public static final int BASE36 = 36;
	public static final int BASE64 = 64;

	public static final int DEFAULT_ITERATION_COUNT = 1;

	/** 1024 * 8. */
	private static final int IO_BUFFER_SIZE = 0x2000;

	/**
	 * One AES block in bytes. An IV of any other length is replaced by its MD5 digest, which is
	 * also 16 bytes.
	 */
	public static final int IV_LEN = 0x10;

	@NonNull
	public static final String LIB_NAME = "JR Android Encrypter";

	@NonNull
	public static final String LIB_VERSION_NAME = "6.0.0";

	@NonNull
	public static final String MD5 = "MD5";

	/**
	 * AES-256 key length in bytes. This equals the SHA-256 output size, so any hashed key fits
	 * exactly.
	 */
	public static final int SECRET_KEY_LEN = 0x20;

	@NonNull
	private static final String SECRET_KEY_SPEC_ALGORITHM = "AES";

	@NonNull
	public static final String SHA1 = "SHA-1";

	@NonNull
	public static final String SHA256 = "SHA-256";

	@NonNull
	public static final String SHA384 = "SHA-384";

	@NonNull
	public static final String SHA512 = "SHA-512";

	@NonNull
	public static final String TAG = "JRAE_B5D107CF_6.0.0";

	/**
	 * AES in CFB8 mode, which needs no padding.
	 */
	@NonNull
	private static final String TRANSFORMATION = "AES/CFB8/NoPadding";

	@NonNull
	public static final String UTF8 = "UTF-8";

	@NonNull
	public static final String UUID = "d9a18c5b-9c3d-4a9a-a985-5233f6186480";

	public static final @NonNull
	Calendar RELEASE_DATE = new GregorianCalendar(2016, Calendar.DECEMBER, 23);

	private JrAE() {
	}

	/**
	 * Gets {@link #getFirstSignature(Context) first signature} of the package,
	 * then call {@link #encrypt(byte[], byte[], byte[])}.
	 * 
	 * @param context
	 *            any context.
	 * @param numberOfIteration
	 *            number of times he key signature will be digested, see
	 *            {@link #digest(String, byte[], int, boolean)}.
	 * @throws RuntimeException
	 *             wrapped {@link NoSuchAlgorithmException} from
	 *             {@link #digest(String, byte[])} when finding the algorithm for
	 *             digesting secret key and IV.
	 */
	public static final @NonNull
	@Deprecated
	byte[] encrypt(@NonNull Context context, int numberOfIteration, @NonNull byte[] iv, @NonNull byte[] data)
			throws RuntimeException {
		try {
			// The SHA-256 result is 32 bytes, so getCipher uses it as-is. With zero iterations the
			// raw signature is passed instead, and getCipher hashes it once unless it happens to
			// be 32 bytes.
			return encrypt(digest(SHA256, getFirstSignature(context), numberOfIteration), iv, data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Encrypts a normal byte array.
	 * 
	 * @param secretKey
	 *            the secret key, it will be {@link #SHA256 digested} before
	 *            encrypting if it's length is not
	 *            {@link #SECRET_KEY_LEN}. The IV will be
	 *            {@link #MD5 digested}, too.
	 * @param data
	 *            the data you want to encrypt.
	 * @return the encrypted data. Empty array is acceptable.
	 * @throws RuntimeException
	 *             in case of errors, for example there is {@link IOException},
	 *             {@link NoSuchAlgorithmException} for digesting secret key and
	 *             IV, or something happens when constructing the cipher,
	 *             {@link Cipher#ENCRYPT_MODE}.
	 */
	public static final @NonNull
	byte[] encrypt(@NonNull byte[] secretKey, @NonNull byte[] iv, @NonNull byte[] data) throws RuntimeException {
		try {
			@NonNull
			final ByteArrayOutputStream output = new ByteArrayOutputStream();

			try {
				@NonNull
				final CipherOutputStream cos = new CipherOutputStream(output,
						getCipher(Cipher.ENCRYPT_MODE, secretKey, iv));

				try {
					cos.write(data);
				} finally {
					cos.close();
				}

				// Read only after close, which writes out the cipher's last bytes. CFB8 without
				// padding keeps the ciphertext the same length as the data, and empty data gives
				// an empty result.
				return output.toByteArray();
			} finally {
				output.close();
			}
		} catch (Throwable t) {
			// Every failure, including errors, surfaces as a RuntimeException. One already thrown
			// by getCipher gets wrapped a second time.
			throw new RuntimeException(t);
		}
	}

	/**
	 * Gets {@link #getFirstSignature(Context) first signature} of the package,
	 * then call {@link #decrypt(byte[], byte[], byte[], byte[])}.
	 * 
	 * @param context
	 *            any context.
	 * @param numberOfIterations
	 *            number of times he key signature will be digested, see
	 *            {@link #digest(String, byte[], int, boolean)}.
	 * @param originalDataSha1
	 *            if this one is given, the method will make a SHA-1 digest on
	 *            the decrypted data, then compare with the given one
	 *            {@link Arrays#equals(byte[], byte[])}, if they are not
	 *            identical, the method will return {@code null}; otherwise it
	 *            will still return the decrypted data.
	 * @throws RuntimeException
	 *             wrapped {@link NoSuchAlgorithmException} from
	 *             {@link #digest(String, byte[])} when finding the algorithm for
	 *             digesting secret key.
	 */
	public static final @NonNull
	@Deprecated
	byte[] decrypt(@NonNull Context context, int numberOfIterations, @NonNull byte[] iv,
			@NonNull byte[] encryptedData, @Nullable byte[] originalDataSha1) throws RuntimeException {
		try {
			// Same key derivation as the Context-based encrypt. Data encrypted there decrypts here
			// only with an equal iteration count and IV.
			return decrypt(digest(SHA256, getFirstSignature(context), numberOfIterations), iv, encryptedData,
					originalDataSha1);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decrypts the encrypted data.
	 * 
	 * @param originalDataSha1
	 *            if this one is given, the method will make a SHA-1 digest on
	 *            the decrypted data, then compare with the given one
	 *            {@link Arrays#equals(byte[], byte[])}, if they are not
	 *            identical, the method will return {@code null}; otherwise it
	 *            will still return the decrypted data.
	 * @return the decrypted data. It can be {@code null} if
	 *         {@code originalDataSha1} mismatches.
	 * @throws RuntimeException
	 *             if there's {@link IOException},
	 *             {@link NoSuchAlgorithmException} when generating cipher, or
	 *             {@link NoSuchAlgorithmException} when
	 *             {@link #digest(String, byte[]) digesting original data SHA-1}.
	 */
	public static final @NonNull
	byte[] decrypt(@NonNull byte[] secretKey, @NonNull byte[] iv, @NonNull byte[] encryptedData,
			@Nullable byte[] originalDataSha1) throws RuntimeException {
		// Built before the try, so key or IV failures from getCipher propagate as thrown and no
		// stream is left to close.
		@NonNull
		final CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(encryptedData),
				getCipher(Cipher.DECRYPT_MODE, secretKey, iv));

		try {
			@NonNull
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				@NonNull
				final MessageDigest md = MessageDigest.getInstance(SHA1);
				@NonNull
				final byte[] buffer = new byte[IO_BUFFER_SIZE];
				int read;
				// Hashing each chunk as it is copied gives the SHA-1 of the whole plaintext
				// without a second pass.
				while ((read = cis.read(buffer)) >= 0) {
					baos.write(buffer, 0, read);
					md.update(buffer, 0, read);
				}

				// The check covers the full 20-byte SHA-1. On a mismatch the result is null, so
				// callers passing a hash must test for null.
				if (originalDataSha1 != null) {
					return Arrays.equals(md.digest(), originalDataSha1) ? baos.toByteArray() : null;
				}

				// Without a hash nothing is verified. A wrong key or IV yields garbage of the same
				// length rather than an exception, since this mode has no padding to check.
				return baos.toByteArray();
			} finally {
				baos.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				// A failing close becomes a RuntimeException thrown from finally, replacing any
				// result or exception from the body.
				cis.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Gets {@code Cipher} instance with {@link #TRANSFORMATION
	 * transformation} and given parameters.
	 * 
	 * @param context
	 *            any context.
	 * @param opmode
	 *            {@code ENCRYPT_MODE} or {@code DECRYPT_MODE}.
	 * @param numberOfIteration
	 *            number of times he key signature will be digested, see
	 *            {@link #digest(String, byte[], int, boolean)}.
	 * @return cipher with given secret key (hashed by first signature from
	 *         {@link #getFirstSignature(Context)} and given IV.
	 * @throws RuntimeException
	 *             wrapped {@link NoSuchAlgorithmException} from
	 *             {@link #digest(String, byte[])} when finding the algorithm for
	 *             digesting secret key and IV, or
	 *             {@link #getCipher(int, byte[], byte[])}.
	 */
	public static final @NonNull
	Cipher getCipher(@NonNull Context context, int opmode, int numberOfIteration, byte[] iv) throws RuntimeException {
		try {
			return getCipher(opmode, digest(SHA256, getFirstSignature(context), numberOfIteration), iv);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets {@code Cipher} instance with {@link #TRANSFORMATION
	 * transformation} and given parameters.
	 * 
	 * @param opmode
	 *            like {@link Cipher#init(int, java.security.Key)}.
	 * @param secretKey
	 *            your secret key, will use {@link #SHA256} to hash if the length
	 *            of the secret key is not {@link #SECRET_KEY_LEN}.
	 * @param iv
	 *            will use {@link #MD5} to hash if its length is not
	 *            {@link #IV_LEN}.
	 * @return cipher with given secret key.
	 * @throws RuntimeException
	 *             wrapped exceptions:
	 *             <ol>
	 *             <li>{@link NoSuchAlgorithmException} or
	 *             {@link NoSuchPaddingException} in case of getting the
	 *             cipher instance.
	 *             <li>{@link NoSuchAlgorithmException} from
	 *             {@link #digest(String, byte[], int, boolean)} if cannot find
	 *             algorithm for digesting secret key or IV.
	 *             <li>{@link InvalidKeyException} or
	 *             {@link InvalidAlgorithmParameterException} in case of
	 *             initializing the cipher.
	 *             </ol>
	 */
	public static final @NonNull
	Cipher getCipher(int opmode, @NonNull byte[] secretKey, @NonNull byte[] iv) throws RuntimeException {
		@NonNull
		final Cipher cipher;

		try {
			// A fresh Cipher on every call, so returned instances are never shared between
			// callers.
			cipher = Cipher.getInstance(TRANSFORMATION);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}

		@NonNull
		final SecretKeySpec secretKeySpec;

		try {
			// Only a key of exactly 32 bytes is used raw. Every other length is turned into a
			// 32-byte SHA-256 digest, including the 16 and 24 bytes AES accepts and an empty key,
			// so the cipher always runs AES-256.
			secretKeySpec = new SecretKeySpec(
					secretKey.length == SECRET_KEY_LEN ? secretKey : digest(SHA256, secretKey),
					SECRET_KEY_SPEC_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		try {
			// An IV of exactly 16 bytes is used raw. Anything else, including an empty array,
			// becomes its 16-byte MD5 digest, so encrypt and decrypt must pass the same IV bytes.
			cipher.init(opmode, secretKeySpec,
					new IvParameterSpec(iv.length == IV_LEN ? iv : digest(MD5, iv)));
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		return cipher;
	}

	/**
	 * Gets the first signature of the package.
	 * 
	 * @param context
	 *            any context.
	 * @return first signature of the package.
	 * @throws RuntimeException
	 *             wrapped {@link PackageManager.NameNotFoundException} in case
	 *             package not found.
	 */
	public static final @NonNull
	byte[] getFirstSignature(@NonNull Context context) throws RuntimeException {
		@NonNull
		final PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}

		// GET_SIGNATURES is needed for signatures to be filled in. Only the first signer is used,
		// so the derived key depends on which certificate comes first.
		return packageInfo.signatures[0].toByteArray();
	}

	/**
	 * Digests the byte array repeatedly, each round digesting the result of the
	 * previous one.
	 * 
	 * @param bytes
	 *            any byte array, can be empty.
	 * @param numberOfIteration
	 *            number of times he key signature will be digested. Assume you
	 *            pass {@code 3}, then the method will do as following:<br>
	 *            <code>
	 *            <pre>
	 *            bytes = digest.digest(bytes);
	 *            bytes = digest.digest(bytes);
	 *            bytes = digest.digest(bytes);
	 *            </pre>
	 *            
	 *            where {@code digest} is instance of {@link MessageDigest}.
	 * @param hexString
	 *            whether create a hexadecimal string as digest or not. If this
	 *            one if {@code true}, the method will create a hexadecimal
	 *            string instead of byte array from the {@code digest} you have
	 *            got.
	 * @return digested value, type is either {@code String} or {@code byte[]},
	 *         depends on {@code hexString}.
	 * @throws NoSuchAlgorithmException
	 *             if cannot find algorithm.
	 */
	public static final @NonNull
	Object digest(@NonNull String algorithm, @NonNull byte[] bytes, int numberOfIteration, boolean hexString)
			throws NoSuchAlgorithmException {
		@NonNull
		byte[] value = bytes;
		@NonNull
		final MessageDigest md = MessageDigest.getInstance(algorithm);
		// digest() resets md, so each round hashes only the previous result. Three SHA-256 rounds
		// give 32 bytes. Zero or negative counts return the input array itself, unhashed.
		for (int i = 0; i < numberOfIteration; i++) {
			md.update(value);
			value = md.digest();
		}

		if (hexString) {
			// Signum 1 keeps a leading byte of 0x80 or higher from reading as negative. The width
			// restores zeros BigInteger drops: SHA-256 always gives 64 hex digits.
			return String.format("%0" + md.getDigestLength() * 2 + "x", new BigInteger(1, value));
		}

		return value;
	}

	/**
	 * Calls {@link #digest(String, byte[], int, boolean)} with
	 * {@code hexString=false} and returns the result.
	 */
	public static final @NonNull
	byte[] digest(@NonNull String algorithm, @NonNull byte[] bytes, int numberOfIteration)
			throws NoSuchAlgorithmException {
		return (byte[]) digest(algorithm, bytes, numberOfIteration, false);
	}

	/**
	 * Calls {@link #digest(String, byte[], int)} with
	 * {@code numberOfIteration=1}.
	 */
	public static final @NonNull
	byte[] digest(@NonNull String algorithm, @NonNull byte[] bytes) throws NoSuchAlgorithmException {
		return digest(algorithm, bytes, 1);
	}

	/**
	 * Calls {@link #digest(String, byte[], int, boolean)} with
	 * {@code hexString=true} and returns the result.
	 */
	public static final @NonNull
	String hexDigest(@NonNull String algorithm, @NonNull byte[] bytes, int numberOfIteration)
			throws NoSuchAlgorithmException {
		return (String) digest(algorithm, bytes, numberOfIteration, true);
	}

	/**
	 * Calls {@link #hexDigest(String, byte[], int)} with
	 * {@code numberOfIteration=1}.
	 */
	public static final @NonNull
	String hexDigest(@NonNull String algorithm, @NonNull byte[] bytes) throws NoSuchAlgorithmException {
		return hexDigest(algorithm, bytes, 1);
	}

	/**
	 * Returns the hexadecimal string from {@code messageDigest.digest()}.
	 * 
	 * @return the hexadecimal string from {@code messageDigest.digest()}.
	 */
	public final @NonNull
	static String hexDigest(@NonNull MessageDigest messageDigest) {
		// digest() resets the given MessageDigest, so its accumulated input is consumed and it can
		// be reused afterwards.
		return String.format("%0" + messageDigest.getDigestLength() * 2 + "x", new BigInteger(1, messageDigest.digest()));
	}

	/**
	 * Formats the hexadecimal digest in form of a fingerprint. Assume the given
	 * text is "00aabbccddeeff", then the result will be
	 * "00:aa:bb:cc:dd:ee:ff".
	 */
	public final @NonNull
	static String formatHexDigestAsFingerprint(@NonNull CharSequence hexDigest) {
		final StringBuilder result = new StringBuilder(hexDigest);
		// Each inserted colon shifts the later text by one, hence i * 3 - 1: "00aabb" gets colons
		// at 2 and 5, giving "00:aa:bb". With odd length the last group keeps the extra digit
		// ("abcde" becomes "ab:cde"). Input of three characters or fewer is returned unchanged.
		for (int i = 1, max = result.length() / 2 - 1; i <= max; i += 1) {
			result.insert(i * 3 - 1, ':');
		}

		return result.toString();
	}

	/**
	 * Calls {@link #hexDigest(String, byte[], int)}, then format its result as
	 * a fingerprint.
	 * 
	 * @see #formatHexDigestAsFingerprint(CharSequence)
	 */
	public final @NonNull
	static String hexDigestAsFingerprint(@NonNull String algorithm, @NonNull byte[] bytes, int numberOfIteration)
			throws NoSuchAlgorithmException {
		return formatHexDigestAsFingerprint(hexDigest(algorithm, bytes, numberOfIteration));
	}

	/**
	 * Calls {@link #hexDigest(String, byte[])}, then format its result as a
	 * fingerprint.
	 * 
	 * @see #formatHexDigestAsFingerprint(CharSequence)
	 */
	public final @NonNull
	static String hexDigestAsFingerprint(@NonNull String algorithm, @NonNull byte[] bytes)
			throws NoSuchAlgorithmException {
		return hexDigestAsFingerprint(algorithm, bytes, 1);
	}

	/**
	 * Calls {@link #hexDigest(MessageDigest)}, then format its result as a
	 * fingerprint.
	 * 
	 * @see #formatHexDigestAsFingerprint(CharSequence)
	 */
	public final @NonNull
	static String hexDigestAsFingerprint(@NonNull MessageDigest messageDigest) {
		return formatHexDigestAsFingerprint(hexDigest(messageDigest));
	}

	/**
	 * Gets the CRC32 from given byte array.
	 * 
	 * @return a 32-bit value.
	 */
	public final static long crc32(@NonNull byte[] bytes) {
		@NonNull
		final CRC32 crc32 = new CRC32();
		crc32.update(bytes);
		// getValue gives the unsigned 32-bit checksum in a long, 0 to 0xFFFFFFFF, so it is never
		// negative.
		return crc32.getValue();
	}

	/**
	 * Gets CRC32 hexadecimal string from the given bytes. This method calls
	 * {@link String#format(String, Object...)} with {@code fomat="%08x"}.
	 * 
	 * @return a 8-hex-digit string.
	 */
	public final static @NonNull
	String hexCrc32(@NonNull byte[] bytes) {
		// Zero-padded to eight digits: the CRC32 of an empty array is 0, giving "00000000".
		return String.format("%08x", crc32(bytes));
	}

}
