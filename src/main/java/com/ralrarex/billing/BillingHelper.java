/*
 * Talks to the store's billing service over a bound connection. startSetup binds and checks in-app
 * support, queryInventory collects owned items, and launchPurchaseFlow with handleActivityResult
 * carries one purchase through an activity result. startSetup must have reported success before
 * the other calls, because they use the service stub that onServiceConnected stores. The request
 * code and listener of a purchase are kept between launch and result and are used once. A purchase
 * is accepted only after its data passes an RSA signature check against the app's key, and dispose
 * unbinds and drops all of this state.
 */
package com.ralrarex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * In-app billing through Google Play's billing service (API version 3). Listeners are called on
 * the main thread.
 */
public class BillingHelper {

    static final String TAG = "BillingHelper";
    /**
     * Passed as the item type to every service call, so only items of this one type are checked,
     * listed or bought.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    // responses of the billing service
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    // responses of this helper
    static final int RESULT_REMOTE_EXCEPTION = -1001;
    /**
     * Like -1001, these are negative and travel in the same BillingResult field as the service's
     * own codes; isSuccess treats them as failures, like every code except 0.
     */
    static final int RESULT_BAD_RESPONSE = -1002;
    static final int RESULT_VERIFICATION_FAILED = -1003;

    /**
     * Kept as the application context, so the helper holds no activity and the same context both
     * binds and later unbinds the service.
     */
    final Context context;
    /**
     * Base64 of an X.509-encoded RSA key; verifyPurchase decodes it again on every call.
     */
    final String publicKey;
    /**
     * Gates only the purchase-result log in handleActivityResult; errors are logged whatever its
     * value.
     */
    boolean debug;
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose; every use sits
     * inside a try block, so a null stub ends as RESULT_REMOTE_EXCEPTION instead of escaping as an
     * exception.
     */
    IInAppBillingService service;
    /**
     * Non-null only while a bind is in place; dispose unbinds only when it is set.
     */
    ServiceConnection connection;
    /**
     * Together with purchaseListener, describes the one pending purchase: launchPurchaseFlow sets
     * both, a second launch overwrites them, and handleActivityResult clears the listener when it
     * reports.
     */
    int requestCode;
    OnPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    /**
     * The listener is called from onServiceConnected when the bind succeeds, or posted to the main
     * looper when it cannot start, so in both cases it runs after startSetup has returned.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Asks for billing API version 3 for this package; any failure of the call,
                    // such as a RemoteException, becomes RESULT_REMOTE_EXCEPTION, and any other
                    // code goes to the listener unchanged.
                    response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = RESULT_REMOTE_EXCEPTION;
                }
                // Runs again if the system reconnects after onServiceDisconnected, so the listener
                // may be called more than once.
                listener.onSetupFinished(new BillingResult(response, "In-app billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // The explicit package limits the bind to the store app, not to any other app that answers
        // the same action.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        List<?> services = context.getPackageManager().queryIntentServices(intent, 0);
        // The bind is tried only when the package manager lists a matching service; when none is
        // listed or bindService returns false, connection is dropped so dispose will not unbind.
        if (services == null || services.isEmpty()
                || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            // Posted instead of called directly, so the listener never runs inside startSetup,
            // matching the success path.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device"));
                }
            });
        }
    }

    public void queryInventory(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        BillingResult result;
        try {
            // A null stub, a null bundle or missing lists all throw inside this try and end as
            // RESULT_REMOTE_EXCEPTION.
            Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
            // Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE counts as
            // RESULT_OK.
            int response = owned.getInt("RESPONSE_CODE");
            if (response == RESULT_OK) {
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists pair up by index. An item whose signature fails is left out while
                // the result stays OK. A signature list shorter than the data list throws, and the
                // listener then gets RESULT_REMOTE_EXCEPTION along with whatever items were added
                // before the throw.
                for (int i = 0; i < data.size(); i++) {
                    if (verifyPurchase(data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(data.get(i)));
                    }
                }
            }
            // A non-OK code from the service is passed on unchanged, with an empty inventory.
            result = new BillingResult(response, "Inventory");
        } catch (Exception e) {
            Log.e(TAG, "queryInventory", e);
            result = new BillingResult(RESULT_REMOTE_EXCEPTION, "Inventory: " + e);
        }
        // Called synchronously on the caller's thread, always with an inventory object and never
        // null.
        listener.onQueryInventoryFinished(result, inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData goes to the service with the SKU; a non-OK code is reported at once with a
            // null purchase and leaves any pending purchase as it was.
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the flow starts, so the result that comes back through
            // handleActivityResult can be matched by request code.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "launchPurchaseFlow", e);
            // The flow did not start, so no result will arrive; clearing also drops any purchase
            // that was pending before this call.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESULT_REMOTE_EXCEPTION, "Purchase: " + e), null);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives when nothing is pending, is
        // ignored without any callback.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any branch runs, so each launch reports at most once even if the same
        // result is delivered twice.
        purchaseListener = null;
        BillingResult result;
        Purchase purchase = null;
        // Example: RESULT_CANCELED gives response 1; RESULT_OK with a null data intent gives
        // -1002, with the result code in the message.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(RESULT_USER_CANCELED, "Purchase cancelled");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new BillingResult(RESULT_BAD_RESPONSE, "Unknown purchase result " + resultCode);
        } else {
            // A missing RESPONSE_CODE extra defaults to RESULT_OK, so such data goes straight to
            // the signature check; a null data string or signature fails there and gives -1003.
            int response = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != RESULT_OK) {
                result = new BillingResult(response, "Purchase failed");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new BillingResult(RESULT_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    // Parsed only after verification; a JSONException here becomes
                    // RESULT_BAD_RESPONSE.
                    purchase = new Purchase(purchaseData);
                    result = new BillingResult(RESULT_OK, "Purchase");
                } catch (Exception e) {
                    result = new BillingResult(RESULT_BAD_RESPONSE, "Bad purchase data");
                }
            }
        }
        if (debug) {
            Log.d(TAG, "Purchase result: " + result);
        }
        // purchase is non-null only on the success path.
        listener.onPurchaseFinished(result, purchase);
    }

    public void dispose() {
        if (connection != null) {
            // Runs only when a bind succeeded; a second dispose finds connection null and does
            // nothing more.
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        // Clears the pending purchase, so a later handleActivityResult returns without calling
        // anything.
        purchaseListener = null;
    }

    // A purchase counts only when its data is signed with the key of the app's store account.
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // Any failure here (bad Base64, a malformed key, null data or a null signature) is
            // caught below and counts as unverified, so the method never throws.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as received, so
            // the data must not be reparsed or reformatted before this check.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature not verified", e);
            return false;
        }
    }
}
