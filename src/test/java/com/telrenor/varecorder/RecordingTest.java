/*
 * Runs RecordingService against the Microphone double and checks the status text, the foreground
 * notification and the WAV clips it writes. powerOn taps the record button and builds the service
 * from the intent the activity started. powerOff taps again, checks that a stop was asked for, and
 * destroys the service and its recording thread. Microphone.settle paces each step so that the
 * samples said so far have been read before the status is checked. closedWav retries reading a
 * clip until its header matches its length, and clips lists a folder in name order.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.widget.TextView;

import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Services.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** Taps the power button and runs the service from the intent that it started, as the system does. */
    static ServiceController<RecordingService> powerOn(MainActivity activity) {
        Phone.tap(activity, R.id.record_btn);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        // create runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1, both on the test thread.
        return Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
    }

    static void powerOff(MainActivity activity, ServiceController<RecordingService> service) throws InterruptedException {
        Phone.tap(activity, R.id.record_btn);
        // The second tap must ask for a stop; the test then destroys the service itself, as the
        // system would.
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        destroy(service);
    }

    /** The system destroys the service; its recording thread ends. */
    static void destroy(ServiceController<RecordingService> service) throws InterruptedException {
        // Threads are gathered before destroy, while their stacks still show RecordingService;
        // once they end they would no longer be found.
        List<Thread> threads = recordingThreads();
        service.destroy();
        end(threads);
    }

    private static List<Thread> recordingThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A thread counts when any frame of its current stack names RecordingService, which
            // also covers its inner classes, such as RecordingService$1.
            if (Arrays.toString(thread.getStackTrace()).contains("RecordingService")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Each of the threads ends within two seconds. */
    private static void end(List<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // join waits at most 2000 ms; a thread still alive after that fails the test, and its
            // stack goes into the message.
            thread.join(2000);
            assertFalse("the recording thread goes on: " + Arrays.toString(thread.getStackTrace()), thread.isAlive());
        }
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.recorderStatus)).getText().toString();
    }

    /** Waits until the WAV's header sizes fit its length, as they do once the clip is closed. */
    static ByteBuffer closedWav(File file) throws Exception {
        // Up to 400 tries 5 ms apart, about two seconds in all.
        for (int i = 0; i < 400; i++) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 40 holds the data size, which must equal all bytes past the 44-byte header;
            // requiring more than 44 bytes skips a file that holds only its header or less.
            if (bytes.length > 44 && wav.getInt(40) == bytes.length - 44) {
                // Once the data size fits, the RIFF size at offset 4 must be the length minus 8.
                assertEquals(bytes.length - 8, wav.getInt(4));
                return wav;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the clip's header was not patched: " + file);
    }

    static File[] clips(MainActivity activity, String folder) {
        File[] files = new File(activity.getExternalFilesDir(null), folder).listFiles();
        // listFiles gives no set order, so names are sorted and files[0] is the first by name.
        Arrays.sort(files);
        return files;
    }

    @Test
    public void loudStretchBecomesOneClipAndPowerOffKeepsTheOpenClipWhole() throws Exception {
        // The constructor installs this Microphone as the source of every AudioRecord read.
        Microphone mic = new Microphone(22050);
        MainActivity activity = Phone.start();
        ServiceController<RecordingService> service = powerOn(activity);
        assertEquals(activity.getString(R.string.listening), status(activity));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_is_recording),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // 4410 samples at 22050 Hz are 0.2 s of +3000/-3000, and reading them moves the clock by
        // about 200 ms.
        short[] loud = Phone.tone(4410, 3000);
        mic.say(loud);
        mic.settle();
        assertEquals(activity.getString(R.string.recording), status(activity));

        // 33075 zeros, 1.5 s of quiet, close the clip and bring the status back to listening.
        mic.say(new short[22050 * 3 / 2]);
        mic.settle();
        assertEquals(activity.getString(R.string.listening), status(activity));
        File[] files = clips(activity, "VARecorder");
        assertEquals(1, files.length);
        ByteBuffer clip = closedWav(files[0]);
        // Offsets 24, 22 and 34 are the sample rate, channel count and bits per sample.
        assertEquals(22050, clip.getInt(24));
        assertEquals(1, clip.getShort(22));
        assertEquals(16, clip.getShort(34));
        // The clip starts with the tone, sample for sample, from the first byte after the header.
        for (int i = 0; i < loud.length; i++) {
            assertEquals(loud[i], clip.getShort(44 + 2 * i));
        }

        // A clip is named after the wall clock's second, which the phone's clock does not move.
        Thread.sleep(1000);
        // 2205 samples, 0.1 s at 2000, are still in an open clip when power goes off; that clip
        // must still come out closed, with this tone first.
        mic.say(Phone.tone(2205, 2000));
        mic.settle();
        powerOff(activity, service);
        files = clips(activity, "VARecorder");
        assertEquals(2, files.length);
        ByteBuffer second = closedWav(files[1]);
        assertEquals(2000, second.getShort(44));
        assertEquals(activity.getString(R.string.off), status(activity));
    }

    @Test
    public void loudSoundRightAfterAClipClosedStartsTheNextClip() throws Exception {
        Microphone mic = new Microphone(22050);
        MainActivity activity = Phone.start();
        ServiceController<RecordingService> service = powerOn(activity);
        mic.say(Phone.tone(4410, 3000));
        mic.settle();

        // 0.75 s of quiet, then a whole buffer of quiet that closes the clip, then sound in the
        // very next buffer.
        int buffer = AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Said as a separate array, because one read never takes samples from two said arrays, so
        // this quiet is never mixed with what follows.
        mic.say(new short[buffer + buffer / 2]);
        short[] quietThenLoud = new short[buffer + 4410];
        // The tone starts after buffer zeros, so when each read asks for buffer samples, the sound
        // fills the read right after the all-quiet one.
        System.arraycopy(Phone.tone(4410, 2000), 0, quietThenLoud, buffer, 4410);
        mic.say(quietThenLoud);
        mic.settle();
        powerOff(activity, service);
        File[] files = clips(activity, "VARecorder");
        // The last clip by name starts with the 2000 tone, not the first clip's 3000, so the sound
        // after the close began a new clip.
        assertEquals(2000, closedWav(files[files.length - 1]).getShort(44));
    }

    @Test
    public void secondStartWhileRecordingLeavesOneThreadThatRecords() throws Exception {
        Microphone mic = new Microphone(22050);
        MainActivity activity = Phone.start();
        ServiceController<RecordingService> service = powerOn(activity);
        // With nothing said, settle waits for two more reads, so the recording thread is running
        // before it is looked for.
        mic.settle();
        List<Thread> first = recordingThreads();
        assertEquals(1, first.size());
        // A second start command, id 2, while recording; the first thread must then end within two
        // seconds.
        service.startCommand(0, 2);
        end(first);

        short[] loud = Phone.tone(4410, 3000);
        mic.say(loud);
        mic.settle();
        powerOff(activity, service);
        // The clip holds the tone exactly, so the thread left after the second start records.
        ByteBuffer clip = closedWav(clips(activity, "VARecorder")[0]);
        for (int i = 0; i < loud.length; i++) {
            assertEquals(loud[i], clip.getShort(44 + 2 * i));
        }
    }
}
