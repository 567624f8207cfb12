/*
 * Receives capture broadcasts and relays them to CamActivity. A non-negative FRAMES extra updates
 * the frame count. Otherwise a negative ERROR extra stops a running burst and informs the user.
 */
package com.ralrarex.burstcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CaptureReceiver extends BroadcastReceiver {

    final CamActivity activity;

    CaptureReceiver(CamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        int count = intent.getIntExtra("FRAMES", -1);
        if (count >= 0) {
            activity.setFrameCount(count);
        }
        else {
            int error = intent.getIntExtra("ERROR", 0);

            if (error < 0) {
                if (activity.captureState == 1) {
                    activity.stopBurst();
                }

                if (error == -4) {
                    activity.showToast(R.string.msg_err_ram_alloc);
                }
                else if (error != activity.errorCode) {
                    activity.errorCode = error;
                    activity.showDialog(1);
                }
            }
        }
    }
}
