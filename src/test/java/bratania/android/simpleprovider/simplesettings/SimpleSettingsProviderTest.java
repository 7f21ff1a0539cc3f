/*
 * Exercises the SimpleSettings helpers on the application context: plain values written with
 * setValue and read back through typed getters, key deletion, per-key creation and modification
 * times, the stored uid, and the X variants, whose stored text differs from the value given.
 */
package bratania.android.simpleprovider.simplesettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void setGetTypedAndDeleteKeys() {
        // Writing "n" twice checks that the second setValue replaces the first, so 7, not 42,
        // comes back through both the long and the int getter.
        SimpleSettings.setValue(ctx, "n", 42);
        SimpleSettings.setValue(ctx, "n", 7);
        SimpleSettings.setValue(ctx, "d", 1.5);
        SimpleSettings.setValue(ctx, "b", true);
        assertEquals(7L, SimpleSettings.getLong(ctx, "n", -1));
        assertEquals(7, SimpleSettings.getInt(ctx, "n", -1));
        assertEquals(1.5, SimpleSettings.getDouble(ctx, "d", 0), 0);
        assertEquals(1.5f, SimpleSettings.getFloat(ctx, "d", 0), 0);
        assertTrue(SimpleSettings.getBoolean(ctx, "b", false));
        // A key holding an apostrophe must be stored and found like any other key.
        SimpleSettings.setValue(ctx, "it's", "q");
        assertEquals("q", SimpleSettings.getValue(ctx, "it's", null));

        // deleteKey returns the number of removed keys, 1 here; after that each typed getter
        // returns its own default (-1, -2, true), not a stored zero or false.
        assertEquals(1, SimpleSettings.deleteKey(ctx, "n"));
        assertEquals(-1L, SimpleSettings.getLong(ctx, "n", -1));
        assertEquals(-2, SimpleSettings.getInt(ctx, "n", -2));
        assertTrue(SimpleSettings.getBoolean(ctx, "n", true));
        // The double written earlier comes back from the untyped getValue as the text "1.5".
        assertEquals("1.5", SimpleSettings.getValue(ctx, "d"));
    }

    @Test
    public void datesOfAKey() throws Exception {
        // A key never written has a creation time of -1.
        assertEquals(-1L, SimpleSettings.getDateCreated(ctx, "k"));
        SimpleSettings.setValue(ctx, "k", "a");
        final long created = SimpleSettings.getDateCreated(ctx, "k");
        // The 5 ms pause keeps the second write's time from equalling the first, so the strict
        // comparison below cannot tie.
        Thread.sleep(5);
        SimpleSettings.setValue(ctx, "k", "b");
        assertEquals(created, SimpleSettings.getDateCreated(ctx, "k"));
        assertTrue(SimpleSettings.getDateModified(ctx, "k") > created);
    }

    @Test
    public void uidIsMadeWithTheDatabaseAndStaysTheSame() {
        final byte[] uid = SimpleSettings.getUid(ctx);
        assertTrue(uid.length > 0);
        SimpleSettings.setValue(ctx, "k", "a");
        assertArrayEquals(uid, SimpleSettings.getUid(ctx));
        // The uid is kept under KEY_UID, so it has a creation time like any written key.
        assertTrue(SimpleSettings.getDateCreated(ctx, SimpleSettings.KEY_UID) > 0);
    }

    @Test
    public void encryptedValuesRoundTripAndAreNotStoredPlain() {
        // Gives the package one fixed signature before any X value is written or read.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        SimpleSettings.setXValue(ctx, "pin", "secret 1234");
        SimpleSettings.setXValue(ctx, "count", 77);
        assertEquals("secret 1234", SimpleSettings.getXValue(ctx, "pin"));
        assertEquals(77, SimpleSettings.getXInt(ctx, "count", 0));
        // Read back with plain getValue, neither value appears as it was written.
        assertFalse(SimpleSettings.getValue(ctx, "pin").contains("secret"));
        assertFalse(SimpleSettings.getValue(ctx, "count").equals("77"));
        // A missing key gives null from getXValue and the given default, 5, from getXLong.
        assertNull(SimpleSettings.getXValue(ctx, "missing"));
        assertEquals(5L, SimpleSettings.getXLong(ctx, "missing", 5));
    }
}
