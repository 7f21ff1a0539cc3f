package bratania.android.elgoog.iab;

import bratania.android.underdogs.NonNull;

/**
 * The result of an in-app billing operation: the store's response code, or one of {@link IabHelper}'s own codes.
 */
public class IabResult {

    /**
     * Either a store code or one of IabHelper's negative codes.
     */
    private final int response;
    @NonNull
    private final String message;

    public IabResult(int response, @NonNull String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Only code 0 succeeds. Every other code, including IabHelper's own, is a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
