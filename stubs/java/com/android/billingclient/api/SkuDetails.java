// Stand-in for the store's billing library, which no registry here serves (see README).
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }
}
