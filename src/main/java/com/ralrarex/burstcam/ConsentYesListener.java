/*
 * Accepting consent records the event, stores consent in the preferences and resumes startup
 * through continueStartup. It then dismisses the dialog, which, unlike cancel, fires no cancel
 * listener.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;

class ConsentYesListener implements DialogInterface.OnClickListener {

    final CamActivity activity;

    ConsentYesListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.trackUiEvent("consent_yes");
        activity.app.getPreferences().setConsent(true);
        activity.continueStartup();
        dialogInterface.dismiss();
    }
}
