// Stand-in for the store's billing library, which no registry here serves (see README).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;

    PurchaseHistoryRecord(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
