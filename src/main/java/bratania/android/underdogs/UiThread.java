package bratania.android.underdogs;

/**
 * The annotated method must run on the UI thread.
 */
public @interface UiThread {
}
