/*
 * Wraps one private SharedPreferences store holding the full-version, rating, silent and consent
 * flags plus session counters. Each setter writes one key with apply, which saves in the
 * background. Every getter defaults to false when its key is absent.
 */
package com.ralrarex.burstcam;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {

    final static String STORE_NAME = "com.ralrarex.burstcam.userdata";
    SharedPreferences prefs;

    UserPrefs(Context context) {
        prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    void setFullVersion(boolean f) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("full", f);
        e.apply();
    }

    boolean isFullVersion() {
        return prefs.getBoolean("full", false);
    }

    void setRatingRequested(boolean f) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("ratingRequested", f);
        e.apply();
    }

    boolean isRatingRequested() {
        return prefs.getBoolean("ratingRequested", false);
    }

    /**
     * Reads the stored count, adds one and writes it back with the current time as "last"; "first"
     * is written only while it is still 0. For example, on a fresh store the first call stores
     * session 1, sets first and last to now, and returns 1.
     */
    public int incrementSessionCount() {
        int session = prefs.getInt("session", 0);
        long first = prefs.getLong("first", 0);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("session", ++session);
        long now = System.currentTimeMillis();
        if (first == 0) {
            e.putLong("first", now);
        }
        e.putLong("last", now);
        e.apply();
        return session;
    }

    void setSilent(boolean f) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("silent", f);
        e.apply();
    }

    void setConsent(boolean f) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("consent", f);
        e.apply();
    }

    boolean isSilent() {
        return prefs.getBoolean("silent", false);
    }

    void setConsentChecked(boolean f) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("consentChecked", f);
        e.apply();
    }

    boolean hasConsent() {
        return prefs.getBoolean("consent", false);
    }

    boolean isConsentChecked() {
        return prefs.getBoolean("consentChecked", false);
    }
}
