/*
 * Cancels its dialog and then calls purchaseRemoveAds on the activity.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {

    final CamActivity activity;

    ExitClickListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.purchaseRemoveAds();
    }
}
