/*
 * Covers two start-up and recording paths. In the first, an .aac file in internal storage before
 * launch brings up the transfer dialog, gets copied into VARecorder, and is not copied again on a
 * later launch. In the second, auto folder is turned on after a purchase, and each power-on of the
 * recording service records into its own new DIR_ folder named after the current second, with a
 * suffix if that name is already taken.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Fragments.FolderListFragment;
import com.telrenor.varecorder.Services.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TransferAndAutoFolderTest {

    @Test
    public void oldAacFilesAreCopiedOnceAfterAnUpdate() throws Exception {
        // The file is written before Phone.start, so the launch finds it already there.
        File old = new File(Phone.prepare().getFilesDir(), "rec-2019_05_06.aac");
        Files.write(old.toPath(), new byte[]{1, 2, 3, 4});
        MainActivity activity = Phone.start();
        AlertDialog transfer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.transferFiles), shadowOf(transfer).getTitle().toString());

        File copy = new File(activity.getExternalFilesDir(null), "VARecorder/rec-2019_05_06.aac");
        // Polls at most 200 times, each a 5 ms sleep followed by running pending work, so the
        // dialog has about a second of wall time to close before the asserts below fail.
        for (int i = 0; i < 200 && transfer.isShowing(); i++) {
            Thread.sleep(5);
            Phone.idle();
        }
        assertFalse(transfer.isShowing());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(copy.toPath()));

        // Deleting the copy means a second copy would show up again if the next launch repeated
        // the transfer.
        copy.delete();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        // The latest dialog is still the first one, so the second launch opened no new transfer
        // dialog.
        assertSame(transfer, ShadowAlertDialog.getLatestDialog());
        assertFalse(copy.exists());
        again.finish();
    }

    @Test
    public void autoFolderRecordsEachStartIntoANewFolder() throws Exception {
        Microphone mic = new Microphone(22050);
        MainActivity activity = Phone.start();
        // The purchase is made first, then auto folder is switched on in settings and the screen
        // is left with Back.
        PurchaseTest.buy(activity);
        Phone.tap(activity, R.id.settingsBtn);
        Phone.tap(activity, R.id.auto_folder);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Phone.idle();
        TextView currentFolder = activity.findViewById(R.id.currentFolder);
        // Until recording starts, the folder line shows the waiting text instead of a folder name.
        assertEquals(activity.getString(R.string.auto_folder_waiting), currentFolder.getText().toString());

        ServiceController<RecordingService> service = RecordingTest.powerOn(activity);
        String folder = FolderListFragment.readTheCurrentFolder(activity);
        assertTrue(folder, folder.startsWith("DIR_"));
        assertEquals(activity.getString(R.string.currentFolder) + "  " + folder, currentFolder.getText().toString());
        mic.say(Phone.tone(4000, 3000));
        mic.settle();
        RecordingTest.powerOff(activity, service);
        // After power-off the first folder holds exactly one clip, and the line goes back to the
        // waiting text.
        assertEquals(1, RecordingTest.clips(activity, folder).length);
        assertEquals(activity.getString(R.string.auto_folder_waiting), currentFolder.getText().toString());

        // Started again within the same second as an earlier run (its folder is made here for the
        // seconds to come): a new folder all the same, and both clips stay.
        SimpleDateFormat second = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.US);
        // Makes folders for now, now+1 s and now+2 s, so the second of the next power-on probably
        // falls on a taken name. For example, now at 12:00:05 gives DIR_…__12_00_05, _06 and _07.
        // The expected new name is that taken name plus _2.
        long now = System.currentTimeMillis();
        for (int s = 0; s < 3; s++) {
            new File(activity.getExternalFilesDir(null), "DIR_" + second.format(new Date(now + s * 1000))).mkdirs();
        }
        service = RecordingTest.powerOn(activity);
        String next = FolderListFragment.readTheCurrentFolder(activity);
        assertTrue(next, next.startsWith("DIR_") && next.endsWith("_2"));
        mic.say(Phone.tone(4000, 3000));
        mic.settle();
        RecordingTest.powerOff(activity, service);
        // The earlier folder still holds its one clip, so the new run neither wrote into it nor
        // replaced it.
        assertEquals(1, RecordingTest.clips(activity, folder).length);
        assertEquals(1, RecordingTest.clips(activity, next).length);
    }
}
