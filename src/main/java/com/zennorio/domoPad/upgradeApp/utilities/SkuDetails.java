/*
 * Parses one item description from the billing service for its id, price and title. It keeps the
 * raw JSON so that Inventory can write the item to a parcel and parse it again. Missing fields
 * become empty strings, and JSON that is not valid throws JSONException from the constructor.
 */
package com.zennorio.domoPad.upgradeApp.utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the store sells, as its billing service describes it in JSON.
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mPrice;
    private final String mTitle;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        // Kept as the text the service returns, not as a number.
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getSku() { return mSku; }

    public String getPrice() { return mPrice; }

    String getJson() { return mJson; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
