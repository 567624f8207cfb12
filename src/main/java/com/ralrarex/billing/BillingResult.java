/*
 * Pairs a response code with a message for the listeners. Only 0 (RESULT_OK) is success, and
 * toString prints text such as "Purchase cancelled (response 1)".
 */
package com.ralrarex.billing;

public class BillingResult {

    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
