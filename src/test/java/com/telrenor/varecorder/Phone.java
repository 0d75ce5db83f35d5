package com.telrenor.varecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.telrenor.varecorder.Activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Sets up the phone's parts that Robolectric leaves out (mounted storage with free space, the
 * microphone permission) and starts the app as a user does.
 */
public final class Phone {
    private Phone() {
    }

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets new folders, which a phone never does: FileProvider's cache of its roots goes.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File files = app.getExternalFilesDir(null);
        files.mkdirs();
        // 1 GiB free on the volume of the app's external files dir
        ShadowStatFs.registerStats(files, 1 << 20, 1 << 18, 1 << 18);
        return app;
    }

    public static MainActivity start() {
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static NavController nav(MainActivity activity) {
        return ((NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
    }

    /** Waits, running the main looper, until the screen shown is the given destination. */
    public static void waitFor(MainActivity activity, int destination) throws InterruptedException {
        for (int i = 0; i < 500 && nav(activity).getCurrentDestination().getId() != destination; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(destination, nav(activity).getCurrentDestination().getId());
    }

    /** Taps an item of the screen's options menu. */
    public static void menu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Taps an item of the popup menu that shows (its submenus' items too). */
    public static void popupItem(int itemId) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(window.getContentView(), ListView.class);
        MenuBuilder menu = ((MenuAdapter) list.getAdapter()).getAdapterMenu();
        menu.performItemAction(menu.findItem(itemId), 0);
        idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text one key at a time, so that the field's input filters see each key. */
    public static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    public static void tap(MainActivity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    public static String title(MainActivity activity, int toolbarId) {
        return String.valueOf(((Toolbar) activity.findViewById(toolbarId)).getTitle());
    }

    /** Writes a WAV as RecordingService does: 44-byte header, mono 16-bit PCM. */
    public static File wav(File folder, String name, int sampleRate, short[] samples, long lastModified) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(2 * sampleRate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short sample : samples) {
            buffer.putShort(sample);
        }
        Files.write(file.toPath(), buffer.array());
        file.setLastModified(lastModified);
        return file;
    }

    /**
     * Tells the phone's media player and metadata retriever about a WAV file: its duration
     * comes from the header (data size / byte rate).
     */
    public static void knowMedia(Context context, File wav) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int duration = (int) (header.getInt(40) * 1000L / header.getInt(28));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(wav.getAbsolutePath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    public static short[] tone(int length, int amplitude) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            samples[i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
        }
        return samples;
    }
}
