// Stand-in for the Google Analytics (Play services) helper that hands out the analytics instance
// for activity reports; no registry serves it.
package com.google.android.gms.analytics;

import android.content.Context;

public class j {

    public static GoogleAnalytics a(Context context) {
        return GoogleAnalytics.getInstance(context);
    }
}
