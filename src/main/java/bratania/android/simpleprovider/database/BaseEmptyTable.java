package bratania.android.simpleprovider.database;

/**
 * The type that every table of a {@link bratania.android.simpleprovider.SimpleProvider} implements.
 */
public interface BaseEmptyTable {
}
