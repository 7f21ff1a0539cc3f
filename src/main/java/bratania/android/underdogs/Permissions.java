package bratania.android.underdogs;

/**
 * The permissions that the annotated component needs.
 */
public @interface Permissions {

    /**
     * Has no default, so every use must set it, even if only to {}.
     */
    String[] names();
}
