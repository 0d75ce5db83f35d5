/*
 * Robolectric test of converting WAV recordings to M4A from the recordings list. An AAC encoder is
 * registered with ShadowMediaCodec before the app starts, and two WAVs are written. The converter
 * screen is reached through the list's menu, both rows are picked, and the output files are then
 * searched for the WAVs' PCM bytes. It ends by checking that the app lands on the M4A list, titled
 * with the converted count.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.widget.ListView;

import com.telrenor.varecorder.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    /** The phone's AAC encoder, stood in: it hands on the PCM bytes it is fed. */
    private static void addEncoder() {
        // Input and output buffers are 1024 bytes, and each input is copied to the output
        // unchanged, so PCM fed in reappears inside the M4A file.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    /**
     * Tries every offset in turn; an empty needle matches at 0, and a needle longer than the
     * haystack never matches.
     */
    private static boolean contains(byte[] haystack, byte[] needle) {
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(haystack, i, i + needle.length), needle)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void convertsPickedWavsIntoM4aFilesAndOpensTheM4aList() throws Exception {
        addEncoder();
        File folder = new File(Phone.prepare().getExternalFilesDir(null), "VARecorder");
        File older = Phone.wav(folder, "2026_01_02__10_00_01.wav", 22050, Phone.tone(3000, 1200), 1000);
        File newer = Phone.wav(folder, "2026_01_02__10_00_09.wav", 22050, Phone.tone(2000, -700), 2000);
        MainActivity activity = Phone.start();
        Phone.tap(activity, R.id.record_list_btn);
        Phone.menu(activity, R.id.filesConverter);
        assertEquals(R.id.audioListConverterFragment, Phone.nav(activity).getCurrentDestination().getId());

        ListView list = activity.findViewById(R.id.pick_list_view);
        // The list puts the newest first: newer has modified time 2000 against 1000.
        assertEquals(newer.getName(), list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        Phone.tap(activity, R.id.pick_action_btn);
        Phone.waitFor(activity, R.id.audioListFragment);

        File m4aFolder = new File(activity.getExternalFilesDir(null), "m4a");
        for (File wav : new File[]{older, newer}) {
            File m4a = new File(m4aFolder, wav.getName().replace(".wav", ".m4a"));
            assertTrue(m4a.getName(), m4a.length() > 0);
            byte[] pcm = Files.readAllBytes(wav.toPath());
            // Skips the 44-byte WAV header and looks for the first 1024 PCM bytes, one encoder
            // buffer's worth.
            assertTrue(contains(Files.readAllBytes(m4a.toPath()), Arrays.copyOfRange(pcm, 44, 44 + 1024)));
        }
        assertEquals("(2) " + activity.getString(R.string.converted_m4a_files), Phone.title(activity, R.id.recorded_files_tool));
    }
}
