/*
 * Robolectric tests checking that a running RecordingService stops itself for each of its stop
 * reasons, and that an unclosed WAV is mended. Each test builds a MainActivity through Phone and
 * starts the service with RecordingTest.powerOn. It then triggers one condition: timer expiry on
 * the main looper's idled clock, a battery or shutdown broadcast, or free storage dropping to zero
 * while Microphone feeds tones. It checks isStoppedBySelf, destroys the service, and only then
 * reads the stop reason from the activity's timer message text.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Services.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoStopTest {

    /**
     * Both the countdown and the stop reason appear in this same TextView, so one reader serves
     * every check.
     */
    private static String timerMessage(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.timer_message_text)).getText().toString();
    }

    @Test
    public void timerSetInItsDialogEndsTheRecording() throws Exception {
        new Microphone(22050);
        MainActivity activity = Phone.start();
        PurchaseTest.buy(activity);

        Phone.tap(activity, R.id.timerSettingBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker minutes = dialog.findViewById(R.id.min_number);
        minutes.setValue(1);
        // NumberPicker.setValue does not call the change listener, so the move from 0 to 1 is
        // delivered by hand for the dialog to take the new minute.
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 0, 1);
        dialog.findViewById(R.id.confirmButton).performClick();
        Phone.idle();
        // One minute chosen shows as 00:01:00 before any recording starts.
        assertEquals("00:01:00", timerMessage(activity));

        ServiceController<RecordingService> service = RecordingTest.powerOn(activity);
        // At 59 s of the 60 s timer the service must still run; 3 s more, 62 s in all, passes the
        // limit and it must have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(RecordingService.isServiceRunning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        RecordingTest.destroy(service);
        assertEquals(activity.getString(R.string.stop_service_by_timer), timerMessage(activity));
        assertEquals(activity.getString(R.string.off), RecordingTest.status(activity));
    }

    @Test
    public void lowBatteryShutdownAndLowStorageStopTheServiceWithTheirReasons() throws Exception {
        Microphone mic = new Microphone(22050);
        MainActivity activity = Phone.start();
        ServiceController<RecordingService> service = RecordingTest.powerOn(activity);
        // Level 2 on a scale of 100 is 2 percent while discharging, which counts as low battery.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 2)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        activity.sendBroadcast(battery);
        Phone.idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        RecordingTest.destroy(service);
        assertEquals(activity.getString(R.string.stop_service_low_battery), timerMessage(activity));

        // The same activity is reused, and each reason gets a fresh service from powerOn.
        service = RecordingTest.powerOn(activity);
        activity.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Phone.idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        RecordingTest.destroy(service);
        assertEquals(activity.getString(R.string.stop_service_by_shut_down), timerMessage(activity));

        // Eight blocks of free storage, then none: the clip ends once the next buffer would not fit.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 1 << 20, 8, 8);
        // With 8 free blocks the 60000-sample tone is taken in; after the stats drop to 0 the
        // 4410-sample tone cannot fit and the service ends the clip.
        service = RecordingTest.powerOn(activity);
        mic.say(Phone.tone(60000, 3000));
        // Settling between steps keeps the first write ahead of the change in free space.
        mic.settle();
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 1 << 20, 0, 0);
        mic.say(Phone.tone(4410, 3000));
        mic.settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        RecordingTest.destroy(service);
        assertEquals(activity.getString(R.string.stop_service_low_storage), timerMessage(activity));
        // Even when stopped for lack of space, the clip must be left as a closed WAV.
        RecordingTest.closedWav(RecordingTest.clips(activity, "VARecorder")[0]);
    }

    @Test
    public void unfinishedClipGetsItsHeaderMendedWhenTheServiceIsCreatedAgain() throws Exception {
        Microphone mic = new Microphone(22050);
        MainActivity activity = Phone.start();
        ServiceController<RecordingService> service = RecordingTest.powerOn(activity);
        mic.say(Phone.tone(4000, 3000));
        mic.settle();
        // The process dies with the clip open: its header still says "empty".
        mic.die();
        mic.settle();
        File clip = RecordingTest.clips(activity, "VARecorder")[0];
        // Offset 40 is the data-size field of the 44-byte WAV header, read little-endian; 0 shows
        // the header was never updated.
        assertEquals(0, ByteBuffer.wrap(Files.readAllBytes(clip.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40));

        // Creating a second service, while the first is not yet destroyed, mends the header: the
        // data size becomes the file length minus the 44 header bytes.
        ServiceController<RecordingService> again = Robolectric.buildService(RecordingService.class).create();
        assertEquals(clip.length() - 44, RecordingTest.closedWav(clip).getInt(40));
        // Both controllers are destroyed so neither outlives the test.
        RecordingTest.destroy(service);
        RecordingTest.destroy(again);
    }
}
