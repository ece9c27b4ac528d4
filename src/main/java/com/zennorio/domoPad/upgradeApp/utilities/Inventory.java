/*
 * Holds the store's answer keyed by item id: item details in one map, verified purchases in the
 * other. IabHelper fills both through package-private adders, and callers read them by sku.
 * LinkedHashMap keeps the order in which items were added. The parcel layout is: the details
 * count, then each detail's JSON; then the purchase count, then each purchase's JSON and
 * signature. createFromParcel reads the values back in exactly that order and rebuilds the
 * objects.
 */
package com.zennorio.domoPad.upgradeApp.utilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the store reported: the details of the items asked for and the verified purchases.
 * Parcelable, so that the inventory query can broadcast it.
 */
public class Inventory implements Parcelable {
    /**
     * Keys come from each object's getSku. Adding a second entry with the same sku replaces the
     * first, and the count drops to match.
     */
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    /**
     * Package-private, so an Inventory can only be built in this package: by IabHelper's query or
     * by CREATOR.
     */
    Inventory() { }

    /**
     * Null for an item whose details were not asked for or not returned.
     */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

    void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }

    void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }

    public String getDebugSummary() {
        // For example, with one detail and no purchases this gives "Inventory: 1 item details
        // [sku], 0 purchases []".
        return String.format("Inventory: %d item details %s, %d purchases %s", mSkuMap.size(), mSkuMap.keySet(), mPurchaseMap.size(), mPurchaseMap.keySet());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each count is written before its entries, so the reader knows how many strings follow.
        // Changing this order breaks createFromParcel.
        out.writeInt(mSkuMap.size());
        for (SkuDetails details : mSkuMap.values()) {
            out.writeString(details.getJson());
        }
        out.writeInt(mPurchaseMap.size());
        for (Purchase purchase : mPurchaseMap.values()) {
            out.writeString(purchase.getOriginalJson());
            out.writeString(purchase.getSignature());
        }
    }

    public static final Parcelable.Creator<Inventory> CREATOR = new Parcelable.Creator<Inventory>() {
        public Inventory createFromParcel(Parcel in) {
            Inventory inventory = new Inventory();
            try {
                // i starts at the written count and counts down, so a count of zero reads no
                // entries.
                for (int i = in.readInt(); i > 0; i--) {
                    inventory.addSkuDetails(new SkuDetails(in.readString()));
                }
                for (int i = in.readInt(); i > 0; i--) {
                    // The JSON is read before the signature, the same order writeToParcel writes
                    // them.
                    inventory.addPurchase(new Purchase(in.readString(), in.readString()));
                }
            } catch (Exception ex) {
                // createFromParcel cannot throw a checked exception, so a JSONException from
                // parsing is wrapped unchecked.
                throw new IllegalStateException(ex);
            }
            return inventory;
        }

        public Inventory[] newArray(int size) {
            return new Inventory[size];
        }
    };
}
