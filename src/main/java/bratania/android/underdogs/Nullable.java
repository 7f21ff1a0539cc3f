package bratania.android.underdogs;

/**
 * The annotated element may be {@code null}.
 */
public @interface Nullable {
}
