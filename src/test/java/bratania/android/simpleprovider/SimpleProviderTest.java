/*
 * Robolectric tests for SimpleProvider as reached through the ContentResolver, using the orders
 * and country calling code contracts plus a read-only provider defined here. URIs come from
 * SimpleContract, and query parameters such as limit, group by, having, replace, on conflict and
 * raw SQL are appended with the with helper. The tests expect an empty database at the start, so
 * the first inserted row gets id 1, which several assertions rely on.
 */
package bratania.android.simpleprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.providers.CountryCallingCodesProvider;
import app.providers.CountryCallingCodesProvider.CountryCallingCodes;
import app.providers.OrdersProvider;
import app.providers.OrdersProvider.Orders;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleProviderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();
    private final Uri orders = SimpleContract.getContentUri(ctx, OrdersProvider.class, Orders.class);

    /**
     * Minimal provider that registers one read-only contract under the authority test.ro, stored
     * in its own database file.
     */
    public static class RoProvider extends SimpleProvider {
        @Override
        public boolean onCreate() {
            registerContract("test.ro", Ro.class);
            return true;
        }

        @Override
        protected String getDatabaseFileName() {
            return "ro.sqlite";
        }

        /**
         * readOnly marks the table as refusing writes; it carries the timing columns of
         * BaseTimingTable plus one text column.
         */
        @Table(value = "ro", readOnly = true)
        public interface Ro extends BaseTimingTable {
            @Column(type = Column.Type.TEXT)
            String NAME = "name";
        }
    }

    /**
     * Fills every column that the version-1 schema below declares NOT NULL without a default,
     * apart from the two timing columns.
     */
    private static ContentValues order(String id) {
        final ContentValues v = new ContentValues();
        v.put(Orders.COLUMN_ORDER_ID, id);
        v.put(Orders.COLUMN_SKU_ID, "sku");
        v.put(Orders.COLUMN_CREATE_TIME, 5);
        v.put(Orders.COLUMN_PHONE_NUMBER, "555");
        v.put(Orders.COLUMN_EMAIL, "a@b.c");
        return v;
    }

    private static ContentValues code(String code, String country) {
        final ContentValues v = new ContentValues();
        v.put(CountryCallingCodes.COLUMN_CODE, code);
        v.put(CountryCallingCodes.COLUMN_COUNTRY, country);
        return v;
    }

    /**
     * Returns the first row's value of the one column as a string, or null when the cursor is
     * empty.
     */
    private String one(Uri uri, String column) {
        try (Cursor c = cr.query(uri, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(Uri uri) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private Uri item(long id) {
        return SimpleContract.getContentItemUri(ctx, OrdersProvider.class, Orders.class, id);
    }

    /**
     * String.valueOf lets the booleans and ints passed in become parameter text such as "true" or
     * "2".
     */
    private static Uri with(Uri uri, String key, Object value) {
        return uri.buildUpon().appendQueryParameter(key, String.valueOf(value)).build();
    }

    @Test
    public void insertQueryUpdateDeleteOnTableAndItemUris() {
        final Uri item = cr.insert(orders, order("o1"));
        assertEquals(item(1), item);
        // Inserting on an item URI is refused with null.
        assertNull(cr.insert(item, order("o2")));
        final String created = one(item, Orders._DATE_CREATED);
        assertTrue(Long.parseLong(created) > 0);
        // On insert the provider fills both timing columns with the same positive time, and
        // notified_server defaults to 0.
        assertEquals(created, one(item, Orders._DATE_MODIFIED));
        assertEquals("0", one(item, Orders.COLUMN_NOTIFIED_SERVER));

        final ContentValues dated = order("o2");
        // Timing values given on insert are kept as they are.
        dated.put(Orders._DATE_CREATED, 1L);
        dated.put(Orders._DATE_MODIFIED, 1L);
        final Uri item2 = cr.insert(orders, dated);
        final ContentValues notified = new ContentValues();
        notified.put(Orders.COLUMN_NOTIFIED_SERVER, 1);
        assertEquals(1, cr.update(item2, notified, null, null));
        assertEquals("1", one(item2, Orders._DATE_CREATED));
        // An update keeps the creation time of 1 but refreshes the modification time.
        assertTrue(Long.parseLong(one(item2, Orders._DATE_MODIFIED)) > 1);
        assertEquals("0", one(item, Orders.COLUMN_NOTIFIED_SERVER));
        // An update on the table URI touches both rows.
        assertEquals(2, cr.update(orders, notified, null, null));
        final String other = Orders.COLUMN_ORDER_ID + "='x' OR " + Orders.COLUMN_ORDER_ID + "='o2'";
        // The selection holds an OR that matches o2, yet item 1 sees no change, so the OR does not
        // escape the item's id restriction; the delete below behaves the same.
        assertEquals(0, cr.update(item, notified, other, null));
        assertEquals(0, cr.delete(item, other, null));

        assertEquals("vnd.android.cursor.dir/vnd.org.linphone.orders", cr.getType(orders));
        assertEquals("vnd.android.cursor.item/vnd.org.linphone.orders", cr.getType(item));

        assertEquals(1, cr.delete(item, null, null));
        assertEquals(1, count(orders));
        assertEquals(1, cr.delete(orders, null, null));
        assertEquals(0, count(orders));
    }

    @Test
    public void bulkInsertWithLimitGroupByAndHaving() {
        final Uri codes = SimpleContract.getContentUri(ctx, CountryCallingCodesProvider.class,
                CountryCallingCodes.class);
        assertEquals(3, cr.bulkInsert(codes, new ContentValues[] {code("33", "FR"), code("1", "US"),
                code("1", "CA")}));
        // The limit parameter caps the cursor at 2 of the 3 rows.
        assertEquals(2, count(with(codes, SimpleProvider.PARAM_LIMIT, 2)));
        // Grouping by code gives groups 33 (one row) and 1 (US and CA); having count(*) > 1 keeps
        // only code 1.
        final Uri grouped = with(with(codes, SimpleProvider.PARAM_GROUP_BY, CountryCallingCodes.COLUMN_CODE),
                SimpleProvider.PARAM_HAVING, "count(*) > 1");
        assertEquals(1, count(grouped));
        assertEquals("1", one(grouped, CountryCallingCodes.COLUMN_CODE));
    }

    @Test
    public void replaceAndOnConflictOnAnExistingId() {
        cr.insert(orders, order("o1"));
        final ContentValues again = order("o2");
        again.put(Orders._ID, 1);
        // Inserting an existing _id without replace returns null instead of throwing.
        assertNull(cr.insert(orders, again));
        // With replace, row 1 is overwritten with the o2 values and keeps its item URI.
        final Uri replaced = cr.insert(with(orders, SimpleProvider.PARAM_REPLACE, true), again);
        assertEquals(item(1), replaced);
        assertEquals("o2", one(replaced, Orders.COLUMN_ORDER_ID));
        // An explicit CONFLICT_ABORT overrides replace, so the constraint error reaches the
        // caller.
        assertThrows(SQLiteConstraintException.class, () -> cr.insert(with(with(orders,
                SimpleProvider.PARAM_REPLACE, true), SimpleProvider.PARAM_ON_CONFLICT,
                SQLiteDatabase.CONFLICT_ABORT), again));
    }

    @Test
    public void rawSqlOnlyInANotExportedProvider() {
        cr.insert(orders, order("o1"));
        // With the raw SQL flag, the selection string runs as a whole SQL statement.
        final Uri raw = with(orders, SimpleProvider.PARAM_USE_RAW_SQL, true);
        try (Cursor c = cr.query(raw, null, "SELECT count(*) FROM orders", null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        final ProviderInfo info = new ProviderInfo();
        info.authority = "test.orders";
        info.exported = true;
        // An exported instance, created directly and queried on the object rather than through the
        // resolver.
        final OrdersProvider exported = Robolectric.buildContentProvider(OrdersProvider.class).create(info).get();
        // The same raw SQL query must fail with SecurityException once the provider is exported.
        assertThrows(SecurityException.class, () -> exported.query(raw, null, "SELECT 1", null, null));
    }

    @Test
    public void batchRollsBackUnlessFailuresAreAllowed() throws Exception {
        final ContentProviderOperation insert = ContentProviderOperation.newInsert(orders).withValues(order("o1"))
                .build();
        // Expects 5 rows where at most one can exist, so this assertion always fails.
        final ContentProviderOperation check = ContentProviderOperation.newAssertQuery(orders)
                .withExpectedCount(5).build();
        assertThrows(OperationApplicationException.class,
                () -> cr.applyBatch("org.linphone.orders", new ArrayList<>(Arrays.asList(insert, check))));
        // The failed assertion rolls back the insert that ran before it in the same batch.
        assertEquals(0, count(orders));

        // The allow flag on the assert's URI lets the batch survive the failure: the insert is
        // kept and the failed step's result is null.
        final ContentProviderOperation allowed = ContentProviderOperation.newAssertQuery(with(orders,
                SimpleProvider.PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION, true)).withExpectedCount(5).build();
        final ContentProviderResult[] results = cr.applyBatch("org.linphone.orders",
                new ArrayList<>(Arrays.asList(insert, allowed)));
        assertEquals(item(1), results[0].uri);
        assertNull(results[1]);
        assertEquals(1, count(orders));
    }

    @Test
    public void readOnlyTableRefusesWrites() {
        final ProviderInfo info = new ProviderInfo();
        info.authority = "test.ro";
        Robolectric.buildContentProvider(RoProvider.class).create(info);
        final Uri ro = SimpleContract.getContentUri("test.ro", RoProvider.Ro.class);
        final ContentValues v = new ContentValues();
        v.put(RoProvider.Ro.NAME, "n");
        // Every write to the read-only table is refused: null from insert, 0 from the rest, and
        // nothing is stored.
        assertNull(cr.insert(ro, v));
        assertEquals(0, cr.bulkInsert(ro, new ContentValues[] {v}));
        assertEquals(0, cr.update(ro, v, null, null));
        assertEquals(0, cr.delete(ro, null, null));
        assertEquals(0, count(ro));
    }

    @Test
    public void upgradeFromVersion1AddsUserAccountIdAndKeepsRows() {
        // Builds by hand a version-1 orders database with one row and no user account column.
        final SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("orders.sqlite"), null);
        v1.execSQL("CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, _date_created INTEGER NOT NULL,"
                + " _date_modified INTEGER NOT NULL, order_id TEXT NOT NULL, sku_id TEXT NOT NULL, create_time"
                + " INTEGER NOT NULL, first_name TEXT, last_name TEXT, phone_number TEXT NOT NULL, email TEXT NOT"
                + " NULL, notified_server INTEGER NOT NULL DEFAULT 0)");
        final ContentValues row = order("old");
        row.put(Orders._DATE_CREATED, 1L);
        row.put(Orders._DATE_MODIFIED, 1L);
        v1.insert("orders", null, row);
        // The update below only works if the provider, on opening this version-1 file, added the
        // user account column while keeping the old row.
        v1.setVersion(1);
        // Closed so the provider can open the file itself.
        v1.close();

        final ContentValues account = new ContentValues();
        account.put(Orders.COLUMN_USER_ACCOUNT_ID, "ann");
        assertEquals(1, cr.update(orders, account, Orders.COLUMN_ORDER_ID + "='old'", null));
        assertEquals("ann", one(item(1), Orders.COLUMN_USER_ACCOUNT_ID));
    }
}
