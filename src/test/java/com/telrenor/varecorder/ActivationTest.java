/*
 * Robolectric tests of the voice-activation menu, driving MainActivity through the Phone,
 * Microphone and RecordingTest helpers and checking saved preferences and views. The first test
 * covers the off and manual modes and how the bars' progress maps to saved values. The second
 * feeds scripted tone buffers during recording and checks the threshold that auto mode computes.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Fragments.RecordFragment;
import com.telrenor.varecorder.Services.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * Uses the same preference file the app writes its settings to.
     */
    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("MySharedPref", MainActivity.MODE_PRIVATE);
    }

    private static void chooseMode(MainActivity activity, int itemId) {
        Phone.tap(activity, R.id.skip_menu_btn);
        Phone.popupItem(itemId);
    }

    @Test
    public void offHidesTheBarsAndManualBarsSaveTheirValues() {
        MainActivity activity = Phone.start();
        SeekBar thresholdBar = activity.findViewById(R.id.thresholdValueBar);
        SeekBar silenceBar = activity.findViewById(R.id.silenceBar);

        // Off mode is expected to save a threshold of 0 and hide both bars.
        chooseMode(activity, R.id.activation_off);
        assertEquals(RecordFragment.ACTIVATION_OFF, RecordFragment.readVoiceActivation(activity));
        assertEquals(0, prefs(activity).getInt("thresholdValue", -1));
        assertEquals(View.INVISIBLE, thresholdBar.getVisibility());
        assertEquals(View.INVISIBLE, silenceBar.getVisibility());
        assertEquals(activity.getString(R.string.activation_is_off),
                ((TextView) activity.findViewById(R.id.voice_activation_status)).getText().toString());

        chooseMode(activity, R.id.manual_activation);
        assertEquals(RecordFragment.ACTIVATION_MANUAL, RecordFragment.readVoiceActivation(activity));
        assertEquals(View.VISIBLE, thresholdBar.getVisibility());
        // Progress 5 on the threshold bar is expected to be saved as 50, ten times the progress.
        shadowOf(thresholdBar).getOnSeekBarChangeListener().onProgressChanged(thresholdBar, 5, true);
        assertEquals(50, prefs(activity).getInt("thresholdValue", -1));
        // Progress 3 on the silence bar is expected to be saved as 4 seconds, one more than the
        // progress, and shown in the duration text.
        shadowOf(silenceBar).getOnSeekBarChangeListener().onProgressChanged(silenceBar, 3, true);
        assertEquals(4, prefs(activity).getInt("silenceSeconds", -1));
        assertEquals(activity.getString(R.string.stop_after) + "4" + activity.getString(R.string.silence),
                ((TextView) activity.findViewById(R.id.silenceDuration)).getText().toString());
    }

    @Test
    public void autoModeMeasuresTheBackgroundAndSetsTheThreshold() throws Exception {
        Microphone mic = new Microphone(22050);
        MainActivity activity = Phone.start();
        chooseMode(activity, R.id.stop_silence_4s);
        // The auto 4 s entry is expected to save both the mode and a silence time of 4 seconds.
        assertEquals(RecordFragment.ACTIVATION_AUTO_4S, RecordFragment.readVoiceActivation(activity));
        assertEquals(4, prefs(activity).getInt("silenceSeconds", -1));

        // Buffers 1 and 2 are skipped; buffers 3 to 40 have level 60 / 6 = 10; the margin is 20.
        mic.say(Phone.tone(100, 6000));
        mic.say(Phone.tone(100, 6000));
        for (int i = 0; i < 38; i++) {
            mic.say(Phone.tone(100, 60));
        }
        ServiceController<RecordingService> service = RecordingTest.powerOn(activity);
        mic.settle();

        // The expected threshold is the measured level plus the margin, 10 + 20 = 30, both saved
        // and shown on the threshold bar.
        assertEquals(30, prefs(activity).getInt("thresholdValue", -1));
        assertEquals(30, ((ProgressBar) activity.findViewById(R.id.displayThresholdValue)).getProgress());
        assertEquals(activity.getString(R.string.auto_threshold_done), ShadowToast.getTextOfLatestToast());
        // Stops the service started for this test.
        RecordingTest.powerOff(activity, service);
    }
}
