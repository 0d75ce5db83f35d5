/*
 * Checks how a purchase reaches MainActivity and what it changes: the ad banner, the settings
 * screen's product text, status and buy button, and the auto-folder switch. A purchase arrives
 * either through onPurchasesUpdated, as buy does, or through checkPurchase querying a billing
 * client replaced by OwnedStore. OK, purchase and buy are package-visible so other tests can
 * unlock paid features first. Each test starts the activity with Phone.start and idles the main
 * looper after each action before it checks the screen.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Fragments.SettingsFragment;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * A result carrying only the OK response code, returned by every stubbed call below.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    /**
     * The Purchase constructor parses this JSON, which has purchaseState 0 and acknowledged false,
     * and declares JSONException.
     */
    static Purchase purchase() throws JSONException {
        return new Purchase("{\"orderId\":\"o1\",\"productId\":\"vip_features\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
    }

    /**
     * Calls the activity's purchases-updated callback with one owned purchase, then idles so that
     * the UI updates posted to the main looper have run.
     */
    static void buy(MainActivity activity) throws JSONException {
        activity.onPurchasesUpdated(OK, Collections.singletonList(purchase()));
        Phone.idle();
    }

    /** The test's own store: it owns the product and answers only the purchase query. */
    static class OwnedStore extends BillingClient {
        /**
         * Answers at once on the calling thread, so the listener has already run when
         * checkPurchase returns; a JSONException becomes a test failure.
         */
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            try {
                listener.onQueryPurchasesResponse(OK, Collections.singletonList(purchase()));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        /**
         * The other overrides report a connected, ready client and OK, or do nothing; none of them
         * calls a listener, and queryPurchases returns null.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return OK; }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return OK; }
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
        @Override public void startConnection(BillingClientStateListener l) { }
        @Override public boolean isReady() { return true; }
    }

    @Test
    public void ownedPurchaseFoundByCheckPurchaseHidesBannerAtOnce() {
        MainActivity activity = Phone.start();
        // The client is replaced after Phone.start has finished, and checkPurchase is then called
        // directly on the activity.
        activity.billingClient = new OwnedStore();
        activity.checkPurchase();
        Phone.idle();
        // The stored purchase status reads true, and the banner is gone without a restart.
        assertTrue(MainActivity.readPurchaseStatus(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void purchaseOnSettingsScreenWithDetailsLoadedHidesBuyButton() throws JSONException {
        MainActivity activity = Phone.start();
        // Product details are put in by hand; with them the buy button shows, while in the unpaid
        // test, which has none, it stays gone.
        activity.mySkuDetailsList = Collections.singletonList(new SkuDetails("{\"productId\":\"vip_features\","
                + "\"type\":\"inapp\",\"title\":\"VIP\",\"price\":\"$1.99\"}"));
        activity.findViewById(R.id.settingsBtn).performClick();
        Phone.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBuy).getVisibility());

        // The purchase is reported while the settings screen is showing, and that screen updates
        // in place.
        buy(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBuy).getVisibility());
        assertEquals(activity.getString(R.string.purchased),
                ((TextView) activity.findViewById(R.id.purchase_status)).getText().toString());
    }

    @Test
    public void unpaidStartShowsStoreUnreachableAndLocksAutoFolder() {
        MainActivity activity = Phone.start();
        // With no purchase the banner is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        activity.findViewById(R.id.settingsBtn).performClick();
        Phone.idle();
        assertEquals(activity.getString(R.string.not_connected_to_store),
                ((TextView) activity.findViewById(R.id.productName)).getText().toString());
        assertEquals(activity.getString(R.string.unknown),
                ((TextView) activity.findViewById(R.id.purchase_status)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBuy).getVisibility());

        Switch autoFolder = activity.findViewById(R.id.auto_folder);
        // While unpaid, the switch does not turn on, the saved setting stays false, and a dialog
        // is showing instead.
        autoFolder.performClick();
        Phone.idle();
        assertFalse(autoFolder.isChecked());
        assertFalse(SettingsFragment.readAutoFolder(activity));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
    }

    @Test
    public void reportedPurchaseUnlocksPaidFeaturesAndHidesBanner() throws JSONException {
        MainActivity activity = Phone.start();
        // A fresh start reads back as not purchased.
        assertFalse(MainActivity.readPurchaseStatus(activity));

        buy(activity);
        assertTrue(MainActivity.readPurchaseStatus(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        activity.findViewById(R.id.settingsBtn).performClick();
        Phone.idle();
        Switch autoFolder = activity.findViewById(R.id.auto_folder);
        // Once the purchase is reported, the same click checks the switch and saves it.
        autoFolder.performClick();
        Phone.idle();
        assertTrue(autoFolder.isChecked());
        assertTrue(SettingsFragment.readAutoFolder(activity));
    }
}
