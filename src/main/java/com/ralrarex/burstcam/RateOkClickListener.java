/*
 * Closes the rating prompt, records "rate_ok" and opens the market_url resource in a viewing
 * activity. Only after the intent has been started does it store ratingRequested as true.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class RateOkClickListener implements DialogInterface.OnClickListener {

    final CamActivity activity;

    RateOkClickListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.trackUiEvent("rate_ok");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.market_url)));
        activity.startActivity(intent);
        activity.app.getPreferences().setRatingRequested(true);
    }
}
