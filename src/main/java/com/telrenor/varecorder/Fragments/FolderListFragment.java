/*
 * Shows every folder under the app's external files dir, sorted by path, with its entry count, and
 * checks the row of the folder saved as current. Tapping a row saves that folder as current and
 * opens the recordings list. The m4a folder is the exception: it opens the m4a list without
 * changing the saved folder. readTheCurrentFolder and saveTheCurrentFolder keep that choice in the
 * "MySharedPref" preferences, which the pick screens also read to find their folder.
 */
package com.telrenor.varecorder.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.telrenor.varecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders under the app's external files dir with their number of files, the current
 * one marked. Choosing one opens its recordings list; the m4a folder opens the m4a list.
 */
public class FolderListFragment extends Fragment {

    private Context mContext = null;
    private NavController navController;
    private File[] folders = new File[0];

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = Navigation.findNavController(view);

        // Up and back open the recordings list with an empty bundle, leaving the current folder
        // unchanged.
        AudioListPickFragment.setUpToolbar(this, view, R.string.folder_list, () -> openList(new Bundle()));
        // Choosing is done by tapping a row, so the shared layout's action button is hidden.
        view.findViewById(R.id.pick_action_btn).setVisibility(View.GONE);

        // listFiles returns null when the dir cannot be read, and then the list stays empty.
        File[] dirs = mContext.getExternalFilesDir(null).listFiles(File::isDirectory);
        if (dirs != null) {
            folders = dirs;
        }
        Arrays.sort(folders);
        String currentFolder = readTheCurrentFolder(mContext);
        List<String> titles = new ArrayList<>();
        int currentPosition = -1;
        for (int i = 0; i < folders.length; i++) {
            String name = folders[i].getName();
            // The count takes every entry, subfolders included; a folder that cannot be listed
            // shows 0.
            String[] files = folders[i].list();
            String title = name.equals("VARecorder") ? getString(R.string.app_default_folder) : name;
            titles.add(title + " (" + (files == null ? 0 : files.length) + ")");
            if (name.equals(currentFolder)) {
                currentPosition = i;
            }
        }

        ListView listView = view.findViewById(R.id.pick_list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, titles));
        // A value of -1 means the saved folder is not among the dirs, so no row is checked.
        if (currentPosition >= 0) {
            listView.setItemChecked(currentPosition, true);
        }
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The rows were built in the order of folders, so the position indexes that array
            // directly.
            String name = folders[position].getName();
            Bundle bundle = new Bundle();
            if (name.equals("m4a")) {
                // The m4a list leaves the current folder as it was and comes back here.
                bundle.putString("fileFormatString", "m4a");
                bundle.putBoolean("isFromFolderList", true);
            } else {
                saveTheCurrentFolder(mContext, name);
            }
            openList(bundle);
        });
    }

    private void openList(Bundle bundle) {
        // navigate throws IllegalArgumentException when the action is not available from the
        // current destination, as after a second quick tap, and that case is ignored.
        try {
            navController.navigate(R.id.action_folderListFragment_to_audioListFragment, bundle);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * The folder under the app's external files dir that recordings go to and the list shows.
     */
    public static String readTheCurrentFolder(Context context) {
        // Defaults to "VARecorder" when nothing has been saved.
        return context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).getString("currentFolder", "VARecorder");
    }

    public static void saveTheCurrentFolder(Context context, String folderName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).edit();
        editor.putString("currentFolder", folderName);
        // commit writes before returning, so the list opened right after reads the new folder.
        editor.commit();
    }
}
