package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base contract class to work with {@link SimpleProvider}.
 * <p>
 * To create your table, please extend {@link BaseEmptyTable} and annotate it with {@link Table &#64;Table}s and
 * {@link Column &#64;Column}s, like below codes.
 * 
 * <pre>
 * &#064;Table(&quot;product&quot;)
 * public final class Products extends BaseEmptyTable {
 * 
 *     public Products() {/* Nothing *&#047;
 *     }
 * 
 *     &#064;Column(type = ColumnType.INTEGER, primaryKey = true, autoIncrement = true)
 *     public static final String ID = &quot;id&quot;;
 * 
 *     &#064;Column(type = ColumnType.TEXT, notNull = true, defaultValueAsString = &quot;&apos;n&#047;a&apos;&quot;)
 *     public static final String CODE = &quot;code&quot;;
 * 
 *     &#064;Column(type = ColumnType.TEXT, notNull = true)
 *     public static final String NAME = &quot;name&quot;;
 * }
 * </pre>
 * 
 * @see #buildSqlCreator(Class, boolean[])
 * @see #getTableName(Class)
 */
public final class SimpleContract {
    /** @see #FALSE_AS_INT */
    public static final int TRUE_AS_INT = 1;

    /** @see #TRUE_AS_INT */
    public static final int FALSE_AS_INT = 0;

    /** String value of boolean <code>true</code>. */
    @NonNull
    public static final String TRUE_AS_STRING = Boolean.TRUE.toString();

    /** String value of boolean <code>false</code>. */
    @NonNull
    public static final String FALSE_AS_STRING = Boolean.FALSE.toString();

    /** Invalid ID. */
    public static final long INVALID_ID = -1L;

    /**
     * Get this nasty class private, so nobody can instantiate it.
     */
    private SimpleContract() {
    }

    /**
     * Builds content type string for this <code>authority</code>.
     * 
     * @param authority
     *            authority for which content type to be built.
     * @return the content type.
     */
    @NonNull
    public static String getContentType(@NonNull String authority) {
        // With authority "a.b", this gives "vnd.android.cursor.dir/vnd.a.b".
        return "vnd.android.cursor.dir/vnd." + authority;
    }

    /**
     * Builds content item type string for this <code>authority</code>.
     * 
     * @param authority
     *            authority for which content item type to be built.
     * @return the content item type.
     */
    @NonNull
    public static String getContentItemType(@NonNull String authority) {
        // With authority "a.b", this gives "vnd.android.cursor.item/vnd.a.b".
        return "vnd.android.cursor.item/vnd." + authority;
    }

    /**
     * Builds content URI.
     * 
     * @param context
     *            the current context.
     * @param providerClass
     *            the provider class.
     * @param tableClass
     *            the table class, annotated with {@link Table &#64;Table}.
     * @return the content URI.
     */
    @NonNull
    public static Uri getContentUri(@NonNull Context context,
            @NonNull Class<? extends SimpleProvider> providerClass,
            @NonNull Class<? extends BaseEmptyTable> tableClass) {
        String authority = SimpleProvider.getAuthorities(context, providerClass);
        return getContentUri(authority, tableClass);
    }

    /**
     * Builds content URI.
     * 
     * @param authority
     *            the authority. Can be got by calling {@link SimpleProvider#getAuthorities(Context, Class)}.
     * @param tableClass
     *            the table class, annotated with {@link Table &#64;Table}.
     * @return the content URI.
     */
    @NonNull
    public static Uri getContentUri(@NonNull String authority,
            @NonNull Class<? extends BaseEmptyTable> tableClass) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(getAuthorityPathPart(tableClass)).build();
    }

    /**
     * Builds base content item URI. All operation with a specific item (update, delete, ...) will start with this URI
     * before appending with IDs.
     * 
     * @param context
     *            the current context.
     * @param providerClass
     *            the provider class.
     * @param tableClass
     *            the table class, annotated with {@link Table &#64;Table}.
     * @return the base content item URI, ready for specifying ID.
     */
    @NonNull
    public static Uri getContentItemBaseUri(@NonNull Context context,
            @NonNull Class<? extends SimpleProvider> providerClass,
            @NonNull Class<? extends BaseEmptyTable> tableClass) {
        String authority = SimpleProvider.getAuthorities(context, providerClass);
        return getContentItemBaseUri(authority, tableClass);
    }

    /**
     * Builds base content item URI. All operation with a specific item (update, delete, ...) will start with this URI
     * before appending with IDs.
     * 
     * @param authority
     *            the authority. Can be got by calling {@link SimpleProvider#getAuthorities(Context, Class)}.
     * @param tableClass
     *            the table class, annotated with {@link Table &#64;Table}.
     * @return the base content item URI, ready for specifying ID.
     */
    @NonNull
    public static Uri getContentItemBaseUri(@NonNull String authority,
            @NonNull Class<? extends BaseEmptyTable> tableClass) {
        // This builds exactly the same URI as getContentUri(String, Class). The item form only
        // differs once getContentItemUri appends the ID.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(getAuthorityPathPart(tableClass)).build();
    }

    /**
     * Builds content item URI.
     * 
     * @param context
     *            the current context.
     * @param providerClass
     *            the provider class.
     * @param tableClass
     *            the table class, annotated with {@link Table &#64;Table}.
     * @param id
     *            the ID of item you want to access.
     * @return the item URI.
     */
    @NonNull
    public static Uri getContentItemUri(@NonNull Context context,
            @NonNull Class<? extends SimpleProvider> providerClass,
            @NonNull Class<? extends BaseEmptyTable> tableClass, long id) {
        String authority = SimpleProvider.getAuthorities(context, providerClass);
        return getContentItemUri(authority, tableClass, id);
    }

    /**
     * Builds content item URI.
     * 
     * @param authority
     *            the authority. Can be got by calling {@link SimpleProvider#getAuthorities(Context, Class)}.
     * @param tableClass
     *            the table class, annotated with {@link Table &#64;Table}.
     * @param id
     *            the ID of item you want to access.
     * @return the item URI.
     */
    @NonNull
    public static Uri getContentItemUri(@NonNull String authority,
            @NonNull Class<? extends BaseEmptyTable> tableClass, long id) {
        return ContentUris.withAppendedId(getContentItemBaseUri(authority, tableClass), id);
    }

    /**
     * Retrieves table name by its class.
     * 
     * @param tableClass
     *            the table class, annotated with {@link Table &#64;Table}.
     * @return the table name.
     */
    @NonNull
    public static String getTableName(@NonNull Class<? extends BaseEmptyTable> tableClass) {
        // Throws NullPointerException if the class has no @Table annotation.
        return tableClass.getAnnotation(Table.class).value();
    }

    /**
     * Retrieves authority path part by table class.
     * 
     * @param tableClass
     *            the table class, annotated with {@link Table &#64;Table}.
     * @return the authority path part.
     * @see Table#auth()
     */
    @NonNull
    public static String getAuthorityPathPart(@NonNull Class<? extends BaseEmptyTable> tableClass) {
        return getAuthorityPathPart(tableClass.getAnnotation(Table.class));
    }

    /**
     * Retrieves authority path part by {@link Table &#64;Table} annotation.
     * 
     * @param table
     *            the value of {@link Table &#64;Table} annotation.
     * @return if {@link Table#auth()} returns not empty then its value is returned, otherwise {@link Table#value()}'s
     *         lower string will be returned.
     */
    @NonNull
    public static String getAuthorityPathPart(@NonNull Table table) {
        // An empty auth falls back to the table name in lower case, so @Table("Product") with no
        // auth gives the path part "product". toLowerCase() uses the default locale.
        return TextUtils.isEmpty(table.auth()) ? table.value().toLowerCase() : table.auth();
    }

    /**
     * Builds SQLite creator for a class which defines your table columns.
     * <p>
     * In order to let this method be able to build your SQLite creator, your table class must have:
     * <ul>
     * <li>{@link Table &#64;Table} annotation.</li>
     * <li>{@link Column &#64;Column} as string constants, with {@code static final} keywords. This includes inherited
     * fields.</li>
     * </ul>
     * 
     * @param tableClass
     *            the table class.
     * @param hasForeignKeys an array whose first element receives whether the table has foreign keys.
     *            If developer ensures that there is no foreign key, passes <code>null</code>.
     * @return the SQLite creator. If no {@link Column &#64;Column} declared, return <code>null</code>.
     */
    @Nullable
    public static String buildSqlCreator(@NonNull Class<?> tableClass, @Nullable boolean[] hasForeignKeys) {
        /*
         * SUCCESS
         */
        if (BaseEmptyTable.class.isAssignableFrom(tableClass) && tableClass.isAnnotationPresent(Table.class)) {
            StringBuilder result = null, primaryKeyBuilder = null, foreignKeyBuilder = null;
            // Reset first so the caller's flag reflects only this table. The length check avoids
            // an index error on an empty array.
            if (hasForeignKeys != null && hasForeignKeys.length > 0) hasForeignKeys[0] = false;

            Table table = tableClass.getAnnotation(Table.class);
            // getFields() returns only public fields, inherited ones included, so a non-public
            // @Column field is silently skipped. Columns appear in the statement in the order
            // getFields() returns them, and Java does not specify that order.
            for (Field field : tableClass.getFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    int mod = field.getModifiers();
                    // The value is read with field.get(null) below, which needs a static field.
                    // The final check keeps the column name constant.
                    if (!Modifier.isStatic(mod) || !Modifier.isFinal(mod)) throw new RuntimeException(
                            "Not using `static final`: " + field.getName());
                    if (field.getType() != String.class) throw new RuntimeException(
                            "Not string: " + field.getName());

                    // The statement is opened only when the first @Column field is found. With no
                    // columns, result stays null and the method returns null.
                    if (result == null) {
                        // For a virtual table, the tokenize option comes right after the opening
                        // parenthesis and ends with a comma, so the first column follows it.
                        String virtualTable = table.virtualTable();
                        if (TextUtils.isEmpty(virtualTable))
                            result = new StringBuilder(Strings.join("CREATE", "TABLE", "IF", "NOT", "EXISTS",
                                    table.value(), '('));
                        else result = new StringBuilder(Strings.join("CREATE", "VIRTUAL", "TABLE", "IF", "NOT",
                                "EXISTS", table.value(), "USING", virtualTable, '(',
                                "tokenize=" + table.virtualTableTokenizer() + " " + table.virtualTableTokenizerArgs()
                                        + ","));
                    } else // this is not the first column
                        result.append(", ");

                    Column column = field.getAnnotation(Column.class);
                    String columnName;
                    try {
                        field.setAccessible(true);
                        // Reads the static constant's value as the column name. A null value would
                        // throw here from toString().
                        columnName = field.get(null).toString();
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    result.append(columnName + " " + column.type());

                    /* Start consider key */
                    if (column.autoIncrement()) {// if auto increment
                        // => only PRIMARY KEY is allowed.
                        if (column.primaryKey()) {
                            result.append(" PRIMARY KEY").append(" AUTOINCREMENT");
                        }
                    } else { // Otherwise, if not auto increment
                        // then just consider PRIMARY KEY and FOREIGN KEY.
                        /*
                         * START PRIMARY KEY
                         */
                        if (column.primaryKey()) {
                            // Non-autoincrement primary keys are collected into one table
                            // constraint, so several of them form a composite key, e.g. PRIMARY
                            // KEY (a, b).
                            if (primaryKeyBuilder == null) primaryKeyBuilder = new StringBuilder(Strings.join("PRIMARY",
                                    "KEY", '('));
                            else primaryKeyBuilder.append(", ");
                            primaryKeyBuilder.append(columnName);
                        }
                        /*
                         * DONE PRIMARY KEY
                         */
                        /*
                         * START FOREIGN KEY
                         */
                        if (column.foreignKey()) {
                            if (hasForeignKeys != null && hasForeignKeys.length > 0) hasForeignKeys[0] = true;

                            // The referenced table class must carry @Table, or getAnnotation
                            // returns null and this throws.
                            String foreignKeyRefTable = column.foreignKeyReferenceTable().getAnnotation(Table.class)
                                    .value();

                            if (foreignKeyBuilder == null) foreignKeyBuilder = new StringBuilder();
                            else foreignKeyBuilder.append(", ");

                            // Each foreign key becomes a separate clause like FOREIGN KEY (owner)
                            // REFERENCES user(id). Several clauses are joined by commas.
                            foreignKeyBuilder.append(Strings.join("FOREIGN", "KEY", '('))
                                    .append(columnName).append(") ");
                            foreignKeyBuilder.append("REFERENCES ").append(foreignKeyRefTable);
                            foreignKeyBuilder.append('(').append(column.foreignKeyReferenceColumn()).append(')');
                        }
                        /*
                         * DONE FOREIGN KEY
                         */
                    }
                    /* Done consider key */

                    if (column.notNull()) result.append(" NOT NULL");
                    if (column.unique()) result.append(" UNIQUE");
                    // Only INTEGER, REAL and TEXT use a default; other types ignore
                    // hasDefaultValue. A TEXT default is inserted as written, so it must carry its
                    // own SQL quotes, as in the class example's "'n/a'".
                    if (column.hasDefaultValue()) switch (column.type()) {
                        case INTEGER:
                            result.append(" DEFAULT " + column.defaultValueAsLong());
                            break;
                        case REAL:
                            result.append(" DEFAULT " + column.defaultValueAsDouble());
                            break;
                        case TEXT:
                            result.append(" DEFAULT " + column.defaultValueAsString());
                            break;
                        default:
                            break;
                    }
                    if (!TextUtils.isEmpty(column.extraStatements())) result
                            .append(" " + column.extraStatements());
                }
            }

            if (result != null) {
                // SQLite requires table constraints after all column definitions, so they are
                // appended only after the loop. The order is primary key, then foreign keys, then
                // the table's column extras.
                if (primaryKeyBuilder != null) result.append(", ").append(primaryKeyBuilder.append(')'));
                if (foreignKeyBuilder != null) result.append(", ").append(foreignKeyBuilder);
                if (!TextUtils.isEmpty(table.columnsExtraStatements())) result
                        .append(", ").append(table.columnsExtraStatements());

                // The column list is closed before WITHOUT ROWID and the table extras, because
                // those follow the closing parenthesis.
                result.append(')');

                if (table.withoutRowId()) {
                    result.append(" ").append(Strings.join("WITHOUT", "ROWID"));
                }

                if (!TextUtils.isEmpty(table.extraStatements())) {
                    result.append(" ").append(table.extraStatements());
                }
                result.append(';');
            }

            // Null means no @Column field was found. A class that fails the type or annotation
            // check also returns null.
            return result == null ? null : result.toString();
        }
        /*
         * FAILED
         */
        else return null;
    }

    /**
     * See {@link Uri#getBooleanQueryParameter(String, boolean)}. But this method treats any value of
     * {@link #TRUE_AS_INT} or {@link #TRUE_AS_STRING} as <code>true</code>. Any other values will be treated as
     * <code>false</code>.
     * 
     * @param uri
     *            the URI.
     * @param key
     *            the key.
     * @param defaultValue
     *            the default boolean value.
     * @return a boolean value from parameter.
     */
    public static boolean getBooleanQueryParameter(@NonNull Uri uri,
            @NonNull String key, boolean defaultValue) {
        String paramValue = uri.getQueryParameter(key);
        // Only the exact strings "true" and "1" count as true. "TRUE", "yes" or any other present
        // value give false, and the default is used only when the key is absent.
        return paramValue != null ? (TRUE_AS_STRING.equals(paramValue)
                || Integer.toString(TRUE_AS_INT).equals(paramValue)) : defaultValue;
    }

    /**
     * See {@link Uri#getBooleanQueryParameter(String, boolean)}. This is an overload method without the default value,
     * so it has default value is <code>false</code>.
     * 
     * @param uri
     *            the URI.
     * @param key
     *            the key.
     * @return a boolean value from parameter.
     */
    public static boolean getBooleanQueryParameter(@NonNull Uri uri, @NonNull String key) {
        // The default is false when the key is absent.
        return getBooleanQueryParameter(uri, key, false);
    }
}
