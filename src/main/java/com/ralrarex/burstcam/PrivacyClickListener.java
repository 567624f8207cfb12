/*
 * Records "consent_more", opens the privacy URL from resources in a viewing activity and dismisses
 * the dialog; dismissing, unlike cancelling, does not fire the dialog's cancel listener.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class PrivacyClickListener implements DialogInterface.OnClickListener {

    final CamActivity activity;

    PrivacyClickListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.trackUiEvent("consent_more");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.url_privacy)));
        activity.startActivity(intent);
        dialogInterface.dismiss();
    }
}
