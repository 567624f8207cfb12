/*
 * Holds process-wide state: the singleton set in onCreate, user preferences, silent mode, the
 * analytics tracker and the path of the last saved JPEG. onCreate sets up the Capture library with
 * the app directory before it builds the preferences. Capture code reports back through progress
 * and error, each of which sends a TO_ACTIVITY local broadcast with FRAMES or ERROR, the action
 * CamActivity's receiver listens for while the activity is resumed.
 */
package com.ralrarex.burstcam;

import android.app.Application;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrarex.lib.Capture;

public class CamApplication extends Application {

	static CamApplication instance;
	public int mTrackerSession;
	boolean silentMode;
	volatile String lastFilePath;
	UserPrefs preferences;
	com.google.android.gms.analytics.Tracker analyticsTracker;

	public static CamApplication getInstance() {
		return instance;
	}

	com.google.android.gms.analytics.Tracker getAnalyticsTracker() {
		return analyticsTracker;
	}

	UserPrefs getPreferences() {
		return preferences;
	}

	public void error(int error) {
		Intent intent = new Intent("TO_ACTIVITY");
		intent.putExtra("ERROR", error);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public boolean isSilent() {
		return silentMode;
	}

	public String lastPath() {
		return lastFilePath;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Capture.onCreate(this, getAssets(), StoragePaths.getAppDirectory(), 100);
		preferences = new UserPrefs(this);
		silentMode = preferences.isSilent();
		analyticsTracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
	}

	public void progress(int frames, String path) {
		if (path != null) {
			// A non-null path is a file name without extension; it is joined to the app directory
			// with .jpg and passed to the media scanner.
			lastFilePath = StoragePaths.getAppDirectory() + '/' + path + ".jpg";
			MediaScannerConnection.scanFile(this, new String[]{lastFilePath}, null, null);
		}
		Intent intent = new Intent("TO_ACTIVITY");
		intent.putExtra("FRAMES", frames);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void toggleSilent() {
		silentMode = !silentMode;
		preferences.setSilent(silentMode);
	}

}
