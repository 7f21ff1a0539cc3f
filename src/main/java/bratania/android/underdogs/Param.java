package bratania.android.underdogs;

/**
 * Describes an extra, a parameter or a result: its data types, whether it is required and its direction.
 */
public @interface Param {

    enum Type {
        INPUT, OUTPUT, IN_OUT
    }

    Class<?>[] dataTypes() default {};

    Class<?>[] itemDataTypes() default {};

    boolean required() default false;

    /**
     * Has no default, so every use of the annotation must set it.
     */
    Type type();
}
