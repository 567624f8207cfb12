/*
 * Button listener that cancels its dialog, so a cancel listener on that dialog runs as well.
 */
package com.ralrarex.burstcam;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final CamActivity activity;

    DismissClickListener(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
