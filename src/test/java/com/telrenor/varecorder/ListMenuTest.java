/*
 * Robolectric tests of the recordings list's row and toolbar menus: quick label, label, share,
 * delete, delete all, play recent and show path. Setup writes two WAVs under VARecorder, older
 * with a bare timestamp name and newer labelled Old, so row 0 is newer and row 1 older. Each test
 * opens a row's popup or the toolbar menu through Phone and answers the resulting AlertDialog with
 * confirm. It then checks the folder's file names, the row text, the list title, or the latest
 * toast or dialog. The recent file is driven through the recentFilePath key in MySharedPref.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Fragments.FolderListFragment;
import com.telrenor.varecorder.Fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListMenuTest {

    private File folder;
    private File older;
    private File newer;

    @Before
    public void recordings() throws Exception {
        Context context = Phone.prepare();
        folder = new File(context.getExternalFilesDir(null), "VARecorder");
        // Modified times 1000 and 2000 put newer above older.
        older = Phone.wav(folder, "2026_01_02__10_00_01.wav", 11025, Phone.tone(1000, 500), 1000);
        newer = Phone.wav(folder, "Old_2026_01_02__10_00_09.wav", 11025, Phone.tone(1000, 500), 2000);
        Phone.knowMedia(context, older);
        Phone.knowMedia(context, newer);
    }

    private static void rowMenu(MainActivity activity, int position, int itemId) {
        // Opens that row's options popup, then picks the item by id.
        ListAndPlayerTest.row(activity, position).findViewById(R.id.item_options_btn).performClick();
        Phone.idle();
        Phone.popupItem(itemId);
    }

    private static void confirm(String input) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A null input skips typing, for dialogs that only confirm, such as delete.
        if (input != null) {
            Phone.type(Phone.find(dialog.getWindow().getDecorView(), EditText.class), input);
        }
        // The positive button applies the action, and idling lets the list refresh before the
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    private List<String> names() {
        // Order is not relied on; checks only ask whether a name is present.
        return Arrays.asList(folder.list());
    }

    @Test
    public void quickLabelAndRenameKeepTheTimePattern() {
        MainActivity activity = ListAndPlayerTest.openList();
        // Quick label puts the stored index, 0 at first, in front of the name as Label_0_ and then
        // advances the index to 1.
        rowMenu(activity, 1, R.id.quick_label);
        assertTrue(names().contains("Label_0_2026_01_02__10_00_01.wav"));
        assertEquals(1, SettingsFragment.readIndex(activity));

        // At 99999 the index is used as it is and then wraps to 0.
        SettingsFragment.saveIndex(activity, 99999);
        rowMenu(activity, 1, R.id.quick_label);
        assertTrue(names().contains("Label_99999_2026_01_02__10_00_01.wav"));
        assertEquals(0, SettingsFragment.readIndex(activity));

        rowMenu(activity, 0, R.id.label);
        // Surrounding spaces are trimmed, and the new label replaces Old while the timestamp
        // stays.
        confirm("  Trip ");
        assertTrue(names().contains("Trip_2026_01_02__10_00_09.wav"));
        rowMenu(activity, 0, R.id.label);
        // An empty label leaves only the timestamp.
        confirm("");
        assertTrue(names().contains("2026_01_02__10_00_09.wav"));
    }

    @Test
    public void aRenameThatFailsKeepsTheRowOnItsFile() {
        MainActivity activity = ListAndPlayerTest.openList();
        // A directory already holding the target name makes the rename to Trip fail.
        new File(folder, "Trip_2026_01_02__10_00_09.wav").mkdir();
        rowMenu(activity, 0, R.id.label);
        confirm("Trip");
        assertTrue(newer.exists());
        // The row still shows Old, and the later rename to Walk works, so the row still points at
        // the original file.
        assertEquals("Old", ListAndPlayerTest.text(ListAndPlayerTest.row(activity, 0), R.id.list_title));
        rowMenu(activity, 0, R.id.label);
        confirm("Walk");
        assertTrue(new File(folder, "Walk_2026_01_02__10_00_09.wav").isFile());
    }

    @Test
    public void aacFilesKeepTheirNames() throws Exception {
        Files.write(new File(folder, "rec-2019_05_06.aac").toPath(), new byte[]{1});
        // Modified time 3000 makes the AAC file row 0.
        new File(folder, "rec-2019_05_06.aac").setLastModified(3000);
        MainActivity activity = ListAndPlayerTest.openList();
        // For this name the time column shows the part after the dash.
        assertEquals("2019_05_06", ListAndPlayerTest.text(ListAndPlayerTest.row(activity, 0), R.id.list_time));
        rowMenu(activity, 0, R.id.label);
        AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Labelling this format is refused with a dialog, and the file stays as it was.
        assertEquals(activity.getString(R.string.old_format_no_name_change), shadowOf(refusal).getTitle().toString());
        assertTrue(new File(folder, "rec-2019_05_06.aac").exists());

        rowMenu(activity, 0, R.id.quick_label);
        // Quick label still works, putting its prefix in front of the whole name.
        assertTrue(names().contains("Label_0_rec-2019_05_06.aac"));
    }

    @Test
    public void deleteOneAfterConfirmingAndShareOne() {
        MainActivity activity = ListAndPlayerTest.openList();
        rowMenu(activity, 0, R.id.share);
        // Share launches a chooser wrapping an ACTION_SEND intent whose stream is a content Uri
        // from the app's file provider, its path ending in the file name.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telrenor.varecorder.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(newer.getName()));

        rowMenu(activity, 0, R.id.delete);
        // Delete asks first, and only the confirmed file goes, so the title count drops to 1.
        confirm(null);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals("(1) " + activity.getString(R.string.app_default_folder), Phone.title(activity, R.id.recorded_files_tool));
    }

    @Test
    public void playRecentRecordingOpensTheLastPlayedFileOrSaysItIsNotHere() throws Exception {
        MainActivity activity = ListAndPlayerTest.openList();
        Phone.menu(activity, R.id.playRecentRecording);
        // Nothing has been played yet, so there is no recent file.
        assertEquals(activity.getString(R.string.file_not_exist),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

        // Playing row 1, the older file, and closing it records it as recent.
        ListAndPlayerTest.row(activity, 1).performClick();
        Phone.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.close_image_view).performClick();
        Phone.idle();
        Phone.menu(activity, R.id.playRecentRecording);
        Dialog recent = ShadowDialog.getLatestDialog();
        assertTrue(recent.isShowing());
        assertEquals(older.getName(), ListAndPlayerTest.text(recent.findViewById(android.R.id.content), R.id.file_name_text_view));
        recent.findViewById(R.id.close_image_view).performClick();
        Phone.idle();

        activity.getSharedPreferences("MySharedPref", 0).edit()
                .putString("recentFilePath", new File(folder.getParentFile(), "DIR_x/a.wav").getPath()).commit();
        Phone.menu(activity, R.id.playRecentRecording);
        assertEquals("a.wav\n" + activity.getString(R.string.not_in_this_folder),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void deleteAllConfirmsThenAnEmptyListOnlySaysSo() {
        MainActivity activity = ListAndPlayerTest.openList();
        Phone.menu(activity, R.id.filesPath);
        // The message is the external_directory text, then the folder path and a full stop.
        assertEquals(activity.getString(R.string.external_directory) + folder.getPath() + ".",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        Phone.menu(activity, R.id.deleteAll);
        // A confirmed delete-all empties the folder, and a second try only toasts that nothing is
        // left.
        confirm(null);
        assertEquals(0, folder.list().length);
        assertEquals("(0) " + activity.getString(R.string.app_default_folder), Phone.title(activity, R.id.recorded_files_tool));
        Phone.menu(activity, R.id.deleteAll);
        assertEquals(activity.getString(R.string.no_files_delete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFolderThatCannotBeListedHasNothingToDeleteOrPlay() {
        // Saved before the activity opens, so the list starts on a folder that does not exist.
        FolderListFragment.saveTheCurrentFolder(RuntimeEnvironment.getApplication(), "DIR_gone");
        MainActivity activity = ListAndPlayerTest.openList();
        Phone.menu(activity, R.id.deleteAll);
        assertEquals(activity.getString(R.string.no_files_delete), ShadowToast.getTextOfLatestToast());

        // Even an existing file is reported missing while the current folder cannot be listed.
        activity.getSharedPreferences("MySharedPref", 0).edit().putString("recentFilePath", older.getPath()).commit();
        Phone.menu(activity, R.id.playRecentRecording);
        assertEquals(activity.getString(R.string.file_not_exist),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }
}
