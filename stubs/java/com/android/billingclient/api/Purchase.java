// Stand-in for the store's billing library, which no registry here serves (see README).
package com.android.billingclient.api;

import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String originalJson;
    private final JSONObject json;

    Purchase(JSONObject json) {
        this.originalJson = json.toString();
        this.json = json;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }
}
