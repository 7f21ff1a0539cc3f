package bratania.android.underdogs;

/**
 * The annotated integer is a style resource ID.
 */
public @interface StyleRes {
}
