/*
 * Turns every picked file into a content URI through the app's FileProvider and offers them all in
 * one send-multiple chooser.
 */
package com.telrenor.varecorder.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telrenor.varecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares the picked files in one chooser.
 */
public class AudioListShareFragment extends AudioListPickFragment {

    @Override
    protected int titleId() {
        return R.string.share_files;
    }

    @Override
    protected int actionToListId() {
        return R.id.action_audioListShareFragment_to_audioListFragment;
    }

    @Override
    protected void onPicked(List<File> pickedFiles) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : pickedFiles) {
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws.
            uris.add(FileProvider.getUriForFile(mContext, "com.telrenor.varecorder.fileprovider", file));
        }
        // The same types as the row's share: m4a files as audio/m4a, the others as audio/*.
        Intent sendingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .setType(currentFormat.equals("m4a") ? "audio/m4a" : "audio/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant lets the chosen app open the content URIs. If no activity can handle the
        // intent, a toast shows the exception in place of a crash.
        try {
            startActivity(Intent.createChooser(sendingIntent, getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
