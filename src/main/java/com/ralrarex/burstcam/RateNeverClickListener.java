/*
 * Closes the rating prompt, records "rate_never" and sets ratingRequested to true, the same flag
 * RateOkClickListener sets.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;

class RateNeverClickListener implements DialogInterface.OnClickListener {
    final CamActivity activity;

    RateNeverClickListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.trackUiEvent("rate_never");
        activity.app.getPreferences().setRatingRequested(true);
    }
}
