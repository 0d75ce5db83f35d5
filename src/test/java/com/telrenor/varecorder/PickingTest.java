/*
 * Drives the recordings list's pick screens for merge, share and delete through the real activity,
 * and checks their results on disk, in the started intents and in the list's title. openFromList
 * writes two WAVs into the app's VARecorder folder, starts the app, opens the list and picks one
 * options-menu item. pick then clicks list rows and the action button. Only the merge tests first
 * report a purchase through PurchaseTest.buy. Every step idles the main looper through Phone, so
 * the asserts see the finished screen.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.telrenor.varecorder.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickingTest {

    /**
     * Set by openFromList and read by the asserts; older has both the earlier name and the lower
     * last-modified time, 1000 against 2000.
     */
    private File folder;
    private File older;
    private File newer;

    /** Two recordings in the default folder, then the app's recordings list and one of its menu items. */
    private MainActivity openFromList(int menuItem, boolean paid) throws Exception {
        // prepare runs here so the external files dir exists before the files are written;
        // Phone.start calls prepare again, which clears FileProvider's cache and registers stats
        // but does not touch these files.
        folder = new File(Phone.prepare().getExternalFilesDir(null), "VARecorder");
        // 300 samples of +900/-900 give 600 data bytes, a 644-byte file.
        older = Phone.wav(folder, "2026_01_02__10_00_01.wav", 11025, Phone.tone(300, 900), 1000);
        // 200 samples give 400 data bytes, a 444-byte file; the negative amplitude makes its first
        // sample -400, unlike older's.
        newer = Phone.wav(folder, "2026_01_02__10_00_09.wav", 11025, Phone.tone(200, -400), 2000);
        MainActivity activity = Phone.start();
        if (paid) {
            PurchaseTest.buy(activity);
        }
        // The list must be showing first, since Phone.menu clicks an item of the current screen's
        // options menu.
        Phone.tap(activity, R.id.record_list_btn);
        Phone.menu(activity, menuItem);
        return activity;
    }

    /**
     * Clicks each given row in the order given, then the action button, which Phone.tap follows
     * with an idle.
     */
    private static void pick(MainActivity activity, int... positions) {
        ListView list = activity.findViewById(R.id.pick_list_view);
        for (int position : positions) {
            shadowOf(list).performItemClick(position);
        }
        Phone.tap(activity, R.id.pick_action_btn);
    }

    @Test
    public void mergeJoinsPickedWavsOldestFirstIntoANewRecording() throws Exception {
        MainActivity activity = openFromList(R.id.mergeMultipleFiles, true);
        assertEquals(R.id.audioListMergeFragment, Phone.nav(activity).getCurrentDestination().getId());
        // Rows 0 and 1 are picked, and row 0 is newer (see the delete test); the data order
        // checked below shows that the merge puts the older file first anyway.
        pick(activity, 0, 1);
        assertEquals(R.id.audioListFragment, Phone.nav(activity).getCurrentDestination().getId());

        // After the two inputs are removed, the one name left must be the merged file, so the
        // folder holds exactly three.
        List<String> names = new ArrayList<>(Arrays.asList(folder.list()));
        names.removeAll(Arrays.asList(older.getName(), newer.getName()));
        assertEquals(1, names.size());
        assertTrue(names.get(0), names.get(0).matches("\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}\\.wav"));
        byte[] merged = Files.readAllBytes(new File(folder, names.get(0)).toPath());
        byte[] first = Files.readAllBytes(older.toPath());
        byte[] second = Files.readAllBytes(newer.toPath());
        // One 44-byte header plus both data parts: 44 + 600 + 400 = 1044 bytes.
        assertEquals(44 + first.length - 44 + second.length - 44, merged.length);
        // Bytes 44 to 644 of the merged file are older's data.
        assertArrayEquals(Arrays.copyOfRange(first, 44, first.length), Arrays.copyOfRange(merged, 44, first.length));
        // Bytes 644 to the end are newer's data.
        assertArrayEquals(Arrays.copyOfRange(second, 44, second.length), Arrays.copyOfRange(merged, first.length, merged.length));
        ByteBuffer header = ByteBuffer.wrap(merged).order(ByteOrder.LITTLE_ENDIAN);
        // With 1044 bytes, the RIFF size at offset 4 is 1036; offset 24 is the sample rate and
        // offset 40 the data size, 1000.
        assertEquals(merged.length - 8, header.getInt(4));
        assertEquals(11025, header.getInt(24));
        assertEquals(merged.length - 44, header.getInt(40));
        // The title shows the folder's file count in parentheses, now three.
        assertEquals("(3) " + activity.getString(R.string.app_default_folder), Phone.title(activity, R.id.recorded_files_tool));
    }

    @Test
    public void mergingOneFileOnlySaysSo() throws Exception {
        MainActivity activity = openFromList(R.id.mergeMultipleFiles, true);
        // A single pick is refused with a toast; the pick screen stays and no file is written.
        pick(activity, 0);
        assertEquals(activity.getString(R.string.pick_too_few), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.audioListMergeFragment, Phone.nav(activity).getCurrentDestination().getId());
        assertEquals(2, folder.list().length);
    }

    @Test
    public void shareSeveralStartsOneChooserWithBothUris() throws Exception {
        MainActivity activity = openFromList(R.id.shareMultipleFiles, false);
        assertEquals(R.id.audioListShareFragment, Phone.nav(activity).getCurrentDestination().getId());
        pick(activity, 0, 1);

        // Sharing starts a chooser that wraps an ACTION_SEND_MULTIPLE intent granting read access
        // to its Uris.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            // Each file is shared as a content Uri of the app's FileProvider authority, not as a
            // raw path.
            assertEquals("com.telrenor.varecorder.fileprovider", uri.getAuthority());
        }
        // The first Uri is older's and the second newer's.
        assertTrue(uris.get(0).getPath().endsWith(older.getName()));
        assertTrue(uris.get(1).getPath().endsWith(newer.getName()));
    }

    @Test
    public void deleteSeveralRemovesExactlyThePickedFilesAfterConfirming() throws Exception {
        MainActivity activity = openFromList(R.id.deleteMultiples, false);
        assertEquals(R.id.audioListEditFragment, Phone.nav(activity).getCurrentDestination().getId());
        // Row 0 is newer; nothing is removed until the dialog is confirmed.
        pick(activity, 0);
        assertTrue(newer.exists());

        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the files are checked.
        Phone.idle();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(R.id.audioListFragment, Phone.nav(activity).getCurrentDestination().getId());
        // Only older is left, so the count is one.
        assertEquals("(1) " + activity.getString(R.string.app_default_folder), Phone.title(activity, R.id.recorded_files_tool));
    }
}
