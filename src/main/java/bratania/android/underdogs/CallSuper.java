package bratania.android.underdogs;

/**
 * Overriders must call the super implementation.
 */
public @interface CallSuper {
}
