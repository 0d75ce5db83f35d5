package com.telrenor.varecorder;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The phone's microphone, stood in through Robolectric's AudioRecord source: it hands out the
 * samples that a test says, and the clock moves on by the time those samples last. With nothing
 * said it gives silence that takes no time.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final LinkedBlockingQueue<short[]> pending = new LinkedBlockingQueue<>();
    private final int sampleRate;
    private short[] current = new short[0];
    private int position = 0;
    private volatile long reads = 0;
    private volatile boolean dead = false;

    public Microphone(int sampleRate) {
        this.sampleRate = sampleRate;
        ShadowAudioRecord.setSource(this);
    }

    /** From now on every read fails, as for a recorder whose process is gone. */
    public void die() {
        dead = true;
    }

    public void say(short[] samples) {
        pending.add(samples);
    }

    /** Waits until all that was said has been read and the reader has come back twice since. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 1000 && !(pending.isEmpty() && position == current.length); i++) {
            Thread.sleep(5);
        }
        long seen = reads;
        for (int i = 0; i < 1000 && reads < seen + 2; i++) {
            Thread.sleep(5);
        }
        Phone.idle();
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        reads++;
        if (dead) {
            return AudioRecord.ERROR_DEAD_OBJECT;
        }
        if (position == current.length) {
            short[] next = pending.poll();
            if (next == null) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
                return sizeInShorts;
            }
            current = next;
            position = 0;
        }
        int n = Math.min(sizeInShorts, current.length - position);
        System.arraycopy(current, position, audioData, offsetInShorts, n);
        position += n;
        ShadowSystemClock.advanceBy(Duration.ofMillis(n * 1000L / sampleRate));
        return n;
    }
}
