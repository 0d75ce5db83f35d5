/*
 * Robolectric tests of the recordings list and its player dialog. They cover row contents and
 * order, play, pause, seek, next and previous, auto-play, a file MediaPlayer cannot open, the paid
 * waveform, and the rating prompt shown after the player closes. Setup writes three WAVs with
 * distinct modified times and registers each with Phone.knowMedia. A ShadowMediaPlayer create
 * listener collects every MediaPlayer made, so a test can reach the newest one. Rows sort newest
 * first, so row 0 is files[2] and row 2 is files[0]; time passes only as the main looper's clock
 * is idled, which drives track ends and auto-play.
 */
package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.varecorder.Activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListAndPlayerTest {

    /**
     * Filled in creation order by the listener, so the last entry is the newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Oldest first, the reverse of the row order.
     */
    private File[] files;

    /** Three recordings (oldest first: 1 s, 2 s, 3 s at 22.05 kHz) that the phone's media parts know. */
    @Before
    public void recordings() throws Exception {
        Context context = Phone.prepare();
        File folder = new File(context.getExternalFilesDir(null), "VARecorder");
        // Modified times 1000, 2000 and 3000 set the row order, and the middle file carries the
        // label Trip in front of its timestamp.
        files = new File[]{
                Phone.wav(folder, "2026_01_02__10_00_01.wav", 22050, Phone.tone(22050, 3000), 1000),
                Phone.wav(folder, "Trip_2026_01_02__11_30_00.wav", 22050, Phone.tone(44100, 3000), 2000),
                Phone.wav(folder, "2026_01_02__12_00_00.wav", 22050, Phone.tone(66150, 3000), 3000)};
        for (File file : files) {
            Phone.knowMedia(context, file);
        }
        // The create listener is set again in each setup, so new players land in this test's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.audio_list_view);
        // The row must already be laid out, or the holder lookup returns null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static MainActivity openList() {
        MainActivity activity = Phone.start();
        Phone.tap(activity, R.id.record_list_btn);
        return activity;
    }

    private MediaPlayer player() {
        // Throws when no player has been created yet.
        return players.get(players.size() - 1);
    }

    @Test
    public void rowsShowNewestFirstWithLabelSizeTimeAndDuration() {
        MainActivity activity = openList();
        // The title is the file count in parentheses followed by the default folder's name.
        assertEquals("(3) " + activity.getString(R.string.app_default_folder), Phone.title(activity, R.id.recorded_files_tool));

        View newest = row(activity, 0);
        // An unlabelled name shows its whole timestamp as the title, while the labelled row below
        // shows only its label.
        assertEquals("2026_01_02__12_00_00", text(newest, R.id.list_title));
        assertEquals("129.00 KB", text(newest, R.id.list_file_size));
        // The time column is built from the timestamp in the name, not from the file's modified
        // time.
        assertEquals("2026_01_02 , 12:00:00", text(newest, R.id.list_time));
        // 66150 samples at 22050 Hz give 3 s.
        assertEquals("00:00:03", text(newest, R.id.list_duration));
        View labelled = row(activity, 1);
        assertEquals("Trip", text(labelled, R.id.list_title));
        assertEquals("2026_01_02 , 11:30:00", text(labelled, R.id.list_time));
        assertEquals("00:00:02", text(labelled, R.id.list_duration));
    }

    @Test
    public void playerPlaysPausesSeeksAndStepsThroughTheList() {
        MainActivity activity = openList();
        // Row 1 is files[1], 2 s long, and opening it starts playback at once.
        row(activity, 1).performClick();
        Phone.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertEquals(files[1].getName(), text(player.findViewById(android.R.id.content), R.id.file_name_text_view));
        assertTrue(player().isPlaying());
        assertEquals("00:00:02", ((TextView) player.findViewById(R.id.file_length_text_view)).getText().toString());

        // The same button toggles, here pausing.
        player.findViewById(R.id.play_btn).performClick();
        assertFalse(player().isPlaying());
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // Calling the listener directly with fromUser true acts as a drag to 1500 ms; the shown
        // time truncates this to 00:00:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Phone.idle();
        assertEquals(1500, player().getCurrentPosition());
        assertEquals("00:00:01", ((TextView) player.findViewById(R.id.current_progress_text_view)).getText().toString());
        player.findViewById(R.id.play_btn).performClick();
        assertTrue(player().isPlaying());

        TextView name = player.findViewById(R.id.file_name_text_view);
        // Next moves to the newer file, toward row 0, and at the newest it toasts and stays;
        // previous moves back down to files[0].
        player.findViewById(R.id.nextButton).performClick();
        assertEquals(files[2].getName(), name.getText().toString());
        player.findViewById(R.id.nextButton).performClick();
        assertEquals(activity.getString(R.string.reached_last), ShadowToast.getTextOfLatestToast());
        assertEquals(files[2].getName(), name.getText().toString());
        player.findViewById(R.id.previousButton).performClick();
        player.findViewById(R.id.previousButton).performClick();
        assertEquals(files[0].getName(), name.getText().toString());
        player.findViewById(R.id.previousButton).performClick();
        assertEquals(activity.getString(R.string.reached_first), ShadowToast.getTextOfLatestToast());
        assertEquals(files[0].getName(), name.getText().toString());
    }

    @Test
    public void tappingTheBarAfterATrackEndedPlaysFromThere() {
        MainActivity activity = openList();
        // Row 2 is files[0], 1 s long, so 1100 ms of clock lets it finish.
        row(activity, 2).performClick();
        Phone.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(player().isPlaying());

        SeekBar seekBar = player.findViewById(R.id.seekBar);
        long now = SystemClock.uptimeMillis();
        // A tap at half the bar of a 1000 ms track seeks near 500 ms; the check accepts 400 or
        // more.
        float x = seekBar.getWidth() / 2f;
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN then UP 50 ms later at the same point makes a tap rather than a drag.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Phone.idle();
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= 400);
    }

    @Test
    public void aFileThatCannotBeOpenedIsNotShownAsPlaying() throws Exception {
        // Modified time 4000 makes this file the newest, row 0.
        File broken = Phone.wav(files[0].getParentFile(), "2026_01_02__13_00_00.wav", 22050, Phone.tone(100, 3000), 4000);
        // Setting this path as the data source throws, so opening it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("unreadable"));
        MainActivity activity = openList();
        row(activity, 0).performClick();
        Phone.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals(broken.getName(), text(player.findViewById(android.R.id.content), R.id.file_name_text_view));
        Drawable icon = ((ImageView) player.findViewById(R.id.play_btn)).getDrawable();
        // After the failure the button keeps the play icon instead of switching.
        assertEquals(R.drawable.ic_play_btn, shadowOf(icon).getCreatedFromResId());
    }

    @Test
    public void autoPlayGoesOnToTheNextNewerFile() {
        MainActivity activity = openList();
        // Starts from the oldest file, files[0], 1 s long.
        row(activity, 2).performClick();
        Phone.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        ((CheckBox) player.findViewById(R.id.auto_play_checkbox)).performClick();

        // Each idle is the current track's length plus 100 ms: after 1 s files[1] plays, after 2 s
        // more files[2], and after 3 s more no newer file is left, so playback ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TextView name = player.findViewById(R.id.file_name_text_view);
        assertEquals(files[1].getName(), name.getText().toString());
        assertTrue(player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(files[2].getName(), name.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(player().isPlaying());
    }

    @Test
    public void paidWaveformIsDrawnFromTheWavSamples() throws Exception {
        MainActivity activity = Phone.start();
        // Buying first makes the waveform view show in the player.
        PurchaseTest.buy(activity);
        Phone.tap(activity, R.id.record_list_btn);
        row(activity, 2).performClick();
        Phone.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, player.findViewById(R.id.root_view).getVisibility());
        // Every tone sample has amplitude 3000, so every drawn peak must equal 3000.
        assertPeaks(drawnWave(player), 3000);
    }

    /** Waits until the player's waveform is drawn across the view's width; returns the view. */
    private static AudioVisualizerView drawnWave(Dialog player) throws InterruptedException {
        AudioVisualizerView wave = player.findViewById(R.id.visualizer_view);
        View creatingWave = player.findViewById(R.id.creatingWave);
        // Polls up to 400 times, sleeping 5 ms and running main-looper tasks each time, until
        // there is at least one peak per pixel of width and the progress view is gone; the real
        // sleeps let any background work advance.
        for (int i = 0; i < 400 && (wave.averageValue.size() < wave.getWidth() || creatingWave.getVisibility() != View.GONE); i++) {
            Thread.sleep(5);
            Phone.idle();
        }
        // Asserted after the loop so a timeout fails here instead of handing back a half-drawn
        // wave.
        assertEquals(View.GONE, creatingWave.getVisibility());
        assertTrue(wave.getWidth() > 0 && wave.averageValue.size() >= wave.getWidth());
        return wave;
    }

    private static void assertPeaks(AudioVisualizerView wave, int level) {
        // Iterates under the list's lock; an empty list passes, and any peak other than level
        // fails.
        synchronized (wave.averageValue) {
            for (Short peak : wave.averageValue) {
                assertEquals(level, (int) peak);
            }
        }
    }

    @Test
    public void waveformOfTheAutoPlayedFileHoldsOnlyItsPeaks() throws Exception {
        // Modified time 2500 places this quiet file, amplitude 1000, between files[1] and
        // files[2], so it is row 1 and its next newer file is files[2].
        File quiet = Phone.wav(files[0].getParentFile(), "2026_01_02__11_45_00.wav", 22050, Phone.tone(22050, 1000), 2500);
        Phone.knowMedia(RuntimeEnvironment.getApplication(), quiet);
        MainActivity activity = Phone.start();
        PurchaseTest.buy(activity);
        Phone.tap(activity, R.id.record_list_btn);
        row(activity, 1).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        ((CheckBox) player.findViewById(R.id.auto_play_checkbox)).performClick();
        // The quiet file ends before its waveform is drawn, and the next file's waveform starts.
        shadowOf(player()).invokeCompletionListener();
        Phone.idle();
        assertEquals(files[2].getName(), text(player.findViewById(android.R.id.content), R.id.file_name_text_view));

        AudioVisualizerView wave = drawnWave(player);
        // A decode of the first file that went on would still be adding its peaks.
        Thread.sleep(100);
        // Any peak of 1000 here would mean the quiet file's decode had fed this waveform.
        assertPeaks(wave, 3000);
    }

    /** Opens the player on the newest row and closes it; returns the dialog that shows then, if any. */
    private static Dialog playAndClose(MainActivity activity) {
        // Row 0 is the newest file, and closing must dismiss the dialog.
        row(activity, 0).performClick();
        Phone.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.close_image_view).performClick();
        Phone.idle();
        assertFalse(player.isShowing());
        Dialog latest = ShadowDialog.getLatestDialog();
        // If closing showed no new dialog, the latest dialog is still the player, so null comes
        // back.
        return latest == player ? null : latest;
    }

    /** The phone's clock moves on by a day: the first launch is dated a day earlier. */
    private static void aDayPasses(SharedPreferences rater) {
        // Moves the stored time back 86,400,001 ms, one day and one millisecond, so a full-day
        // check passes; a missing value starts from 0.
        rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - 24 * 3600 * 1000L - 1).commit();
    }

    @Test
    public void ratingPromptShowsAfterTwoClosesADayApartAndEitherAnswerEndsIt() {
        MainActivity activity = openList();
        SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
        // The first close brings no prompt; a day later the second close asks, a bad-experience
        // answer closes it, and later closes never ask again.
        assertNull(playAndClose(activity));
        aDayPasses(rater);
        Dialog asking = playAndClose(activity);
        asking.findViewById(R.id.bad_experience_btn).performClick();
        assertFalse(asking.isShowing());
        aDayPasses(rater);
        assertNull(playAndClose(activity));

        // Clearing the preferences starts the count over, this time for the good answer.
        rater.edit().clear().commit();
        assertNull(playAndClose(activity));
        aDayPasses(rater);
        // A good-experience answer opens a second dialog, whose rate button starts a store page
        // for the app.
        playAndClose(activity).findViewById(R.id.good_experience_btn).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_me).performClick();
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=com.telrenor.varecorder",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        aDayPasses(rater);
        // Once rated, no prompt returns even a day later.
        assertNull(playAndClose(activity));
    }
}
