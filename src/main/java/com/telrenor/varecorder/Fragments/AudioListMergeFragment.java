package com.telrenor.varecorder.Fragments;

import android.util.Log;
import android.widget.Toast;

import com.telrenor.varecorder.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Joins two or more picked WAV recordings, oldest first, into one new WAV in the current folder,
 * named as a recording is. The originals stay.
 */
public class AudioListMergeFragment extends AudioListPickFragment {

    static final int WAV_HEADER_SIZE = 44;

    @Override
    protected int titleId() {
        return R.string.merge_files;
    }

    @Override
    protected int actionToListId() {
        return R.id.action_audioListMergeFragment_to_audioListFragment;
    }

    @Override
    protected int minimumPicks() {
        return 2;
    }

    @Override
    protected boolean accepts(File file) {
        return file.getName().toLowerCase().endsWith(".wav");
    }

    @Override
    protected void onPicked(List<File> pickedFiles) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.US);
        File folder = pickedFiles.get(0).getParentFile();
        long time = System.currentTimeMillis();
        File merged = new File(folder, simpleDateFormat.format(new Date(time)) + ".wav");
        // A recording of the same second keeps its name: the merged file takes the next free second.
        while (merged.exists()) {
            time += 1000;
            merged = new File(folder, simpleDateFormat.format(new Date(time)) + ".wav");
        }
        try {
            mergeWaves(pickedFiles, merged);
        } catch (IOException e) {
            Log.e("Merge", "merge failed", e);
            merged.delete();
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mContext, getString(R.string.merged) + ": " + merged.getName(), Toast.LENGTH_SHORT).show();
        openList("wav");
    }

    /**
     * Writes the first file's 44-byte header, then the data of every file after its header, and
     * sets the header's sizes to the new length.
     */
    static void mergeWaves(List<File> waves, File merged) throws IOException {
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(merged)) {
            for (int i = 0; i < waves.size(); i++) {
                try (InputStream in = new FileInputStream(waves.get(i))) {
                    if (i > 0 && in.skip(WAV_HEADER_SIZE) < WAV_HEADER_SIZE) {
                        continue;
                    }
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        try (RandomAccessFile raf = new RandomAccessFile(merged, "rw")) {
            long length = raf.length();
            ByteBuffer sizes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            raf.seek(4);
            raf.write(sizes.putInt(0, (int) (length - 8)).array());
            raf.seek(40);
            raf.write(sizes.putInt(0, (int) (length - WAV_HEADER_SIZE)).array());
        }
    }
}
