/*
 * Closes the rating prompt and records "rate_not_now" without touching ratingRequested, so the
 * stored flag stays as it was.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;

class RateLaterClickListener implements DialogInterface.OnClickListener {

    final CamActivity activity;

    RateLaterClickListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.trackUiEvent("rate_not_now");
    }
}
