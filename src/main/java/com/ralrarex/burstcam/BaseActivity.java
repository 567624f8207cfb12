/*
 * Shared base for the app's activities. At creation it takes the preference store and analytics
 * tracker from the CamApplication singleton, and it routes configuration changes to an overridable
 * layout hook. Banner and interstitial ads are requested only while the user lacks the full
 * version, and both requests use one shared builder. Failures are logged and sent to the tracker
 * as error events. The interstitialAd field is shared with InterstitialAdListener, which clears it
 * or asks for a fresh load.
 */
package com.ralrarex.burstcam;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.d_2;

public class BaseActivity extends Activity {

    /**
     * Both userPrefs and tracker are set in onCreate, so the ad and tracking methods must only run
     * after it.
     */
    UserPrefs userPrefs;
    AdView bannerAd;
    /**
     * Built during field initialisation with a reference to this activity, so every interstitial
     * this activity loads reports to the same listener.
     */
    com.google.android.gms.ads.a_2 adListener = new InterstitialAdListener(this);
    com.google.android.gms.analytics.Tracker tracker;
    com.google.android.gms.ads.f interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CamApplication app = CamApplication.getInstance();
        userPrefs = app.getPreferences();
        tracker = app.getAnalyticsTracker();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onLayoutChanged();
    }

    /**
     * Empty hook called after every configuration change; subclasses override it to rearrange
     * their layout.
     */
    void onLayoutChanged() {
    }

    @Override
    protected void onDestroy() {
        // Exceptions while releasing the banner are swallowed so that super.onDestroy still runs.
        try {
            if (bannerAd != null) {
                bannerAd.a();
                bannerAd = null;
            }
        }
        catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        com.google.android.gms.analytics.j.a(this).a(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        com.google.android.gms.analytics.j.a(this).c(this);
    }

    // Ads

    private d_2 buildAdRequest() {
        return new d_2()
                .b(b_2.a)
                .b("2367EFD0013B3FEB5B9D0355E93A48F0")
                .b("C3C61E4BF34F3A6C9137D31F4DA06A44")
                .b("043716C80B34C058B009E3A6EF6B1862")
                .b("7B39C0F70D89D39469C9F1585A618EC0")
                .b("05FD4A5A4F7191B1F64313B929D19958")
                .b("41DC0082C25B2BE81B5364041C54B23B")
                .b("AC975F31939CC9934180338843F37356");
    }


    public void loadBanner() {
        // Requests a banner at most once while bannerAd holds the view, and again only after
        // onDestroy clears it; if the layout has no ad_view, nothing is shown and the next call
        // looks again.
        if (!userPrefs.isFullVersion()) {

            if (bannerAd == null) {
                bannerAd = (AdView)findViewById(R.id.ad_view);
                if (bannerAd != null) {
                    bannerAd.setVisibility(View.VISIBLE);
                    try {
                        bannerAd.a(buildAdRequest().a());
                    }
                    catch (Exception e) {
                        Log.e("BaseActivity", "Cannot load banner", e);
                        trackError("load_banner");
                    }
                }
            }
        }
    }

    public void loadInterstitial() {
        // Each call creates a new interstitial and replaces the previous one in interstitialAd; an
        // empty ad_i string resource leaves interstitials off.
        if (!userPrefs.isFullVersion() && isClockValid()) {

            String adUnit = getResources().getString(R.string.ad_i);

            if (adUnit.length() != 0) {
                try {
                    interstitialAd = new com.google.android.gms.ads.f(this);
                    interstitialAd.a(adUnit);
                    interstitialAd.a(adListener);
                    interstitialAd.a(buildAdRequest().a());
                }
                catch (Exception e) {
                    Log.e("BaseActivity", "Cannot load interstitial", e);
                    trackError("load_interstitial");
                    // Cleared so no partly configured instance stays in the field.
                    interstitialAd = null;
                }
            }
        }
    }


    // Misc

    void showToast(int messageID) {
        Toast.makeText(getApplicationContext(), getResources().getText(messageID), Toast.LENGTH_SHORT).show();
    }

    /**
     * Both tracking methods send the same three-part event of "ui", a kind and the label; they
     * differ only in the kind, "button" here and "error" in trackError.
     */
    public void trackUiEvent(String label) {
        tracker.a(new com.google.android.gms.analytics.n().a("ui").b("button").c(label).a());
    }

    public void trackError(String label) {
        tracker.a(new com.google.android.gms.analytics.n().a("ui").b("error").c(label).a());
    }

    private boolean isClockValid() {
        return System.currentTimeMillis() >= 0L;
    }

}
