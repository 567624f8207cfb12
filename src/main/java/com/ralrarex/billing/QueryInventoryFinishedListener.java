/*
 * Receives a query result together with an inventory that holds only signature-checked purchases.
 */
package com.ralrarex.billing;

public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(BillingResult result, Inventory inv);
}
