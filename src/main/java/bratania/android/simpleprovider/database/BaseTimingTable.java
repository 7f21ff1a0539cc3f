package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * A table with an auto-increment ID and the dates, in milliseconds, when each row was created and last modified;
 * {@link bratania.android.simpleprovider.SimpleProvider} fills the dates.
 */
public interface BaseTimingTable extends BaseEmptyTable {

    /**
     * SQLite never reuses AUTOINCREMENT IDs, even after deletes.
     */
    @Column(type = Column.Type.INTEGER, primaryKey = true, autoIncrement = true)
    String _ID = "_id";

    /**
     * Not null with no default value, so an insert without it fails unless the provider fills it.
     */
    @Column(type = Column.Type.INTEGER, notNull = true)
    String _DATE_CREATED = "_date_created";

    @Column(type = Column.Type.INTEGER, notNull = true)
    String _DATE_MODIFIED = "_date_modified";
}
