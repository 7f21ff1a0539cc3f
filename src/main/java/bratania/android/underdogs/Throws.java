package bratania.android.underdogs;

/**
 * The exceptions that the annotated element may throw, with their reasons.
 */
public @interface Throws {

    Class<? extends Throwable>[] exceptions();

    /**
     * Defaults to empty, so exceptions may be listed without reasons.
     */
    String[] reasons() default {};
}
