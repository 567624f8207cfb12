/*
 * Reacts to billing setup. On success it marks billing available and, if billingHelper is still
 * set, queries the inventory with the activity's billingListener. On failure startup continues at
 * once.
 */
package com.ralrarex.burstcam;

import com.ralrarex.billing.BillingResult;
import com.ralrarex.billing.OnSetupFinishedListener;

class SetupListener implements OnSetupFinishedListener {

    final CamActivity activity;

    SetupListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            activity.billingAvailable = true;
            if (activity.billingHelper != null) {
                activity.billingHelper.queryInventory(false, activity.billingListener);
            }
        } else {
            activity.continueStartup();
        }
    }
}
