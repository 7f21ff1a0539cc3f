/*
 * Declares a content provider stored in its own SQLite file, with one annotated table of country
 * calling codes. Each row holds a code, a country name and an optional per-minute cost, all as
 * text.
 */
package app.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.underdogs.NonNull;

public class CountryCallingCodesProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        return "country_calling_codes.sqlite";
    }//getDatabaseFileName()

    @Table(CountryCallingCodes.TABLE_NAME)
    public interface CountryCallingCodes extends BaseTimingTable {

        @NonNull
        String TABLE_NAME = "country_calling_codes";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_CODE = "code";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_COUNTRY = "country";

        /**
         * This is the only nullable column here. The service's calling-code updater deletes every
         * row and then reinserts each downloaded entry with its trimmed JSON string.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_COST_PER_MINUTE = "cost_per_minute";
    }//CountryCallingCodes
}//CountryCallingCodesProvider
