// Stand-in for Google Play in-app billing's result: there is no store here, so purchases end in a failed result.
package com.briverel.andmovie.billing;

public class BillingResult {
    static final int OK = 0, BILLING_UNAVAILABLE = 3;
    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
