package bratania.android.underdogs;

/**
 * The annotated element is never {@code null}.
 */
public @interface NonNull {
}
