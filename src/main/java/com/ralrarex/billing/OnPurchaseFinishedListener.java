/*
 * Receives the outcome of one purchase flow; the purchase is null unless the result succeeded.
 */
package com.ralrarex.billing;

public interface OnPurchaseFinishedListener {
    void onPurchaseFinished(BillingResult result, Purchase purchase);
}
