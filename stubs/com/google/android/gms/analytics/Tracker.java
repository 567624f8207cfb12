// Stand-in for a Google Analytics tracker (Play services), which no registry serves. There is no
// server: each hit is logged under the tag "Analytics".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void a(Map<String, String> hit) {
        Log.i("Analytics", "hit " + hit);
    }
}
