// Stand-in for Google Play Billing, which no registry serves; the store itself is not rebuilt.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
