package com.telrenor.varecorder.Fragments;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

public class FolderListFragment extends Fragment {

    /**
     * The folder under the app's external files dir that recordings go to and the list shows.
     */
    public static String readTheCurrentFolder(Context context) {
        return context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).getString("currentFolder", "VARecorder");
    }

    public static void saveTheCurrentFolder(Context context, String folderName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).edit();
        editor.putString("currentFolder", folderName);
        editor.commit();
    }
}
