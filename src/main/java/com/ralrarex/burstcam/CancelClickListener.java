/*
 * Button listener that only cancels its dialog, so any cancel listener set on that dialog still
 * runs.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final CamActivity activity;

    CancelClickListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
