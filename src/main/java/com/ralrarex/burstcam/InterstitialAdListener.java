/*
 * Ad callback bound to a BaseActivity: a(int) drops the activity's interstitial, and c() requests
 * a new one through loadInterstitial.
 */
package com.ralrarex.burstcam;

class InterstitialAdListener extends com.google.android.gms.ads.a_2 {

    final BaseActivity activity;

    InterstitialAdListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(int errorCode) {
        activity.interstitialAd = null;
    }

    @Override
    public void c() {
        activity.loadInterstitial();
    }

    @Override
    public void b() {
    }

    @Override
    public void d() {
    }
}
