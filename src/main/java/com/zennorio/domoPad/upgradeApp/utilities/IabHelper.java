/*
 * Wraps the store's in-app billing service for one-time in-app items. startSetup must be called
 * first and must complete before anything else works: it binds the service and reports through a
 * listener once billing support has been checked. Until the connection sets mService,
 * queryInventory and launchPurchaseFlow report "not set up". A purchase is split across two calls.
 * launchPurchaseFlow stores a request code and a listener, then starts the store's screen.
 * handleActivityResult later matches the returned result against them, verifies the RSA signature
 * and reports once. Every purchase, whether from the owned list or from a new sale, is accepted
 * only if verifyPurchase passes. dispose unbinds the service and clears all of this state.
 */
package com.zennorio.domoPad.upgradeApp.utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the app store's in-app billing service (API version 3): binds it, asks for the owned
 * items and the items' details, and runs a purchase. A purchase counts only when its signature
 * verifies with the store account's public key.
 */
public class IabHelper {
    private static final String TAG = "DP.IabHelper";

    /**
     * Response codes as the billing service returns them. Zero means success, and
     * IabResult.isSuccess tests against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * The helper's own error codes are negative, which keeps them apart from the service's codes
     * listed above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * The intent uses this action together with an explicit package, so only that package's
     * service can be bound.
     */
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    /**
     * Every call to the service passes this type, so only one-time items are queried, bought or
     * listed.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The application context, taken in the constructor, so binding and unbinding do not depend on
     * any one activity.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Null until the connection callback sets it, after a disconnect, and after dispose. Every
     * public operation checks it first.
     */
    private IInAppBillingService mService;
    /**
     * Kept so that dispose can unbind the service. It is null when binding failed, so no unbind is
     * attempted.
     */
    private ServiceConnection mServiceConn;
    /**
     * The pending purchase. mPurchaseListener is non-null only between a successful launch of the
     * store screen and the result that answers it.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service and checks that it sells in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface can return null, and that case is reported as billing unavailable
                // (code 3) rather than raising an error.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any non-zero support response is passed to the listener unchanged, along
                    // with a failure message.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing not supported.");
                } catch (Exception ex) {
                    // A failure in the remote call becomes IABHELPER_REMOTE_EXCEPTION (-1001),
                    // carrying the exception's message.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error checking for billing support: " + ex.getMessage());
                }
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, later calls report "not set up" until the service connects
                // again.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION).setPackage(BILLING_SERVICE_PACKAGE);
        boolean bound = false;
        try {
            // A false return or a SecurityException both leave bound false. The listener is then
            // told synchronously, inside startSetup, and the connection callback never runs.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException ex) {
            Log.e(TAG, "Billing service bind refused", ex);
        }
        if (!bound) {
            // Cleared so that dispose does not try to unbind a connection that was never made.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** The verified owned items and, if asked, the details of the given items. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // A caller that queries before setup has connected gets IABHELPER_NOT_SET_UP thrown, not
        // an empty inventory.
        if (mService == null) throw new IabException(new IabResult(IABHELPER_NOT_SET_UP, "Billing service not set up."));
        Inventory inventory = new Inventory();
        try {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            // A non-OK response throws an IabException that carries the service's code, for
            // example 6 gives "getPurchases failed.".
            checkResponse(owned, "getPurchases");
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists run in parallel by index. A missing signature becomes
            // "", which verifyPurchase rejects. With two data entries and one signature, only the
            // first entry can be kept.
            for (int i = 0; purchaseData != null && i < purchaseData.size(); i++) {
                String signature = signatures != null && i < signatures.size() ? signatures.get(i) : "";
                if (verifyPurchase(purchaseData.get(i), signature)) {
                    // Purchase parses the JSON here. A JSONException falls into the generic catch
                    // below and fails the whole query with -1001.
                    inventory.addPurchase(new Purchase(purchaseData.get(i), signature));
                } else {
                    logDebug("Purchase signature verification failed: " + purchaseData.get(i));
                }
            }
            // Details are fetched only when they were requested and at least one item id is given.
            // Otherwise the inventory holds purchases only.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                // A copy is made because the Bundle takes an ArrayList, and the caller's list may
                // be some other List type.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
                Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                checkResponse(details, "getSkuDetails");
                ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                for (int i = 0; detailsList != null && i < detailsList.size(); i++) {
                    inventory.addSkuDetails(new SkuDetails(detailsList.get(i)));
                }
            }
        } catch (IabException ex) {
            // Rethrown as it is, so that checkResponse's service code is not replaced by the -1001
            // of the next catch.
            throw ex;
        } catch (Exception ex) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + ex.getMessage()));
        }
        return inventory;
    }

    /** Starts the store's purchase screen; the result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (mService == null) {
            // Reported synchronously with a null Purchase. Nothing is stored, so a later result
            // with this request code is ignored.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing service not set up."), null);
            return;
        }
        try {
            // extraData is sent as the developer payload, which comes back in the purchase JSON
            // and is read by Purchase.getDeveloperPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both values are stored before the screen starts, because handleActivityResult
            // matches the result against them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result returns to the given activity's onActivityResult under requestCode. The
            // activity must pass it on to handleActivityResult, as UpgradeAppActivity does by
            // forwarding it to its home fragment.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException ex) {
            // The listener is cleared in both failure paths, so it hears only this failure and
            // never a late result.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (Exception ex) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase: " + ex.getMessage()), null);
        }
    }

    /**
     * Handles the store's answer to a purchase started by launchPurchaseFlow.
     * @return false if the result belongs to another request
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other requests, or when nothing is pending, so the caller can handle
        // the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each purchase is reported exactly once. A repeated
        // result with the same code then returns false.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK (see getResponseCode).
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Three outcomes. If both the activity result and the service response are OK, the
        // purchase data is checked. If the activity result is OK but the response is not, the
        // service's code is passed on. Any other activity result, such as RESULT_CANCELED, becomes
        // IABHELPER_USER_CANCELLED, whatever the response says.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing."), null);
            } else if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            } else {
                try {
                    // Purchase can throw JSONException on malformed data. That case is reported as
                    // IABHELPER_BAD_RESPONSE.
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
                } catch (Exception ex) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
        }
        return true;
    }

    public void dispose() {
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound. That case is only logged, so dispose can be called more than once.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Billing service was not bound");
            }
        }
        // After this, every operation reports "not set up" until startSetup runs again.
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** True when the signature is the purchase data's RSA signature by the store account's key. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // An empty key or signature gives false before any crypto runs. This is how
        // queryInventory's "" placeholder gets rejected.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is an X.509 SubjectPublicKeyInfo in Base64, and it is decoded again on every
            // call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string. This is why Purchase
            // keeps the original text: re-serialized JSON would no longer verify.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            Log.e(TAG, "Signature check failed", ex);
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        // A null bundle or a missing key counts as OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        // The service may store the code as an Integer or a Long. For example, a Long 6L becomes
        // 6.
        return code instanceof Long ? (int) (long) (Long) code : (Integer) code;
    }

    private static void checkResponse(Bundle bundle, String operation) throws IabException {
        int response = getResponseCode(bundle);
        // The message names the operation, for example "getSkuDetails failed.", while the
        // IabResult keeps the service's code.
        if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(new IabResult(response, operation + " failed."));
    }

    private void logDebug(String message) {
        // Silent unless enableDebugLogging(true) was called.
        if (mDebugLog) Log.d(TAG, message);
    }
}
