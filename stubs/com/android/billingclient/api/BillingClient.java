// Stand-in for Google Play Billing, which no registry serves; the store itself is not rebuilt.
// It keeps the owned items in memory and answers unpaid: a billing flow ends in USER_CANCELED
// unless a test's own call to setPurchasesApproved(true) lets it complete the sale.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without any check, while the library's build throws when no listener is set or
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /** The account's owned items, by SKU, shared by every client as the store would. */
    private static final Map<String, Purchase> owned = new ConcurrentHashMap<>();
    private static volatile boolean purchasesApproved = false;
    private static int orders = 0;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: whether a billing flow completes the sale instead of being cancelled. */
    public static void setPurchasesApproved(boolean approved) {
        purchasesApproved = approved;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ready at once and always OK, while the library connects to the Play Store service
     * asynchronously and can fail; onBillingServiceDisconnected is never called here.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The feature name is ignored: here every feature counts as supported once connected.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(owned.values()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        // Every requested SKU gets details, while the store returns only the products it knows.
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(result, ready ? details : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        Purchase purchase = owned.get(sku);
        int code;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (purchase != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (purchasesApproved) {
            code = BillingResponseCode.OK;
            purchase = newPurchase(sku, params.getObfuscatedAccountId());
            owned.put(sku, purchase);
        } else {
            code = BillingResponseCode.USER_CANCELED;
        }
        final BillingResult result = result(code);
        final List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        mainHandler.post(() -> listener.onPurchasesUpdated(result, purchases));
        return result;
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.getPurchaseToken();
        int code;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (owned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(token))) {
            code = BillingResponseCode.OK;
        } else {
            code = BillingResponseCode.ITEM_NOT_OWNED;
        }
        final BillingResult result = result(code);
        mainHandler.post(() -> consumeListener.onConsumeResponse(result, token));
    }

    private Purchase newPurchase(String sku, String accountId) {
        JSONObject json = new JSONObject();
        try {
            synchronized (BillingClient.class) {
                json.put("orderId", "GPA.STANDIN-" + (++orders));
            }
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 1);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", accountId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // An empty signature, whereas the store signs each purchase's JSON.
        return new Purchase(json.toString(), "");
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response " + code);
    }
}
