package bratania.android.underdogs;

/**
 * The API level that the annotated element needs, and whether it is required.
 */
public @interface Api {

    int level();

    /**
     * Defaults to true, so only optional uses need to set it.
     */
    boolean required() default true;
}
