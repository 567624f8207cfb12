package com.ralrarex.burstcam;

import com.ralrarex.billing.BillingResult;
import com.ralrarex.billing.Inventory;
import com.ralrarex.billing.QueryInventoryFinishedListener;

/**
 * Handles the billing inventory result. An owned "remove_ads" purchase marks the full version in
 * the preferences, and startup continues whether the query worked or failed. Nothing happens once
 * the activity's billingHelper is null.
 */
class InventoryListener implements QueryInventoryFinishedListener {

    final CamActivity activity;

    InventoryListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
        if (activity.billingHelper != null) {
            if (result.isFailure()) {
                activity.continueStartup();
            } else {
                if (inv.getPurchase("remove_ads") != null) {
                    activity.app.getPreferences().setFullVersion(true);
                }
                activity.continueStartup();
            }
        }
    }
}
