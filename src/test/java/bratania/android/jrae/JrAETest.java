/*
 * Robolectric tests for the JrAE crypto helpers and for the Base36 and KeyStores utilities. Each
 * test calls the static helpers directly and checks the results against each other or against a
 * JDK MessageDigest. Encryption is checked by round trips through decrypt, which returns null
 * rather than throwing when the key, the expected SHA-1 or the ciphertext does not fit. The
 * context-based variants read the app signature, so the test that uses them first plants a known
 * signature in the shadow package manager.
 */
package bratania.android.jrae;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JrAETest {

    private static final byte[] DATA = "call 0123456789 now".getBytes(StandardCharsets.UTF_8);
    /**
     * Same hex as the MD5 of "a" checked in the digest test, split into colon-separated byte
     * pairs.
     */
    private static final String FINGERPRINT = "0c:c1:75:b9:c0:f1:b6:a8:31:c3:99:e2:69:77:26:61";
    /**
     * A 3-byte key and a 2-byte IV; the second test shows encrypt digests such lengths into a
     * SHA-256 key and an MD5 IV.
     */
    private static final byte[] KEY = "key".getBytes(), IV = "iv".getBytes();

    @Test
    public void decryptGivesBackTheDataOnlyWhenItsSha1Matches() throws Exception {
        final byte[] enc = JrAE.encrypt(KEY, IV, DATA);
        final byte[] sha1 = JrAE.digest(JrAE.SHA1, DATA);
        assertFalse(Arrays.equals(DATA, enc));
        // A matching SHA-1 of the plaintext lets decrypt hand it back, and a null expected digest
        // skips the check entirely.
        assertArrayEquals(DATA, JrAE.decrypt(KEY, IV, enc, sha1));
        assertArrayEquals(DATA, JrAE.decrypt(KEY, IV, enc, null));
        // The digest of other data makes decrypt return null instead of throwing.
        assertNull(JrAE.decrypt(KEY, IV, enc, JrAE.digest(JrAE.SHA1, "call".getBytes())));
        assertNull(JrAE.decrypt("kez".getBytes(), IV, enc, sha1));
        // Flipping the low bit of byte 3 corrupts the ciphertext, so the same key and digest must
        // now give null.
        enc[3] ^= 1;
        assertNull(JrAE.decrypt(KEY, IV, enc, sha1));
    }

    @Test
    public void onlyKeysAndIvsOfOtherLengthsAreDigested() throws Exception {
        final byte[] key = JrAE.digest(JrAE.SHA256, KEY), iv = JrAE.digest(JrAE.MD5, IV);
        // Hashing by hand gives a 32-byte key and a 16-byte IV, which encrypt uses as they are;
        // the raw short values reach the same ciphertext because encrypt hashes them the same way.
        assertArrayEquals(JrAE.encrypt(key, iv, DATA), JrAE.encrypt(KEY, IV, DATA));
        // Hashing the right-sized key and IV once more changes the ciphertext, so right-sized
        // inputs are not digested again.
        assertFalse(Arrays.equals(JrAE.encrypt(JrAE.digest(JrAE.SHA256, key), JrAE.digest(JrAE.MD5, iv), DATA),
                JrAE.encrypt(key, iv, DATA)));
    }

    @Test
    public void contextVariantsUseTheAppSignature() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final byte[] sig = {1, 2, 3, 4};
        // One signature of four known bytes for the app package, so the context variants derive
        // their key from these bytes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(sig)};
        final byte[] enc = JrAE.encrypt(app, 3, IV, DATA);
        // The context variant keys with the signature run three times through SHA-256, the
        // iteration count being the 3 passed in.
        assertArrayEquals(JrAE.encrypt(JrAE.digest(JrAE.SHA256, sig, 3), IV, DATA), enc);
        assertArrayEquals(enc, JrAE.getCipher(app, Cipher.ENCRYPT_MODE, 3, IV).doFinal(DATA));
        assertArrayEquals(DATA, JrAE.decrypt(app, 3, IV, enc, JrAE.digest(JrAE.SHA1, DATA)));
        // Count 2 derives a different key, so the same ciphertext no longer decrypts.
        assertNull(JrAE.decrypt(app, 2, IV, enc, JrAE.digest(JrAE.SHA1, DATA)));
    }

    @Test
    public void digestsIterateAndFormatAsHexAndFingerprint() throws Exception {
        final MessageDigest md = MessageDigest.getInstance(JrAE.SHA256);
        // The count repeats the digest, so 3 means the digest of the digest of the digest of DATA.
        assertArrayEquals(md.digest(md.digest(md.digest(DATA))), JrAE.digest(JrAE.SHA256, DATA, 3));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", JrAE.hexDigest(JrAE.MD5, "a".getBytes()));
        assertEquals(FINGERPRINT, JrAE.hexDigestAsFingerprint(JrAE.MD5, "a".getBytes()));
        final MessageDigest md5 = MessageDigest.getInstance(JrAE.MD5);
        md5.update("a".getBytes());
        // The overload that takes a MessageDigest already fed with "a" finishes it and formats the
        // result the same way.
        assertEquals(FINGERPRINT, JrAE.hexDigestAsFingerprint(md5));
    }

    @Test
    public void crc32MatchesTheKnownValue() {
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII digits 1 to 9; the hex form
        // is lowercase.
        assertEquals(0xCBF43926L, JrAE.crc32("123456789".getBytes()));
        assertEquals("cbf43926", JrAE.hexCrc32("123456789".getBytes()));
        // Empty input gives a CRC of zero, still padded to eight hex digits.
        assertEquals("00000000", JrAE.hexCrc32(new byte[0]));
    }

    @Test
    public void base36GoesBothWays() {
        // "1erk" is 1*36^3 + 14*36^2 + 27*36 + 20 = 65792 = 0x010100, which is the input bytes 01
        // 00 behind one extra leading 01 byte.
        assertEquals("1erk", Base36.toBase36(new byte[] {1, 0}));
        assertArrayEquals(new byte[] {1, 0}, Base36.toBytes("1erk"));
        // The leading zero byte survives the round trip, and negative bytes on the next line come
        // back unchanged.
        assertArrayEquals(new byte[] {0, 1, 2}, Base36.toBytes(Base36.toBase36(new byte[] {0, 1, 2})));
        assertArrayEquals(new byte[] {-1, -128, 1}, Base36.toBytes(Base36.toBase36(new byte[] {-1, -128, 1})));
        assertArrayEquals(DATA, Base36.toBytes(Base36.toBase36(DATA)));
        assertEquals("", Base36.toBase36(new byte[0]));
        // A string holding only a space decodes to no bytes.
        assertArrayEquals(new byte[0], Base36.toBytes(" "));
    }

    @Test
    public void keyStoreTypesOfSdk35() {
        // The exact set of KeyStore types the test runtime reports; any extra or missing type
        // fails the test.
        assertEquals(new HashSet<>(Arrays.asList("AndroidCAStore", "AndroidKeyStore", "BKS", "BouncyCastle", "PKCS12")),
                KeyStores.getSupportedTypes());
    }
}
