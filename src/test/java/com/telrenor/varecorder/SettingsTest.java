/*
 * Checks the settings screen through the real activity: the sample-rate and sensitivity radios
 * saved to preferences, the label and index dialogs with filtered input, and the storage, help,
 * share, contact and install buttons. openSettings starts the app and taps the settings button,
 * and typeAndConfirm drives a text dialog one key at a time. The sample-rate test also records a
 * clip with RecordingTest's helpers to see that the saved rate is used.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Fragments.SettingsFragment;
import com.telrenor.varecorder.Services.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static MainActivity openSettings() {
        MainActivity activity = Phone.start();
        Phone.tap(activity, R.id.settingsBtn);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into the dialog's field and confirms; returns the field's text as typed. */
    private static String typeAndConfirm(MainActivity activity, int buttonId, String keys) {
        // The latest dialog is taken as the one the tap opened, and the first EditText found in
        // its decor view is its field.
        Phone.tap(activity, buttonId);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = Phone.find(dialog.getWindow().getDecorView(), EditText.class);
        Phone.type(field, keys);
        // The text is read before confirming; because each key goes through the field's filters,
        // it can differ from keys.
        String typed = field.getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        return typed;
    }

    @Test
    public void sampleRateIsSavedAndTheNextClipCarriesIt() throws Exception {
        // The microphone uses 11025 as well, so its clock steps match the rate chosen below.
        Microphone mic = new Microphone(11025);
        MainActivity activity = openSettings();
        Phone.tap(activity, R.id.radioButton11k);
        // Preferences file MySharedPref, key samplerate, mode 0 (private).
        assertEquals(11025, activity.getSharedPreferences("MySharedPref", 0).getInt("samplerate", 0));
        // Back leads to the record screen, where powerOn finds the record button.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Phone.idle();
        assertEquals(R.id.recordFragment, Phone.nav(activity).getCurrentDestination().getId());

        ServiceController<RecordingService> service = RecordingTest.powerOn(activity);
        mic.say(Phone.tone(2000, 3000));
        mic.settle();
        RecordingTest.powerOff(activity, service);
        // The clip's header rate at offset 24 is the saved 11025.
        assertEquals(11025, RecordingTest.closedWav(RecordingTest.clips(activity, "VARecorder")[0]).getInt(24));

        Phone.tap(activity, R.id.settingsBtn);
        Phone.tap(activity, R.id.radioButton22k);
        // Reopening settings and choosing 22k replaces the saved rate.
        assertEquals(22050, activity.getSharedPreferences("MySharedPref", 0).getInt("samplerate", 0));
    }

    @Test
    public void sensitivityRadiosSaveTheirLevels() {
        MainActivity activity = openSettings();
        Phone.tap(activity, R.id.radioButtonH);
        // H saves 10 and shows a toast, L saves 30 and M saves 20.
        assertEquals(10, SettingsFragment.readSensitivityLevel(activity));
        assertEquals(activity.getString(R.string.reminder_noise_too_sensitive), ShadowToast.getTextOfLatestToast());
        Phone.tap(activity, R.id.radioButtonL);
        assertEquals(30, SettingsFragment.readSensitivityLevel(activity));
        Phone.tap(activity, R.id.radioButtonM);
        assertEquals(20, SettingsFragment.readSensitivityLevel(activity));
    }

    @Test
    public void labelAndIndexDialogsFilterTheirInputAndFallBackToDefaults() {
        MainActivity activity = openSettings();
        // The '!' is dropped, while the underscore and the space are kept.
        assertEquals("My_Label 2", typeAndConfirm(activity, R.id.rename_label_btn, "My_Label! 2"));
        assertEquals("My_Label 2", SettingsFragment.readQuickLabel(activity));
        assertEquals("My_Label 2", text(activity, R.id.my_quick_label));
        // An empty label falls back to the default label string.
        typeAndConfirm(activity, R.id.rename_label_btn, "");
        assertEquals(activity.getString(R.string.default_quick_label), SettingsFragment.readQuickLabel(activity));

        // The letter and the final 6 are dropped, leaving five digits: 12a3456 gives 12345.
        assertEquals("12345", typeAndConfirm(activity, R.id.index_btn, "12a3456"));
        assertEquals(12345, SettingsFragment.readIndex(activity));
        assertEquals("12345", text(activity, R.id.index_number));
        // An empty index saves 0.
        typeAndConfirm(activity, R.id.index_btn, "");
        assertEquals(0, SettingsFragment.readIndex(activity));
    }

    @Test
    public void storageHelpShareContactAndInstallButtons() {
        MainActivity activity = openSettings();
        // The 1 GiB free that Phone.prepare registers shows as 1,024MB.
        assertEquals("1,024MB", text(activity, R.id.storage_size));

        Phone.tap(activity, R.id.helpBtn);
        assertEquals(activity.getString(R.string.how_to_use),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

        Phone.tap(activity, R.id.shareAppBtn);
        // Sharing the app goes through a chooser that wraps a plain-text ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());

        Phone.tap(activity, R.id.contactUsBtn);
        // No email app is installed in the test, so a toast says so.
        assertEquals(activity.getString(R.string.no_email_clients_installed), ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which sends the install button to its not-found toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        Phone.tap(activity, R.id.btn_install_new_app);
        assertEquals(activity.getString(R.string.unable_find_app), ShadowToast.getTextOfLatestToast());
    }
}
