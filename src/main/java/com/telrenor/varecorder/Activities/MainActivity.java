/*
 * Connects to Play Billing when the activity is created, loads the details of the in-app product
 * and checks which purchases are owned. Each purchase result, from the store query or from a new
 * purchase, is saved as a boolean in the "MySharedPref" preferences. The same result goes as a
 * string to the fragment registered through setOnDataListener and is broadcast locally as
 * "PurchasedStatus". A fragment that registers after the product details arrive gets them with the
 * next status update. readPurchaseStatus lets other screens read the saved flag without a billing
 * connection.
 */
package com.telrenor.varecorder.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telrenor.varecorder.R;
import com.telrenor.varecorder.Singleton;

import java.util.Collections;
import java.util.List;

/**
 * Hosts the navigation graph and keeps the Play Billing state. The registered fragment is told
 * when the product details are loaded and when the purchase state changes.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * The app's one in-app product.
     */
    static final String PRODUCT_ID = "vip_features";

    /**
     * Null until the product query succeeds; tellPurchaseStatus checks for null before handing it
     * on.
     */
    public List<SkuDetails> mySkuDetailsList = null;
    public BillingClient billingClient = null;
    /**
     * Holds one listener: setting a new one replaces the previous one, and null stops the
     * notifications.
     */
    private FragmentInterface onDataListener = null;

    public interface FragmentInterface {
        void sendDataMethod(String data);

        void updateBillingWhenReady(List<SkuDetails> skuDetailsList, BillingClient billingClient);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Singleton.getInstance();
        setContentView(R.layout.activity_main);

        // Registering the activity as listener sends the results of purchase flows to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // On a failed setup neither the product details nor the purchases are queried, so
                // the saved flag stays unchanged.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d("Billing", "setup failed: " + billingResult.getResponseCode());
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(PRODUCT_ID))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                // Runs alongside checkPurchase below, which does not wait for it. Whichever
                // finishes first, a registered fragment gets the details either here or through
                // tellPurchaseStatus.
                billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mySkuDetailsList = skuDetailsList;
                        if (onDataListener != null) {
                            onDataListener.updateBillingWhenReady(mySkuDetailsList, billingClient);
                        }
                    }
                });
                checkPurchase();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; the connection is not restarted here.
                Log.d("Billing", "service disconnected");
            }
        });
    }

    public void setOnDataListener(FragmentInterface listener) {
        onDataListener = listener;
    }

    /**
     * Asks the store for the owned in-app purchases and saves whether the product is among them.
     */
    public void checkPurchase() {
        // Inside the lambda, this is the activity, so the status goes to the activity's
        // preferences. A failed query returns early and leaves the saved flag as it was.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }
            // Any INAPP purchase in state PURCHASED counts and pending ones do not; an empty list
            // saves false.
            boolean owned = false;
            for (Purchase purchase : purchases) {
                owned |= purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            }
            savePurchaseStatus(this, owned);
            tellPurchaseStatus(owned);
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Buying an item that is already owned ends here, and re-querying brings the saved flag
        // back in step with the store.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            checkPurchase();
            return;
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        // Each completed purchase is acknowledged when it has not been yet and is then saved as
        // owned. Pending purchases are skipped and change nothing.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The acknowledgement result is only logged; the status below is saved as owned
                // whether or not it succeeds.
                billingClient.acknowledgePurchase(params,
                        result -> Log.d("Billing", "acknowledged: " + result.getResponseCode()));
            }
            savePurchaseStatus(this, true);
            tellPurchaseStatus(true);
        }
    }

    /**
     * Tells the registered fragment and the record screen's banner the saved purchase state, and
     * hands the fragment the product details again when they are loaded.
     */
    private void tellPurchaseStatus(boolean isPurchased) {
        if (onDataListener != null) {
            onDataListener.sendDataMethod(getString(isPurchased ? R.string.purchased : R.string.not_purchased));
            if (mySkuDetailsList != null) {
                onDataListener.updateBillingWhenReady(mySkuDetailsList, billingClient);
            }
        }
        Intent intent = new Intent("PurchasedStatus");
        intent.putExtra("isPurchased", isPurchased);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * commit writes synchronously and its success result is ignored; this is the key
     * readPurchaseStatus reads.
     */
    private static void savePurchaseStatus(Context context, boolean isPurchased) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MySharedPref", MODE_PRIVATE).edit();
        editor.putBoolean("isPurchased", isPurchased);
        editor.commit();
    }

    public static boolean readPurchaseStatus(Context context) {
        // Returns false until a purchase check has saved a value.
        return context.getSharedPreferences("MySharedPref", MODE_PRIVATE).getBoolean("isPurchased", false);
    }
}
