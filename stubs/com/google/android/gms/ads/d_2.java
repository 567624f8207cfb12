// Stand-in for the ad request builder of Google Mobile Ads (Play services), which no registry
// serves: b(String) adds a test device, a() builds the request.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class d_2 {

    final List<String> testDevices = new ArrayList<String>();

    public d_2 b(String device) {
        testDevices.add(device);
        return this;
    }

    public b_2 a() {
        return new b_2(new ArrayList<String>(testDevices));
    }
}
