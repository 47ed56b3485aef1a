/*
 * Wraps a Google Play Billing client for a Cocos2d-x game and reports billing outcomes to Lua
 * through IabInterface. The client is built and its connection started from onCreate or
 * initialize, and this same object receives every listener callback: onBillingSetupFinished marks
 * the bean ready, replays owned purchases and reports setup. queryIventory caches SkuDetails that
 * purchase later looks up by product id. purchase sets an in-flight flag that onPurchasesUpdated
 * clears, and consume finishes a purchase token. Each reported purchase is flattened into one JSON
 * string with fixed keys before it is handed to Lua.
 */
package com.selratra.payment.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.selratra.base.framework.Cocos2dxApp;
import com.selratra.base.framework.IBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the billing listener interfaces itself, so each async call passes this and all
 * results come back to these methods; IabInterface reaches the instance through
 * Cocos2dxApp.getContext().getIabBean().
 */
public class IabBean implements IBean, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, ConsumeResponseListener {

    private static volatile BillingClient INSTANCE;
    private static final String TAG = "IabBean";
    private static final int REQUEST_CODE = 485451345;
    private String base64EncodePublicKey;
    private boolean isDebug;

    /**
     * Null until onCreate or initialize builds it. Most methods below dereference it without a
     * check, so they must run after one of those two.
     */
    private BillingClient billingClient;

    /**
     * Maps product id to SkuDetails and is filled by onSkuDetailsResponse. Later queries add or
     * overwrite entries and nothing removes them. purchase reads this map, so a product must have
     * come back from queryIventory before it can be bought.
     */
    public Map<String, SkuDetails> skusWithSkuDetails = new HashMap<String, SkuDetails>();
    /**
     * Set true only after a successful setup, and set back to false by destroyRunnable.
     */
    private boolean isInitialized = false;
    /**
     * True only when the in-app-items-on-VR feature check returned OK during setup.
     */
    private boolean isSupport = false;
    private List<String> goodsList = null;
    /**
     * Blocks a second purchase launch while one is open; it is cleared in onPurchasesUpdated or
     * when launching throws.
     */
    private boolean isPurchasing = false;
    /**
     * Product id of the purchase in flight. It is cleared on ITEM_ALREADY_OWNED and on launch
     * failure, and not on other outcomes.
     */
    private String purchasingGoodsId = null;

    /**
     * Clears the three status flags and leaves billingClient as it is. It also removes any pending
     * post of itself from the main handler, as initialize does.
     */
    private Runnable destroyRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "destroyRunnable call");
            isInitialized = false;
            isPurchasing = false;
            isSupport = false;
            Cocos2dxApp.getContext().getMainHandler().removeCallbacks(destroyRunnable);
        }
    };

    /**
     * Only stores the arguments; no billing client exists until onCreate or initialize runs.
     */
    public IabBean(String base64EncodePublicKey, boolean isDebug) {
        this.base64EncodePublicKey = base64EncodePublicKey;
        this.isDebug = isDebug;
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        // Builds the client once, with this as purchases listener and pending purchases enabled,
        // then starts the async connection whose result arrives in onBillingSetupFinished. A later
        // call does nothing because billingClient is already set.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(Cocos2dxApp.getContext()).setListener(this).enablePendingPurchases().build();
            if (!billingClient.isReady()) {
                Log.d(TAG, "BillingClient: Start connection...");
                billingClient.startConnection(this);
            }
        }
    }

    public void onStart(Activity activity) {}

    public void onRestart(Activity activity) {}

    public void onResume(Activity activity) {}

    public void onPause(Activity activity) {}

    public void onStop(Activity activity) {}

    public void onDestroy(Activity activity) {
        // Ends a ready connection, then resets the flags. The field billingClient is not set back
        // to null here.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
        // Runs the reset directly on the calling thread instead of posting it.
        destroyRunnable.run();
    }

    public void onSaveInstanceState(Activity activity, Bundle bundle) {}

    public void onRestoreInstanceState(Activity activity, Bundle bundle) {}

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}


    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isSupport() {
        return isSupport;
    }


    //调用初始化获取所有收据
    public void initialize() {

        // Cancels a queued destroyRunnable so it cannot clear the flags after a new setup has set
        // them.
        Cocos2dxApp.getContext().getMainHandler().removeCallbacks(destroyRunnable);
        // Same construction as onCreate; whichever of the two runs first creates the client and
        // the other one does nothing.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(Cocos2dxApp.getContext()).setListener(this).enablePendingPurchases().build();
            if (!billingClient.isReady()) {
                Log.d(TAG, "BillingClient: Start connection...");
                billingClient.startConnection(this);
            }
        }

    }

    //查询购买
    public void  queryPurchases() {
        // Reads the in-app purchases the client already knows about and sends each PURCHASED one
        // to the Lua deliver callback, one call per purchase. onBillingSetupFinished calls it, so
        // purchases still owned at startup reach Lua again.
        Log.d(TAG, "queryPurchases:" );
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        List<Purchase> purchases = result.getPurchasesList();

        int code = result.getResponseCode();
        Log.d(TAG, "responseCode:" + code);
        // Any code other than OK sends nothing to Lua.
        if (code == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "queryPurchases: succ");
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Pending purchases are not delivered.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        JSONObject json = new JSONObject();
                        try {
                            Log.d(TAG, "queryPurchases sku = " + purchase.getSku());
                            String oldOriginalJson = purchase.getOriginalJson();
                            // replaceAll takes a regex, but this pattern has no special
                            // characters, so it renames every occurrence of the account-id key to
                            // developerPayload inside the raw JSON; purchase() filled that field
                            // with the uid, paymentId and channel string.
                            String newOriginalJson = oldOriginalJson.replaceAll("obfuscatedAccountId", "developerPayload");
                            json.put("purchaseTime", purchase.getPurchaseTime());
                            json.put("developerPayload", purchase.getDeveloperPayload());
                            json.put("orderId", purchase.getOrderId());
                            json.put("originalJson", newOriginalJson);
                            json.put("packageName", purchase.getPackageName());
                            json.put("signature", purchase.getSignature());
                            json.put("sku", purchase.getSku());
                            json.put("token", purchase.getPurchaseToken());
                            json.put("purchaseState", purchase.getPurchaseState());
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        // Runs even after a failed put, so Lua then gets the object with only the
                        // keys put before the exception.
                        IabInterface.callLuaDeliverCallback(json.toString());
                    }
                }
            }
        }
    }

    //获取商品详情 异步调用
    public void queryIventory(String[] productIds) {
        // A client that is not ready is only logged; the query below is still sent.
        if (billingClient.isReady() != true) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        // Arrays.asList wraps the caller's array; for the input "a,b" split by IabInterface the
        // list is [a, b]. The answer arrives later in onSkuDetailsResponse.
        goodsList = Arrays.asList(productIds);

        SkuDetailsParams.Builder skusDetails = SkuDetailsParams.newBuilder();
        skusDetails.setSkusList(goodsList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skusDetails.build(),this);
    }

    /**
     * Opens the Play purchase screen when the client is ready and no purchase is in flight;
     * otherwise it returns with no Lua callback. orderId is accepted but not used.
     */
    public void purchase(String orderId, String paymentId, String productId, String userId, String channelId) {

        if (billingClient.isReady() == true && !isPurchasing) {

            try {
                SkuDetails skuDetails = null;
                // The size check only skips the lookup when the cache is empty; an uncached
                // productId also gives null from get.
                if (skusWithSkuDetails.size() != 0) {
                    skuDetails = skusWithSkuDetails.get(productId);
                }

                // Packs user, payment and channel ids into the account-id field, for example
                // uid=42&paymentId=p7&channel=gp; the returned purchase JSON later shows that key
                // renamed to developerPayload.
                String paramData = String.format("uid=%s&paymentId=%s&channel=%s", userId, paymentId, channelId);

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(paramData)
                        .build();

                // Set before launching, so a second call made while the flow starts is rejected.
                isPurchasing = true;
                purchasingGoodsId = productId;
                BillingResult billingResult = billingClient.launchBillingFlow(Cocos2dxApp.getContext(), billingFlowParams);

                // The launch result is only logged; isPurchasing stays set until
                // onPurchasesUpdated runs.
                int code = billingResult.getResponseCode();
                String msg = billingResult.getDebugMessage();
                Log.d(TAG, "launchBillingFlow: BillingResponse " + code + " " + msg);


            } catch (Exception e) {
                // Any exception from building the params or launching undoes the in-flight state
                // and reports fail to Lua.
                isPurchasing = false;
                Log.d(TAG, "Exception message" + e.getMessage());
                purchasingGoodsId = null;
                IabInterface.callLuaPurchaseCallback("fail");
            }


        }

    }

    /**
     * 消耗掉一个已经消费的物品。
     *
     * @param purchaseToken
     */
    public void consume(String purchaseToken) {

        // Consumption is asynchronous and its result goes to onConsumeResponse. When the client is
        // not ready, or the call throws IllegalStateException, nothing is logged or reported.
        if (billingClient.isReady() == true) {
            try {
                Log.d(TAG, "consume purchaseToken = " + purchaseToken);
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                billingClient.consumeAsync(consumeParams, this);
            } catch (IllegalStateException e) {
            }

        }

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + code + " " + msg);

        // On OK the order is: mark initialized, replay owned purchases to the deliver callback,
        // probe VR support, then report true. Any other code reports false and leaves the flags
        // unchanged.
        if (code == BillingClient.BillingResponseCode.OK) {
            isInitialized = true;
            queryPurchases();

            // isSupport depends only on this feature check; a non-OK answer leaves it false while
            // setup still reports true.
            BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR);
            code = result.getResponseCode();
            msg = result.getDebugMessage();
            if (code == BillingClient.BillingResponseCode.OK) {
                isSupport = true;
            }

            IabInterface.callLuaSetupCallback(true);

        }else{
            IabInterface.callLuaSetupCallback(false);
        }

    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; no reconnect is started and isInitialized stays true.
        Log.d(TAG, "onBillingServiceDisconnected" );
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            IabInterface.callLuaQueryIventoryCallback("fail");
            return ;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // An OK response with a null list logs a warning and sends neither succ nor fail
                // to Lua.
                if (skuDetailsList == null) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                }
                else {
                    // Entries are keyed by SKU id, the same id purchase looks up; an empty list
                    // still reports succ.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skusWithSkuDetails.put(skuDetails.getSku(), skuDetails);
                    }
                    Log.i(TAG, "onSkuDetailsResponse: count " + skusWithSkuDetails.size());

                    IabInterface.callLuaQueryIventoryCallback("succ");
                }
                break;
            // Every code other than OK reports fail and nothing is retried.
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                IabInterface.callLuaQueryIventoryCallback("fail");
                break;
        }

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cleared first, so every outcome, including a null result or a code the switch does not
        // handle, allows the next purchase.
        isPurchasing = false;

        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            IabInterface.callLuaPurchaseCallback("fail");
            return ;
        }


        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Purchase purchase = null;
        // Only the first purchase in the list is used, both for the OK case and for
        // ITEM_ALREADY_OWNED.
        if (purchases != null) {
            purchase = purchases.get(0);
        }

        Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage");
        // Codes other than the four cases below send no Lua callback; isPurchasing is still
        // cleared above.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                } else {
                    // Same nine keys and renamed originalJson as in queryPurchases, but sent to
                    // the purchase callback instead of the deliver callback.
                    JSONObject json = new JSONObject();
                    try {
                        String oldOriginalJson = purchase.getOriginalJson();
                        String newOriginalJson = oldOriginalJson.replaceAll("obfuscatedAccountId", "developerPayload");
                        json.put("purchaseTime", purchase.getPurchaseTime());
                        json.put("developerPayload", purchase.getDeveloperPayload());
                        json.put("orderId", purchase.getOrderId());
                        json.put("originalJson", newOriginalJson);
                        json.put("packageName", purchase.getPackageName());
                        json.put("signature", purchase.getSignature());
                        json.put("sku", purchase.getSku());
                        json.put("token", purchase.getPurchaseToken());
                        json.put("purchaseState", purchase.getPurchaseState());
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    IabInterface.callLuaPurchaseCallback(json.toString());
                }
                break;

            // A cancel sends the plain string fail, the same string as the other errors, so Lua
            // gets no separate cancel signal.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                IabInterface.callLuaPurchaseCallback("fail");
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                if(purchasingGoodsId != null) {
                    purchasingGoodsId = null;
                }

                // When the update carries a purchase, Lua first gets its JSON and then, below,
                // fail as a second purchase callback; without one it gets only fail.
                if (purchase != null) {
                    JSONObject json = new JSONObject();
                    try {
                        String oldOriginalJson = purchase.getOriginalJson();
                        String newOriginalJson = oldOriginalJson.replaceAll("obfuscatedAccountId", "developerPayload");
                        json.put("purchaseTime", purchase.getPurchaseTime());
                        json.put("developerPayload", purchase.getDeveloperPayload());
                        json.put("orderId", purchase.getOrderId());
                        json.put("originalJson", newOriginalJson);
                        json.put("packageName", purchase.getPackageName());
                        json.put("signature", purchase.getSignature());
                        json.put("sku", purchase.getSku());
                        json.put("token", purchase.getPurchaseToken());
                        json.put("purchaseState", purchase.getPurchaseState());
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    IabInterface.callLuaPurchaseCallback(json.toString());
                }

                IabInterface.callLuaPurchaseCallback("fail");
                break;


            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: " +
                        "Developer error means that Google Play " +
                        "does not recognize the configuration. If " +
                        "you are just getting started, make sure you have " +
                        "configured the application correctly in the " +
                        "Google Play Console. The SKU product ID " +
                        "must match and the APK you are using must be " +
                        "signed with release keys."
                );

                // Configuration errors also send the plain fail string.
                IabInterface.callLuaPurchaseCallback("fail");
                break;
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // The outcome is only logged; Lua is never told whether consumption worked.
        Log.d(TAG, "onConsumeResponse" );

        if (billingResult == null) {
            Log.d(TAG, "onConsumeResponse: null BillingResult");
            return ;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onConsumeResponse: $responseCode $debugMessage");
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.d(TAG, "onConsumeResponse: succ");
                break;
            default:
                Log.d(TAG, "onConsumeResponse: fail");
                break;
        }

    }
}
