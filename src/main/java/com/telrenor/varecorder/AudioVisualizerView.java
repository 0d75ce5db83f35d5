/*
 * Draws a waveform from an audio file. updateVisualizer starts a worker thread that skips a
 * 44-byte header, reads 16-bit little-endian samples, reduces each group of samples to one peak
 * per pixel column, and broadcasts the build progress as local "MsgCreatingWave" intents. When it
 * finishes, the worker posts an invalidate to the main thread, and onDraw draws one centred
 * vertical line per stored peak. Calling updateVisualizer again, or calling stopVisualizer,
 * interrupts the current worker and clears the peaks. The width field is shared between onMeasure
 * on the UI thread and the worker.
 */
package com.telrenor.varecorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A view that draws the waveform of a 16-bit PCM audio file,
 * skipping its 44-byte header.
 */
public class AudioVisualizerView extends View {
    /**
     * This is volatile because the worker spins on it while onMeasure writes it on the UI thread.
     */
    private volatile int width = 0;
    private int height;

    File currentFile = null;
    private Paint wavePaint = new Paint();
    private Thread thread = null;
    /**
     * Holds one peak per pixel column. The worker thread fills it and onDraw reads it, so it is
     * synchronized and onDraw holds its lock while it reads.
     */
    List<Short> averageValue = Collections.synchronizedList(new ArrayList<>());
    short value = 0;
    int x = 0;



    public AudioVisualizerView(Context context) {
        super(context);
        init();
    }

    public AudioVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        wavePaint.setStrokeWidth(1f);
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorDarkBlue));
    }

    public void stopVisualizer() {
        if (thread != null) {
            // Interrupting only sets a flag. The worker notices it at its next isInterrupted
            // check.
            thread.interrupt();
            thread = null;
            averageValue.clear();
        }
    }

    public void updateVisualizer(File file) {
        currentFile = file;

        if (thread != null) {
            thread.interrupt();
            thread = null;
            averageValue.clear();
        }
        invalidate();

        thread = new Thread() {
            @Override
            public void run() {
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new BufferedInputStream(new FileInputStream(currentFile)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (dis == null) return;
                try {
                    dis.skip(44);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Each sample is 2 bytes. For example, a 44,144-byte file gives 22,050 samples.
                long totalSamplesLength = Math.abs((currentFile.length() - 44) / 2);

                // The loop also ends on interrupt. The return below then stops the worker if no
                // width was ever measured.
                while (width == 0) {//sayangnya saat dipanggil di oncreate, getmeasuredwidth belum menghasilkan nilai... jadi, harus di sini
                    width = getMeasuredWidth();
                    if (isInterrupted()) break;
                }
                if (width == 0) return;

                // For example, 22,050 samples across 400 px gives 55 samples per column, which
                // yields 400 columns. The last 50 samples are read but never stored. With fewer
                // samples than pixels, each sample becomes its own column.
                long scaledAveragePer = totalSamplesLength / width;
                if (scaledAveragePer == 0) scaledAveragePer = 1;

                short value = 0;
                averageValue.clear();
                for (long i = 0; i < totalSamplesLength; i++) {
                    if (isInterrupted()) {
                        break;
                    }

                    byte[] buffer = new byte[2];
                    try {
                        buffer[0] = dis.readByte();
                        buffer[1] = dis.readByte();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }

                    // The low byte is masked to stop sign extension, and the high byte keeps the
                    // sign.
                    short shortData = (short) (buffer[0] & 0xFF | (buffer[1] << 8));

                    // A group's peak is built from all its samples, and its last sample triggers
                    // the append.
                    value = value < Math.abs(shortData) ? (short) Math.abs(shortData) : value;
                    if ((i+1) % scaledAveragePer != 0) {
                        continue;
                    }

                    averageValue.add(value);
                    value = 0;

                    //kirim broadcast progress pembuatan gelombang
                    Intent broadcastIntent = new Intent("MsgCreatingWave");
                    // For example, i = 10,999 of 22,050 samples reports 49.
                    broadcastIntent.putExtra("msgCreatingWave", (int) ((float) i / totalSamplesLength * 100F));
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
                }


                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // An interrupted worker does not trigger a redraw.
                if (isInterrupted()) return;

                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                };
                mainHandler.post(myRunnable);
                return;
            }
        };
        thread.start();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The lock keeps the worker from changing the list while it is being drawn.
        synchronized (averageValue) {
            // For example, a 400 px view needs at least 240 peaks before any waveform is drawn.
            if (averageValue.size() < width * 0.6) {//ketika idle
                canvas.drawColor(ContextCompat.getColor(getContext(), R.color.sample_rate_options_bg));
                return;
            }




            //drawing...
            for (int i = 0; i < averageValue.size(); i++) {
                if (averageValue.get(i) == null) break;

                // The line length is height × peak × 5 / 65536, centred vertically. For example,
                // with a height of 200 and a peak of 6,554, y2 ≈ 50 and y1 ≈ 150. Peaks of about
                // 13,108 or more clamp to the full height.
                float y2 = Math.max(0f, (height - height * averageValue.get(i) / 65536f * 5) / 2);
                float y1 = height - y2;
                float x = i;

                canvas.drawLine(x, y2, x, y1, wavePaint);
            }
        }
        Log.d("myVisualizer", "onDraw size"+String.valueOf(averageValue.size()));

    }
}
