/*
 * Calls Capture.save on the IntentService worker thread for each start request, such as those from
 * CamActivity.
 */
package com.ralrarex.burstcam;

import android.app.IntentService;
import android.content.Intent;

import com.ralrarex.lib.Capture;

public class SaveService extends IntentService {

	public SaveService() {
		super("SaveService");
	}

	@Override
	protected void onHandleIntent(Intent i) {
		Capture.save();
	}


}
