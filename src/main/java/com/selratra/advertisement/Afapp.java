/*
 * Sets up AppsFlyer attribution when the process starts and gives the game helpers that send
 * purchase, level-up and named events to it. onCreate registers a listener whose callbacks only
 * log what they receive, then calls init with the dev key and starts tracking. The helpers use the
 * AppsFlyerLib singleton and take their context from Cocos2dxApp.getContext(). They therefore
 * depend on that activity being the current Cocos2d-x context, not on this Application.
 */
package com.selratra.advertisement;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.selratra.base.framework.Cocos2dxApp;

import java.util.HashMap;
import java.util.Map;

public class Afapp extends Application {
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    public static String TAG = "Afapp";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so the secondary dex files are loaded before
        // onCreate or any class from them is used.
        MultiDex.install(this);
    }
    /**
     * Builds the af_purchase value map with the currency fixed to "USD". For example, revenue 0.99
     * with cid "gem_pack" gives af_revenue=0.99 and af_content_id="gem_pack", with the float boxed
     * as a Float.
     */
    public void trackPurchaseEvent(float revenue, String cid, String contentType) {

        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_content_type", contentType);
        eventValue.put("af_content_id", cid);
        eventValue.put("af_currency","USD");

        Log.d(TAG, "eventValue = " + eventValue);
        AppsFlyerLib.getInstance().setDebugLog(true);
        // The static getContext casts the current Cocos2d-x activity, so this call needs a
        // Cocos2dxApp activity to have been created.
        AppsFlyerLib.getInstance().trackEvent(Cocos2dxApp.getContext().getApplicationContext(), "af_purchase", eventValue);
    }


    public void trackLevelUpEvent(int level) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_level", level);
        AppsFlyerLib.getInstance().trackEvent(Cocos2dxApp.getContext().getApplicationContext(), "af_level_achieved", eventValue);
    }

    public void trackNormalEvent(String eventName){
        // Sends only the event name; the value map is null.
        AppsFlyerLib.getInstance().trackEvent(Cocos2dxApp.getContext().getApplicationContext(),  eventName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // None of these callbacks change any state; conversion and attribution data are only
        // written to the log.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }
            public void onInstallConversionFailure(String errorMessage) {
                Log.d(TAG, "error getting conversion data: " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(TAG, "onConversionDataFail" +  errorMessage);
            }
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Log.d(TAG, "onConversionDataSuccess" +  conversionData);
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };
        Log.d(TAG, "Afapp onCreate");
        AppsFlyerLib.getInstance().setDebugLog(true);
        // init registers the key and listener with the singleton before startTracking begins the
        // session.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
