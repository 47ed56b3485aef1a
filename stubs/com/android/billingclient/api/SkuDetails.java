// Stand-in for Google Play Billing, which no registry serves; the store itself is not rebuilt.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Takes the bare SKU, where the library's constructor parses a JSON string.
     */
    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
