// Stand-in for the store's billing library, which no registry here serves (see README).
// A store kept on this device: every flow comes back unpaid (USER_CANCELED) unless a test's own
// call to setPaysForTests has set it to pay; what was paid is kept and answered as the history.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static boolean pays = false;

    public static void setPaysForTests(boolean value) {
        pays = value;
    }

    private final SharedPreferences store;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The real builder's build() throws unless pending purchases were enabled, but here this
         * does nothing and build() never checks.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Answers OK at once, before startConnection returns, whereas the real client binds to the
        // store's service and answers later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Object json : store.getAll().values()) {
            try {
                if (new JSONObject((String) json).getString("type").equals(skuType)) {
                    records.add(new PurchaseHistoryRecord((String) json));
                }
            } catch (JSONException e) {
            }
        }
        historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            // Every requested SKU gets details whether or not a store knows it, whereas the real
            // library leaves out products it cannot find.
            details.add(new SkuDetails(sku, params.type));
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!pays) {
            // Unless setPaysForTests(true) was called, no purchase screen appears and the listener
            // hears USER_CANCELED before this call returns.
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return new BillingResult(BillingResponseCode.OK);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("productId", params.skuDetails.sku)
                    .put("type", params.skuDetails.type)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.edit().putString(json.optString("purchaseToken"), json.toString()).apply();
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(new Purchase(json)));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        mark(params.purchaseToken, "consumed");
        consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener acknowledgeListener) {
        mark(params.purchaseToken, "acknowledged");
        acknowledgeListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    private void mark(String purchaseToken, String state) {
        if (!store.contains(purchaseToken)) return;
        try {
            JSONObject json = new JSONObject(store.getString(purchaseToken, "")).put(state, true);
            store.edit().putString(purchaseToken, json.toString()).apply();
        } catch (JSONException e) {
        }
    }
}
