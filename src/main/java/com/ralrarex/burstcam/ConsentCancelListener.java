/*
 * Treats cancelling the consent dialog as a refusal: it records "consent_no" and closes the
 * activity without storing consent.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;

class ConsentCancelListener implements DialogInterface.OnCancelListener {

    final CamActivity activity;

    ConsentCancelListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.trackUiEvent("consent_no");
        activity.finish();
    }


}
