package com.telrenor.varecorder.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.telrenor.varecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the files of the recordings list it came from ("fileFormatString": "wav" is the current
 * folder, "m4a" the m4a folder), newest first, each with a check box, and runs one action on the
 * picked files. Up and back return to that list.
 */
public abstract class AudioListPickFragment extends Fragment {

    protected Context mContext = null;
    protected NavController navController;
    protected String currentFormat = "wav";
    protected File[] allFiles = new File[0];

    /** Title of the screen and text of its action button. */
    protected abstract int titleId();

    /** The action back to the recordings list. */
    protected abstract int actionToListId();

    /** Runs the screen's action on the picked files, oldest first. */
    protected abstract void onPicked(List<File> pickedFiles);

    protected int minimumPicks() {
        return 1;
    }

    protected boolean accepts(File file) {
        return file.isFile();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("fileFormatString")) {
            currentFormat = bundle.getString("fileFormatString");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = Navigation.findNavController(view);

        setUpToolbar(this, view, titleId(), this::backToList);

        File folder = currentFormat.equals("wav")
                ? new File(mContext.getExternalFilesDir(null), FolderListFragment.readTheCurrentFolder(mContext))
                : new File(mContext.getExternalFilesDir(null), "m4a");
        File[] files = folder.listFiles(this::accepts);
        if (files != null) {
            allFiles = files;
        }
        Arrays.sort(allFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });
        List<String> names = new ArrayList<>();
        for (File file : allFiles) {
            names.add(file.getName());
        }
        ListView listView = view.findViewById(R.id.pick_list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_multiple_choice, names));

        Button actionBtn = view.findViewById(R.id.pick_action_btn);
        actionBtn.setText(titleId());
        actionBtn.setOnClickListener(v -> {
            List<File> picked = new ArrayList<>();
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            // The list is newest first, so walking it backwards hands the files on oldest first.
            for (int i = allFiles.length - 1; i >= 0; i--) {
                if (checked.get(i)) {
                    picked.add(allFiles[i]);
                }
            }
            if (picked.size() < minimumPicks()) {
                Toast.makeText(mContext, getString(R.string.pick_too_few), Toast.LENGTH_SHORT).show();
                return;
            }
            onPicked(picked);
        });
    }

    /** Titles the screen's Toolbar and sends its up arrow and the back key to the given step. */
    static void setUpToolbar(Fragment fragment, View view, int titleId, Runnable back) {
        Toolbar toolbar = view.findViewById(R.id.pick_toolbar);
        toolbar.setTitle(titleId);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> back.run());
        fragment.requireActivity().getOnBackPressedDispatcher().addCallback(fragment.getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        back.run();
                    }
                });
    }

    /** Opens the recordings list of the given format. */
    protected void openList(String format) {
        Bundle bundle = new Bundle();
        bundle.putString("fileFormatString", format);
        try {
            navController.navigate(actionToListId(), bundle);
        } catch (IllegalArgumentException e) {
        }
    }

    protected void backToList() {
        openList(currentFormat);
    }
}
