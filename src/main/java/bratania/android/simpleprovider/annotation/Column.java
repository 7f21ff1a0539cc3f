package bratania.android.simpleprovider.annotation;

import bratania.android.simpleprovider.database.BaseEmptyTable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a column; the annotated {@code static final String} holds its name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * The SQLite storage classes.
     */
    enum Type {
        INTEGER, REAL, TEXT, BLOB
    }

    /**
     * Required, with no default.
     */
    Type type();

    boolean notNull() default false;

    boolean unique() default false;

    boolean primaryKey() default false;

    /**
     * SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY column.
     */
    boolean autoIncrement() default false;

    boolean foreignKey() default false;

    /**
     * The default, BaseEmptyTable, names no real table.
     */
    Class<? extends BaseEmptyTable> foreignKeyReferenceTable() default BaseEmptyTable.class;

    String foreignKeyReferenceColumn() default "";

    boolean hasDefaultValue() default false;

    long defaultValueAsLong() default 0;

    double defaultValueAsDouble() default 0;

    /**
     * Inserted as written, so a text default carries its own SQL quotes.
     */
    String defaultValueAsString() default "";

    String extraStatements() default "";
}
