/*
 * Robolectric tests of the folder list reached from the recordings list's menu. Folders under the
 * app's external files directory are listed with their file counts. Picking an ordinary folder
 * saves it as the current folder and opens its recordings. Picking the m4a folder opens the
 * converted list without changing the saved folder. The last test checks that back still leaves
 * the folder list after the activity is stopped and restarted.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Fragments.FolderListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FolderListTest {

    private static final String DIR = "DIR_2026_01_02__10_00_00";

    /** Opens the folder list from the recordings list's menu. Folders sort as DIR_…, VARecorder, m4a. */
    private static ListView openFolderList(MainActivity activity) {
        Phone.tap(activity, R.id.record_list_btn);
        Phone.menu(activity, R.id.rootFolder);
        assertEquals(R.id.folderListFragment, Phone.nav(activity).getCurrentDestination().getId());
        return activity.findViewById(R.id.pick_list_view);
    }

    @Test
    public void choosingAFolderMakesItCurrentAndListsItsFiles() throws Exception {
        File dir = new File(Phone.prepare().getExternalFilesDir(null), DIR);
        Phone.wav(dir, "2026_01_02__10_00_01.wav", 11025, Phone.tone(100, 1000), 1000);
        Phone.wav(dir, "2026_01_02__10_00_05.wav", 11025, Phone.tone(100, 1000), 2000);
        MainActivity activity = Phone.start();

        ListView folders = openFolderList(activity);
        // The DIR_ folder plus the two others named in the helper's comment make three.
        assertEquals(3, folders.getCount());
        // The label is the folder name followed by its file count in parentheses, here two WAVs.
        assertEquals(DIR + " (2)", folders.getItemAtPosition(0));
        // Position 1, VARecorder, is checked because it is current before any choice.
        assertEquals(1, folders.getCheckedItemPosition());

        shadowOf(folders).performItemClick(0);
        Phone.idle();
        assertEquals(R.id.audioListFragment, Phone.nav(activity).getCurrentDestination().getId());
        assertEquals(DIR, FolderListFragment.readTheCurrentFolder(activity));
        assertEquals("(2) " + DIR, Phone.title(activity, R.id.recorded_files_tool));
    }

    @Test
    public void m4aFolderOpensM4aListAndBackReturnsToFolders() {
        MainActivity activity = Phone.start();

        ListView folders = openFolderList(activity);
        // In the sort order the last position is m4a.
        shadowOf(folders).performItemClick(folders.getCount() - 1);
        Phone.idle();
        assertEquals(R.id.audioListFragment, Phone.nav(activity).getCurrentDestination().getId());
        assertEquals("(0) " + activity.getString(R.string.converted_m4a_files), Phone.title(activity, R.id.recorded_files_tool));
        // The saved folder stays VARecorder, since opening m4a does not change it.
        assertEquals("VARecorder", FolderListFragment.readTheCurrentFolder(activity));

        activity.getOnBackPressedDispatcher().onBackPressed();
        Phone.idle();
        assertEquals(R.id.folderListFragment, Phone.nav(activity).getCurrentDestination().getId());
    }

    @Test
    public void backAfterReturningToTheAppLeavesTheFolderList() {
        Phone.prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle();
        MainActivity activity = controller.get();
        openFolderList(activity);

        // A full lifecycle round trip while the folder list is shown; back afterwards must still
        // return to the recordings list.
        controller.pause().stop().restart().start().resume();
        Phone.idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        Phone.idle();
        assertEquals(R.id.audioListFragment, Phone.nav(activity).getCurrentDestination().getId());
    }
}
