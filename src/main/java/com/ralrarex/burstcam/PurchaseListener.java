package com.ralrarex.burstcam;

import android.util.Log;

import com.ralrarex.billing.BillingResult;
import com.ralrarex.billing.OnPurchaseFinishedListener;
import com.ralrarex.billing.Purchase;

/**
 * Handles the end of a purchase. A successful "remove_ads" purchase stores the full version and
 * continues startup. A failure is only logged, and any other product is ignored. Results arriving
 * after billingHelper is null are dropped.
 */
class PurchaseListener implements OnPurchaseFinishedListener {

    final CamActivity activity;

    PurchaseListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        if (activity.billingHelper != null) {
            if (result.isFailure()) {
                Log.e("CamActivity", "IAB: Purchase failed");
            } else if (purchase.getSku().equals("remove_ads")) {
                activity.app.getPreferences().setFullVersion(true);
                activity.continueStartup();
            }
        }
    }
}
