/*
 * Checks a first launch: the recorder status reads off, the folder line names the default folder,
 * the prompt toast appears, the ad view is visible, and two folders are made under the app's
 * external files directory.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.telrenor.varecorder.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensRecordScreenAndMakesFolders() {
        MainActivity activity = Phone.start();

        TextView status = activity.findViewById(R.id.recorderStatus);
        assertEquals(activity.getString(R.string.off), status.getText().toString());
        TextView folder = activity.findViewById(R.id.currentFolder);
        // The expected folder line is the label, then two spaces, then the default folder name.
        assertEquals(activity.getString(R.string.currentFolder) + "  " + activity.getString(R.string.app_default_folder),
                folder.getText().toString());
        assertEquals(activity.getString(R.string.prompt), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Both folders are expected right after the first start, before anything has been
        // recorded.
        assertTrue(new File(activity.getExternalFilesDir(null), "VARecorder").isDirectory());
        assertTrue(new File(activity.getExternalFilesDir(null), "m4a").isDirectory());
    }
}
