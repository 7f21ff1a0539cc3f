package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a table of a {@link bratania.android.simpleprovider.SimpleProvider}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * The table name.
     */
    String value();

    /**
     * The path part of the table's content URI; empty means the table name in lower case.
     */
    String auth() default "";

    boolean readOnly() default false;

    String defaultSortOrder() default "";

    /**
     * The module of a virtual table, e.g. {@code fts4}; empty for a plain table.
     */
    String virtualTable() default "";

    String virtualTableTokenizer() default "";

    String virtualTableTokenizerArgs() default "";

    /**
     * Table constraints, placed after the columns.
     */
    String columnsExtraStatements() default "";

    /**
     * SQLite requires a PRIMARY KEY on a WITHOUT ROWID table and forbids AUTOINCREMENT on it.
     */
    boolean withoutRowId() default false;

    /**
     * Placed after the closing parenthesis of the table.
     */
    String extraStatements() default "";
}
