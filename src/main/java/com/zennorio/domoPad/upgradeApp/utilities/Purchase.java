/*
 * Parses one purchase record from the billing service for its item id and developer payload. It
 * keeps the exact JSON and signature so that Inventory can write the purchase to a parcel and
 * rebuild it. Keys that are missing become "" through optString, and JSON that is not valid throws
 * JSONException from the constructor.
 */
package com.zennorio.domoPad.upgradeApp.utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought in the store: the billing service's JSON purchase data and its signature.
 */
public class Purchase {
    /**
     * The original string is kept unchanged because the purchase signature covers its exact bytes.
     */
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // An empty productId would become Inventory's map key "".
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() { return mSku; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    String getOriginalJson() { return mOriginalJson; }

    String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
