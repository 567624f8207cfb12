// Stand-in for the interstitial ad of Google Mobile Ads (Play services), which no registry serves.
// There is no ad server: a load with an ad unit reports to the listener as a served ad would.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class f {

    String adUnit;
    a_2 listener;

    public f(Context context) {
    }

    public void a(String adUnit) {
        this.adUnit = adUnit;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(b_2 request) {
        Log.i("Ads", "interstitial " + adUnit + " loaded for " + request);
        if (listener != null) {
            // With no ad unit set, the listener is told of a failure here, where the library
            // throws at load instead.
            if (adUnit == null) {
                listener.a(1);
            } else {
                listener.a();
            }
        }
    }
}
