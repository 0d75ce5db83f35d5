package com.telrenor.varecorder.Fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.io.File;

public class AudioListConverterFragment extends Fragment {

    /**
     * Makes the m4a folder under the app's external files dir when it is missing and says whether
     * it exists.
     */
    public static boolean getAppSpecificExternalStorageDirM4a(Context context) {
        File file = new File(context.getExternalFilesDir(null), "m4a");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.exists();
    }
}
