/*
 * Exercises CamActivity's screens and controls on the phone from Phone, always with the store
 * registered. Covered are preview and camera switching, flash, focus, zoom, the sound setting,
 * storage and camera errors, the consent, rating and ad dialogs, analytics logs and the preview
 * layout for each screen size. Most tests start through start(), which grants consent first so the
 * consent dialog stays out of the way. Dialogs are checked through the latest AlertDialog that
 * Robolectric recorded.
 */
package com.ralrarex.burstcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    UserPrefs prefs;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
        // This is the application's own UserPrefs, so values set here are what the next started
        // activity reads.
        prefs = CamApplication.getInstance().getPreferences();
    }

    CamActivity start() {
        // Consent is stored before the activity starts; without it, as consentDialogInTheEu shows,
        // the first dialog is the consent question.
        prefs.setConsent(true);
        return Phone.start(null).get();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void clickDialog(int button) {
        // Idles after the click so whatever the button posted, such as a finish or a started
        // activity, has happened before the assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Phone.idle();
    }

    static String openedUrl(CamActivity activity) {
        // Takes the next started activity, which must be a view intent, and returns its data URL.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** A camera that another app holds: Camera.open fails, so openCamera returns null. */
    public static class CameraInUseActivity extends CamActivity {
        @Override
        Camera openCamera() {
            return null;
        }
    }

    @Test
    public void startPreviewsTheBackCamera() {
        CamActivity activity = start();
        assertEquals(activity.backCameraId, ShadowCamera.getLastOpenedCameraId());
        // Of the 800x600 and 1280x720 sizes that Phone offers, the back camera's preview uses
        // 800x600.
        assertEquals(800, activity.previewSize.width);
        assertEquals(600, activity.previewSize.height);
        assertTrue(activity.preview.isPreviewRunning());
        // The preview is the first child of its container; being attached there is also what makes
        // Phone report its surface created.
        assertEquals(activity.preview, activity.previewContainer.getChildAt(0));
        assertEquals(View.VISIBLE, activity.switchCamButton.getVisibility());
    }

    @Test
    public void storageErrorsShowTheirDialog() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        prefs.setConsent(true);
        // Started without start(), so consent is set by hand; with storage unmounted, the storage
        // dialog shows at once.
        ActivityController<CamActivity> unmounted = Phone.start(null);
        assertEquals(unmounted.get().getString(R.string.msg_err_sdcard_not_available), dialogMessage());
        // Paused so its camera is released before the second activity opens.
        unmounted.pause();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 free blocks is 400 KiB; pressing shoot then shows the full-card dialog, and no burst
        // starts.
        Phone.setFreeBlocks(100);
        CamActivity activity = start();
        BurstTest.press(activity, MotionEvent.ACTION_DOWN);
        assertEquals(activity.getString(R.string.msg_err_sdcard_full), dialogMessage());
        assertEquals(0, activity.captureState);

        // a native error shows its dialog once while its code stands
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.app.error(-2);
        Phone.idle();
        // Idling first means a dialog posted by the error call would already be showing; the one
        // shown earlier stays dismissed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cameraErrorDismissFinishes() {
        prefs.setConsent(true);
        CamActivity activity = Phone.start(CameraInUseActivity.class, null).get();
        assertEquals(activity.getString(R.string.msg_err_camera_not_available), dialogMessage());
        // The camera error dialog's positive button finishes the activity.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapFocusesUntilTheCameraAnswers() {
        CamActivity activity = start();
        // A tap starts auto focus and shows the focus view; the success callback hides it again.
        activity.preview.performClick();
        assertTrue(shadowOf(activity.camera).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, activity.focusView.getVisibility());
        shadowOf(activity.camera).invokeAutoFocusCallback(true, activity.camera);
        assertEquals(View.GONE, activity.focusView.getVisibility());
    }

    @Test
    public void flashTogglesTheTorch() {
        CamActivity activity = start();
        // Each click flips between torch and off, and the button's selected state follows.
        activity.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        assertTrue(activity.flashButton.isSelected());
        activity.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());
        assertFalse(activity.flashButton.isSelected());
    }

    @Test
    public void silentModeIsKeptAcrossStarts() {
        start().soundButton.performClick();
        // A new UserPrefs reads the stored value, so the setting was written and not only held in
        // memory; the next start shows the button selected.
        assertTrue(new UserPrefs(RuntimeEnvironment.getApplication()).isSilent());
        assertTrue(start().soundButton.isSelected());
    }

    @Test
    public void switchCameraOutsideABurstAndKeepsItsId() {
        ActivityController<CamActivity> controller = Phone.start(null);
        CamActivity activity = controller.get();
        // Outside a burst, the switch opens the front camera and restarts the preview.
        activity.switchCamButton.performClick();
        assertEquals(activity.frontCameraId, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.preview.isPreviewRunning());

        // During a burst the click is ignored, so the front camera stays instead of switching
        // back.
        BurstTest.press(activity, MotionEvent.ACTION_DOWN);
        activity.switchCamButton.performClick();
        assertEquals(activity.frontCameraId, activity.cameraId);
        BurstTest.press(activity, MotionEvent.ACTION_UP);

        Bundle saved = new Bundle();
        // The camera id goes into the saved state, and a restarted activity opens the same camera.
        controller.saveInstanceState(saved);
        assertEquals(activity.frontCameraId, Phone.start(saved).get().cameraId);

        ShadowCamera.clearCameraInfo();
        // With only one camera known, the switch button is hidden.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertEquals(View.GONE, start().switchCamButton.getVisibility());
    }

    @Test
    public void zoomInTheFullVersion() {
        prefs.setFullVersion(true);
        CamActivity activity = start();
        assertEquals(View.VISIBLE, activity.zoomBar.getVisibility());
        // Progress is scaled against max-zoom 30: 50 gives 15, that is 50 × 30 / 100.
        activity.onProgressChanged(activity.zoomBar, 50, true);
        assertEquals(15, activity.camera.getParameters().getZoom());
    }

    @Test
    public void consentDialogInTheEu() {
        CamActivity activity = Phone.start(null).get();
        // Without stored consent the consent dialog comes first; the neutral button opens the
        // privacy URL.
        assertEquals(activity.getString(R.string.msg_consent), dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.url_privacy), openedUrl(activity));

        activity = Phone.start(null).get();
        // Each new start asks again while consent is missing: negative finishes and stores
        // nothing, and positive stores consent and lets the banner ad be created.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(prefs.hasConsent());

        activity = Phone.start(null).get();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.hasConsent());
        assertNotNull(activity.bannerAd);
    }

    @Test
    public void consentOnlyAskedForEuCountryCodes() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM from outside the EU gets consent without a dialog; GR and GB must still count as
        // EU codes for GeoUtil.
        shadowOf(phone).setSimCountryIso("US");
        Phone.start(null);
        assertTrue(prefs.hasConsent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (String country : new String[] {"GR", "GB"}) {
            shadowOf(phone).setSimCountryIso(country);
            assertTrue(country, GeoUtil.isEuCountry(RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void ratingOnEveryFifteenthLaunch() {
        // With the session counter at 13, the first start shows no rating dialog and the second
        // one does, matching a counter that reaches 15; positive opens the market URL.
        prefs.prefs.edit().putInt("session", 13).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        CamActivity activity = start();
        assertEquals(activity.getString(R.string.help_rate), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.market_url), openedUrl(activity));

        // After that positive answer, a start with the counter at 29 shows no new dialog, and the
        // latest dialog is still the one that was clicked.
        prefs.prefs.edit().putInt("session", 29).commit();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        start();
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adsOnlyInTheFreeVersion() {
        CamActivity activity = start();
        // In the free version the ad view shows, the banner exists, and an interstitial for the
        // ad_i unit is logged as loaded under the Ads tag.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        assertNotNull(activity.bannerAd);
        String unit = "interstitial " + activity.getString(R.string.ad_i) + " loaded";
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith(unit)));
        Object interstitial = activity.interstitialAd;
        // After the listener's c call, the activity holds a different interstitial object.
        activity.adListener.c();
        assertNotSame(interstitial, activity.interstitialAd);

        // In the full version, neither ad is created.
        prefs.setFullVersion(true);
        activity = start();
        assertNull(activity.bannerAd);
        assertNull(activity.interstitialAd);
    }

    @Test
    public void eventsReachTheTracker() {
        ActivityController<CamActivity> controller = Phone.start(null);
        // A short press, then pause and stop, must leave a start entry, a button event and a stop
        // entry in the Analytics log.
        BurstTest.press(controller.get(), MotionEvent.ACTION_DOWN);
        BurstTest.press(controller.get(), MotionEvent.ACTION_UP);
        controller.pause().stop();
        String logs = ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(logs, logs.contains("start CamActivity"));
        assertTrue(logs, logs.contains("label=shoot") && logs.contains("action=button") && logs.contains("category=ui"));
        assertTrue(logs, logs.contains("stop CamActivity"));
    }

    @Test
    public void previewFillsTheScreenLessTheBanner() {
        CamActivity activity = start();
        // Landscape 1280 by 720 dp: the preview is 670 high, 50 below the screen height, and 893
        // wide, which is 670 × 4 / 3 rounded down for the 4:3 preview; the control container spans
        // the full 1280.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        FrameLayout.LayoutParams preview = (FrameLayout.LayoutParams) activity.previewContainer.getLayoutParams();
        assertEquals(670, preview.height);
        assertEquals(893, preview.width);
        assertEquals(1280, activity.controlContainer.getLayoutParams().width);

        // Portrait 600 by 1000 dp: the 600 width sets the preview at 450 high, 600 × 3 / 4, and
        // the controls span 600.
        RuntimeEnvironment.setQualifiers("w600dp-h1000dp");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(450, preview.height);
        assertEquals(600, activity.controlContainer.getLayoutParams().width);
    }
}
