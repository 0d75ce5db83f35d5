/*
 * Converts the picked WAV recordings to AAC on a background thread, one file after another. Each
 * goes to an .m4a of the same base name in the m4a folder, and the m4a list then opens on the main
 * thread. convertToM4a reads the channel count and sample rate from the WAV header and pushes the
 * PCM data through a MediaCodec AAC encoder. It hands each encoded buffer to a MediaMuxer, whose
 * track is created only once the encoder reports its output format. The codec and muxer are
 * released whether encoding ends normally or fails.
 */
package com.telrenor.varecorder.Fragments;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.telrenor.varecorder.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Converts picked WAV recordings of the current folder to AAC in .m4a files of the same name in
 * the m4a folder, then opens the m4a list.
 */
public class AudioListConverterFragment extends AudioListPickFragment {

    private static final int AAC_BIT_RATE = 64000;
    private static final long TIMEOUT_US = 10000;

    /**
     * Makes the m4a folder under the app's external files dir when it is missing and says whether
     * it exists.
     */
    public static boolean getAppSpecificExternalStorageDirM4a(Context context) {
        // A failed mkdirs is not reported by itself; the exists check after it gives the answer.
        File file = new File(context.getExternalFilesDir(null), "m4a");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.exists();
    }

    @Override
    protected int titleId() {
        return R.string.files_converter;
    }

    @Override
    protected int actionToListId() {
        return R.id.action_audioListConverterFragment_to_audioListFragment;
    }

    @Override
    protected boolean accepts(File file) {
        // The check ignores case, so "Talk.WAV" is picked too, and onPicked relies on the
        // four-character suffix this guarantees.
        return file.getName().toLowerCase().endsWith(".wav");
    }

    @Override
    protected void onPicked(List<File> pickedFiles) {
        if (!getAppSpecificExternalStorageDirM4a(mContext)) {
            return;
        }
        File m4aFolder = new File(mContext.getExternalFilesDir(null), "m4a");
        View actionBtn = requireView().findViewById(R.id.pick_action_btn);
        // The button stays disabled, since the list opens when the work ends and this screen is
        // left.
        actionBtn.setEnabled(false);
        Handler handler = new Handler(Looper.getMainLooper());
        // Encoding takes a while for long recordings, so it runs off the main thread.
        new Thread(() -> {
            for (File wav : pickedFiles) {
                String name = wav.getName();
                // Drops the four-character ".wav" suffix, so "talk.WAV" becomes "talk.m4a".
                File m4a = new File(m4aFolder, name.substring(0, name.length() - 4) + ".m4a");
                try {
                    convertToM4a(wav, m4a);
                } catch (IOException | RuntimeException e) {
                    Log.e("Converter", "failed to convert " + name, e);
                    m4a.delete();
                }
            }
            // Navigation runs on the main looper, and only while the fragment is still attached,
            // since the user may have left the screen during encoding.
            handler.post(() -> {
                if (isAdded()) {
                    openList("m4a");
                }
            });
        }).start();
    }

    /**
     * Feeds the WAV's PCM samples (after its 44-byte header, mono or stereo 16-bit at the header's
     * sample rate) to the AAC encoder and writes what it returns into an MPEG-4 file.
     */
    static void convertToM4a(File wav, File m4a) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.seek(22);
            // RandomAccessFile reads big-endian while WAV header fields are little-endian, hence
            // the byte reversal. Offset 22 holds the channel count and offset 24 the sample rate.
            int channels = Short.reverseBytes(in.readShort());
            int sampleRate = Integer.reverseBytes(in.readInt());
            // Reading starts after the header, and the samples are taken as 16-bit without reading
            // the header's bits-per-sample field.
            in.seek(AudioListMergeFragment.WAV_HEADER_SIZE);

            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE);
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaMuxer muxer = new MediaMuxer(m4a.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            long framesRead = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            try {
                while (!outputDone) {
                    if (!inputDone) {
                        int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                        if (inIndex >= 0) {
                            ByteBuffer inputBuffer = codec.getInputBuffer(inIndex);
                            inputBuffer.clear();
                            // Trims the chunk to whole frames of 2 * channels bytes. With 8190
                            // free bytes in stereo, 8190 % 4 = 2, so 8188 bytes are read, which
                            // keeps framesRead and the timestamps exact.
                            byte[] chunk = new byte[inputBuffer.remaining() - inputBuffer.remaining() % (2 * channels)];
                            int n = in.read(chunk);
                            // Timestamp of the first frame in this buffer: 11025 frames read at
                            // 22050 Hz gives 500000 microseconds.
                            long presentationUs = framesRead * 1000000L / sampleRate;
                            // read returns -1 at the end of the file, and an empty buffer flagged
                            // end-of-stream tells the encoder to flush.
                            if (n <= 0) {
                                codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                inputBuffer.put(chunk, 0, n);
                                codec.queueInputBuffer(inIndex, 0, n, presentationUs, 0);
                                framesRead += n / (2 * channels);
                            }
                        }
                    }
                    int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                    // The encoder reports its format before its first encoded output, and the
                    // muxer can only write after a track is added and it is started. Other
                    // negative indices, such as a timeout, just go round the loop again.
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        track = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                    } else if (outIndex >= 0) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outIndex);
                        // Codec-config buffers are left out because the format given to addTrack
                        // carries that data. Empty buffers and data arriving before the track
                        // exists are skipped too.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                            muxer.writeSampleData(track, outputBuffer, info);
                        }
                        codec.releaseOutputBuffer(outIndex, false);
                        // The loop ends only when the encoder passes back the end-of-stream flag
                        // that the input side sent.
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
            } finally {
                codec.stop();
                codec.release();
                // stop is called only on a started muxer, because stopping one that never started
                // throws.
                if (track >= 0) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
    }
}
