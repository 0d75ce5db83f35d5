package com.telrenor.varecorder.In_app_purchase;

import com.android.billingclient.api.SkuDetails;

public interface Listener {
    /**
     * Receives a billing library SkuDetails plus its price and description as separate strings.
     */
    void onReceiveSku(SkuDetails skuDetails,String skuPrice,String skuDesc);
    void isPurchased(boolean isPurchased);
    void onPurchasedStatusUpdated(String message);
}
