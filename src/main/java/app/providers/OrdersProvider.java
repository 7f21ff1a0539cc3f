/*
 * Declares the provider and table for purchase orders that are waiting to be reported to the
 * server. The schema is at version 2, and the upgrade hook adds the user account column to
 * databases created at version 1. The service's order notifier queries rows whose notified flag is
 * 0 and PUTs each one as JSON. It sets the flag to 1 on a 200 or 201 response. Once every pending
 * row has been accepted, it deletes the flagged rows.
 */
package app.providers;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;

public class OrdersProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        return "orders.sqlite";
    }//getDatabaseFileName()

    private static final String CLASSNAME = OrdersProvider.class.getName();

    @Override
    protected int getDatabaseVersion() {
        // Raising this number makes the upgrade hook run for existing databases, so each new
        // version needs its own case below.
        return 2;
    }//getDatabaseVersion()

    @Override
    protected void onDatabaseUpgrade(@NonNull final SQLiteDatabase db,
                                     final int oldVersion,
                                     final int newVersion) {
        // The base class handles the upgrade first. The column is added only after that.
        super.onDatabaseUpgrade(db, oldVersion, newVersion);
        Log.d("TEL_4B8A5CCB_11", new StringBuilder(CLASSNAME)
                .append("#onDatabaseUpgrade() >> oldVersion=").append(oldVersion)
                .append(" newVersion=").append(newVersion)
                .toString()
        );

        // The nested switch sets the flag only for the exact step from 1 to 2. Any other pair of
        // versions leaves it false, so no SQL runs.
        boolean addColumnUserAccountId = false;
        switch (oldVersion) {
            case 1: {
                switch (newVersion) {
                    case 2: {
                        addColumnUserAccountId = true;
                    }
                }
            }
        }

        if (addColumnUserAccountId) {
            // The column is added as nullable TEXT, so orders created before the upgrade keep a
            // null account id. The notifier sends that null as user_account_id.
            db.execSQL(Strings.join(
                    "ALTER",
                    "TABLE",
                    Orders.TABLE_NAME,
                    "ADD",
                    "COLUMN",
                    Orders.COLUMN_USER_ACCOUNT_ID,
                    "TEXT"));
        }

    }//onDatabaseUpgrade()

    @Table(Orders.TABLE_NAME)
    public interface Orders extends BaseTimingTable {

        String TABLE_NAME = "orders";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_ORDER_ID = "order_id";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_SKU_ID = "sku_id";

        /**
         * This is stored as INTEGER and read back with getLong, so a full millisecond timestamp
         * fits.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_CREATE_TIME = "create_time";

        @Column(type = Column.Type.TEXT)
        String COLUMN_FIRST_NAME = "first_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_LAST_NAME = "last_name";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_PHONE_NUMBER = "phone_number";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_EMAIL = "email";

        /**
         * Tells whether order has been notified the server successfully.
         */
        @Column(type = Column.Type.INTEGER, notNull = true,
                hasDefaultValue = true, defaultValueAsLong = 0)
        String COLUMN_NOTIFIED_SERVER = "notified_server";

        /**
         * This column is not in version-1 databases until the upgrade adds it. It is nullable for
         * that reason.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_USER_ACCOUNT_ID = "user_account_id";

    }//Orders
}//OrdersProvider
