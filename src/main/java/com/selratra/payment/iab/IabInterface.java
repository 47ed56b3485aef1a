/*
 * Static bridge between Lua and the IabBean held by Cocos2dxApp. Lua-facing methods look up the
 * bean and post the work to the background or main handler, and do nothing when no bean exists.
 * Lua functions are kept as integer handles, and each callLua method passes a string result
 * through runOnResume and then runOnGLThread before calling the stored handle.
 */
package com.selratra.payment.iab;

import android.util.Log;

import com.selratra.base.framework.Cocos2dxApp;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class IabInterface {

    public static String TAG = "IabInterface";

    // -1 means no Lua callback is registered
    private static int initializeCallback = -1;
    private static int queryIventoryCallback = -1;
    private static int purchaseCallback = -1;
    private static int deliverCallback = -1;

    /**
     * Bean creation is left to Cocos2dxApp with the key string; until it has run, every other
     * method here finds no bean and returns early or returns false.
     */
    public static void initIabBean(String pKey) {
        Cocos2dxApp.getContext().initIabBean(pKey);
    }

    /**
     * Returns false when no bean exists, the same answer as an unsupported feature.
     */
    public static boolean isSupport() {
        IabBean iab = Cocos2dxApp.getContext().getIabBean();
        if (iab != null) {
            return iab.isSupport();
        }
        return false;
    }

    public static boolean isInitialized() {
        IabBean iab = Cocos2dxApp.getContext().getIabBean();
        if (iab != null) {
            return iab.isInitialized();
        }
        return false;
    }

    public static void initialize() {
        Log.d(TAG, "initialize");
        final IabBean iab = Cocos2dxApp.getContext().getIabBean();
        if (iab != null) {
            // Runs initialize on the background handler after 50 ms; the setup result comes back
            // later through callLuaSetupCallback.
            Cocos2dxApp.getContext().getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    iab.initialize();
                }
            }, 50);
        }
    }

    public static void queryIventory(String productIds) {
        final IabBean iab = Cocos2dxApp.getContext().getIabBean();
        if (iab != null) {
            Log.d(TAG, productIds);
            // Splits without trimming, so "a, b" gives "a" and " b" as product ids.
            final String[] items = productIds.split(",");
            Cocos2dxApp.getContext().getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    iab.queryIventory(items);
                }
            });
        }
    }

    public static void purchase(final String orderId, final String paymentId, final String sku, final String uid, final String channel) {
        final IabBean iab = Cocos2dxApp.getContext().getIabBean();
        if (iab != null) {
            // Unlike the other calls this one is posted to the main handler, 64 ms later.
            Cocos2dxApp.getContext().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    iab.purchase(orderId, paymentId, sku, uid, channel);
                }
            }, 64);
        }
    }

    public static void consume(final String purchaseToken) {
        final IabBean iab = Cocos2dxApp.getContext().getIabBean();
        if (iab != null) {
            Cocos2dxApp.getContext().getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    iab.consume(purchaseToken);
                }
            });
        }
    }

    /**
     * Releases the Lua function held before storing the new handle; passing -1 only releases the
     * old one and leaves the slot at -1.
     */
    public static void setInitializeCallback(int callback) {
        if(initializeCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(initializeCallback);
            initializeCallback = -1;
        }
        if(callback != -1) {
            initializeCallback = callback;
        }
    }

    /**
     * Same release-then-store rule as setInitializeCallback.
     */
    public static void setQueryIventoryCallback(int callback) {
        if(queryIventoryCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(queryIventoryCallback);
            queryIventoryCallback = -1;
        }
        if(callback != -1) {
            queryIventoryCallback = callback;
        }
    }

    public static void setPurchaseCallback(int callback) {
        if(purchaseCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(purchaseCallback);
            purchaseCallback = -1;
        }
        if(callback != -1) {
            purchaseCallback = callback;
        }
    }

    public static void setDeliverCallback(int callback) {
        if(deliverCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(deliverCallback);
            deliverCallback = -1;
        }
        if(callback != -1) {
            deliverCallback = callback;
        }
    }
    public static void callLuaDeliverCallback(final String result) {

        // Returns without queuing anything when no callback is set, so results produced before
        // registration are dropped.
        if(deliverCallback == -1) {
            return;
        }

        // The handle field is read only when the inner runnable runs, so a callback replaced in
        // the meantime receives this result.
        Cocos2dxApp.getContext().runOnResume(new Runnable() {
            public void run() {
                Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(deliverCallback, result);
                    }
                });
            }
        });
    }

    public static void callLuaSetupCallback(final boolean success) {
        Log.d(TAG, "callLuaSetupCallback " + success);
        if(initializeCallback == -1) {
            return;
        }

        Cocos2dxApp.getContext().runOnResume(new Runnable() {
            @Override
            public void run() {
                Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The boolean reaches Lua as the string "true" or "false".
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(initializeCallback, String.valueOf(success));
                    }
                });
            }
        });

    }

    /**
     * products carries the status string succ or fail from IabBean, not product data.
     */
    public static void callLuaQueryIventoryCallback(final String products) {
        Log.d(TAG, "callLuaqueryIventoryCallback " + products);

        if(queryIventoryCallback == -1) {
            return;
        }

        Cocos2dxApp.getContext().runOnResume(new Runnable() {
            @Override
            public void run() {
                Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(queryIventoryCallback, products);
                    }
                });
            }
        });
    }

    /**
     * result is either a purchase JSON string or the plain string fail.
     */
    public static void callLuaPurchaseCallback(final String result) {
        Log.d(TAG, "callLuaPurchaseCallback " + result);

        if(purchaseCallback == -1) {
            return;
        }

        Cocos2dxApp.getContext().runOnResume(new Runnable() {
            @Override
            public void run() {
                Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(purchaseCallback, result);
                    }
                });
            }
        });
    }
}
