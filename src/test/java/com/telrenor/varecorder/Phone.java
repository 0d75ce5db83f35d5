package com.telrenor.varecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.telrenor.varecorder.Activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Sets up the phone's parts that Robolectric leaves out (mounted storage with free space, the
 * microphone permission) and starts the app as a user does.
 */
public final class Phone {
    private Phone() {
    }

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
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
}
