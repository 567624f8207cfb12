// Stand-in for an ad request of Google Mobile Ads (Play services), which no registry serves: the
// test devices it names; a is the emulator's id.
package com.google.android.gms.ads;

import java.util.List;

public class b_2 {

    /**
     * This field is not final here, and its value differs from the library's constant.
     */
    public static String a = "emulator";

    final List<String> testDevices;

    b_2(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    @Override
    public String toString() {
        return "request with test devices " + testDevices;
    }
}
