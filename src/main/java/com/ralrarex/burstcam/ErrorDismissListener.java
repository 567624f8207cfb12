/*
 * Closes the error dialog and resets errorCode to 0 so the next error opens a dialog again; an
 * errorCode of -10 also finishes the activity.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnClickListener {

    final CamActivity activity;

    ErrorDismissListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        if (activity.errorCode == -10) {
            activity.finish();
        }
        activity.errorCode = 0;
    }
}
