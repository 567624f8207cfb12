/*
 * Receives the outcome of binding to the billing service and checking in-app support.
 */
package com.ralrarex.billing;

public interface OnSetupFinishedListener {
    void onSetupFinished(BillingResult result);
}
