package bratania.android.underdogs;

/**
 * The annotated integer is a string resource ID.
 */
public @interface StringRes {
}
