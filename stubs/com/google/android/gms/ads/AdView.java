// Stand-in for the banner view of Google Mobile Ads (Play services), which no registry serves.
// There is no ad server: a load is taken as a served banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(b_2 request) {
        // Nothing is fetched or drawn here; the request is only logged.
        Log.i("Ads", "banner loaded for " + request);
    }

    public void a() {
        destroy();
    }

    public void destroy() {
        Log.i("Ads", "banner destroyed");
    }
}
