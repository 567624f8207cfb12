// Stand-in for Google Analytics (Play services), which no registry serves: it hands out the app's
// tracker and takes activity reports. There is no server: reports are logged under "Analytics".
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The config resource is ignored here, while the library configures the tracker from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void a(Activity activity) {
        Log.i("Analytics", "start " + activity.getClass().getSimpleName());
    }

    public void c(Activity activity) {
        Log.i("Analytics", "stop " + activity.getClass().getSimpleName());
    }
}
