package bratania.android.underdogs;

/**
 * The annotated integer is an attribute resource ID.
 */
public @interface AttrRes {
}
