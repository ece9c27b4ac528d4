// Stand-in for the app store's in-app billing service (the store is a host that is not rebuilt here): the
// IInAppBillingService Binder that the host hands to the app when it binds the billing Intent. Billing is
// supported, the editions' SKUs have titles and prices, nothing is owned, and the purchase screen ends
// without a payment, always.
package standin.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {
    /** The action of the store's purchase screen, which BUY_INTENT starts. */
    public static final String PURCHASE_ACTION = "standin.billing.PURCHASE";
    /** The purchase screen's result code: it closes without a payment. */
    public static final int PURCHASE_RESULT_CODE = Activity.RESULT_CANCELED;

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;

    private final Context mContext;
    /** SKU to {title, price}. */
    private final Map<String, String[]> mCatalogue = new LinkedHashMap<>();

    public BillingStandIn(Context context) {
        mContext = context.getApplicationContext();
        mCatalogue.put("advanced_version", new String[] { "DomoPad Advanced", "$2.99" });
        mCatalogue.put("advanced_version_free", new String[] { "DomoPad Advanced (discount code)", "$0.00" });
        mCatalogue.put("professional_version", new String[] { "DomoPad Professional", "$5.99" });
        mCatalogue.put("professional_version_free", new String[] { "DomoPad Professional (discount code)", "$0.00" });
        mCatalogue.put("ultimate_version", new String[] { "DomoPad Ultimate", "$9.99" });
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (int i = 0; skus != null && i < skus.size(); i++) {
            String[] item = mCatalogue.get(skus.get(i));
            if (item == null) continue;
            try {
                details.add(new JSONObject().put("productId", skus.get(i)).put("type", type)
                        .put("title", item[0]).put("price", item[1]).toString());
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
        Bundle answer = response(RESPONSE_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) return response(RESPONSE_ITEM_UNAVAILABLE);
        Intent purchaseScreen = new Intent(PURCHASE_ACTION).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(RESPONSE_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /** Nothing is owned: the lists are empty. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(RESPONSE_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    /** The data the purchase screen returns with PURCHASE_RESULT_CODE: the user left it without paying. */
    public static Intent purchaseResult() {
        return new Intent().putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
