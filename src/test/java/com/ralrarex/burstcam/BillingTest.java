/*
 * Checks how the camera app reacts to billing under Robolectric. With no store app, the pro button
 * only gives a toast. A cancelled or unverifiable purchase leaves the free version. An inventory
 * that holds remove_ads switches on the full version. Each test builds a fresh phone through
 * Phone, with or without the store service registered.
 */
package com.ralrarex.burstcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.ralrarex.billing.BillingResult;
import com.ralrarex.billing.Inventory;
import com.ralrarex.billing.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The store flag decides whether Phone registers the billing service; without it,
     * BillingHelper's setup reports RESULT_BILLING_UNAVAILABLE.
     */
    static CamActivity start(boolean store) throws Exception {
        Phone.setUp(store);
        return Phone.start(null).get();
    }

    static boolean fullVersion(CamActivity activity) {
        return activity.app.getPreferences().isFullVersion();
    }

    @Test
    public void withoutStoreProShowsNoBilling() throws Exception {
        CamActivity activity = start(false);
        assertEquals(View.VISIBLE, activity.proButton.getVisibility());
        // With no billing the pro button still shows, and a click gives only the no_billing toast.
        activity.proButton.performClick();
        assertEquals(activity.getString(R.string.no_billing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledOrUnverifiedPurchaseLeavesFreeVersion() throws Exception {
        CamActivity activity = start(true);
        assertFalse(fullVersion(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.GONE, activity.zoomBar.getVisibility());

        // Purchase data with a signature the helper cannot verify against the app's key. It
        // carries no RESPONSE_CODE, which handleActivityResult reads as RESULT_OK, so it reaches
        // the signature check and ends as RESULT_VERIFICATION_FAILED.
        Intent unverified = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ads\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // RESULT_CANCELED is delivered with no data and gives RESULT_USER_CANCELED; RESULT_OK is
        // delivered with the unverified data above.
        int[] results = {Activity.RESULT_CANCELED, Activity.RESULT_OK};
        for (int result : results) {
            activity.proButton.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.help_purchase), shadowOf(dialog).getMessage());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-thread work that the dialog click posted, after which the purchase
            // intent sender must have been started with request code 10001.
            Phone.idle();
            assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
            shadowOf(activity).callOnActivityResult(10001, result, result == Activity.RESULT_OK ? unverified : null);
            assertFalse(fullVersion(activity));
            assertEquals(View.VISIBLE, activity.proButton.getVisibility());
        }
    }

    @Test
    public void ownedRemoveAdsMakesFullVersion() throws Exception {
        CamActivity activity = start(true);
        final Purchase removeAds = new Purchase("{\"productId\":\"remove_ads\"}");
        Inventory other = new Inventory();
        // getPurchase is overridden because addPurchase is package-private to the billing package;
        // the override answers only for the SKU read from the JSON, remove_ads.
        Inventory owned = new Inventory() {
            @Override
            public Purchase getPurchase(String sku) {
                return removeAds.getSku().equals(sku) ? removeAds : null;
            }
        };
        // Results go straight to the activity's listener, bypassing the service and the signature
        // check. Code 0 is RESULT_OK, so both queries succeed and only the inventory contents
        // decide the outcome.
        activity.billingListener.onQueryInventoryFinished(new BillingResult(0, "Inventory"), other);
        assertFalse(fullVersion(activity));

        activity.billingListener.onQueryInventoryFinished(new BillingResult(0, "Inventory"), owned);
        assertTrue(fullVersion(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.GONE, activity.proButton.getVisibility());
        assertEquals(View.VISIBLE, activity.zoomBar.getVisibility());
    }
}
