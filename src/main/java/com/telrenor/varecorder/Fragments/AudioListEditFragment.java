/*
 * Asks for confirmation showing the count of picked files, deletes them when confirmed, and
 * returns to the list of the format this screen came from.
 */
package com.telrenor.varecorder.Fragments;

import android.app.AlertDialog;

import com.telrenor.varecorder.R;

import java.io.File;
import java.util.List;

/**
 * Deletes the picked files after a confirmation, then opens the list with the rest.
 */
public class AudioListEditFragment extends AudioListPickFragment {

    @Override
    protected int titleId() {
        return R.string.delete_files;
    }

    @Override
    protected int actionToListId() {
        return R.id.action_audioListEditFragment_to_audioListFragment;
    }

    @Override
    protected void onPicked(List<File> pickedFiles) {
        // Saying no only dismisses the dialog and keeps this screen with its picks.
        new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.delete_confirm))
                .setMessage(getString(R.string.sure_delete_this) + "\n\n(" + pickedFiles.size() + ")")
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    for (File file : pickedFiles) {
                        // The result of delete is not checked, so a file that cannot be deleted
                        // simply stays.
                        file.delete();
                    }
                    backToList();
                })
                .setNegativeButton(getString(R.string.no), null)
                .create()
                .show();
    }
}
