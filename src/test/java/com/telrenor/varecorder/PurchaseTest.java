package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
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

    static void buy(MainActivity activity) throws JSONException {
        Purchase purchase = new Purchase("{\"orderId\":\"o1\",\"productId\":\"vip_features\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        Phone.idle();
    }

    @Test
    public void unpaidStartShowsStoreUnreachableAndLocksAutoFolder() {
        MainActivity activity = Phone.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        activity.findViewById(R.id.settingsBtn).performClick();
        Phone.idle();
        assertEquals(activity.getString(R.string.not_connected_to_store),
                ((TextView) activity.findViewById(R.id.productName)).getText().toString());
        assertEquals(activity.getString(R.string.unknown),
                ((TextView) activity.findViewById(R.id.purchase_status)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBuy).getVisibility());

        Switch autoFolder = activity.findViewById(R.id.auto_folder);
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
        assertFalse(MainActivity.readPurchaseStatus(activity));

        buy(activity);
        assertTrue(MainActivity.readPurchaseStatus(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        activity.findViewById(R.id.settingsBtn).performClick();
        Phone.idle();
        Switch autoFolder = activity.findViewById(R.id.auto_folder);
        autoFolder.performClick();
        Phone.idle();
        assertTrue(autoFolder.isChecked());
        assertTrue(SettingsFragment.readAutoFolder(activity));
    }
}
