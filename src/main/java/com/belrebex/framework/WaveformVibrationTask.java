package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.VibrationEffect;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Timer task that plays a long waveform in chunks of at most chunkSize steps, one chunk per run.
 */
public final class WaveformVibrationTask extends BaseVibrationTask {
    public int[] amplitudes;
    public final Object lock;
    public long[] timings;

    public WaveformVibrationTask(VibratorWrapper vibratorWrapper, AudioAttributes audioAttributes, int[] iArr, long[] jArr) {
        super(vibratorWrapper, audioAttributes);
        this.lock = new Object();
        this.amplitudes = iArr;
        this.timings = jArr;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        int[] iArr;
        long[] jArr;
        synchronized (this.lock) {
            // Taken under the lock so readers of startTime see a consistent value while this runs
            // on the timer thread.
            this.startTime = System.currentTimeMillis();
        }
        long[] jArr2 = this.timings;
        // Play at most chunkSize segments per run and keep the rest for the next run
        if (jArr2.length > VibrationManager.chunkSize) {
            // For example, with 250 steps and a chunkSize of 100, this run plays steps 0 to 99 and
            // keeps the other 150 for later runs.
            jArr2 = Arrays.copyOfRange(jArr2, 0, VibrationManager.chunkSize);
            iArr = Arrays.copyOfRange(this.amplitudes, 0, VibrationManager.chunkSize);
            long[] jArr3 = this.timings;
            this.timings = Arrays.copyOfRange(jArr3, VibrationManager.chunkSize, jArr3.length);
            int[] iArr2 = this.amplitudes;
            this.amplitudes = Arrays.copyOfRange(iArr2, VibrationManager.chunkSize, iArr2.length);
            jArr = jArr2;
        } else {
            iArr = this.amplitudes;
            jArr = jArr2;
            // This is the final chunk, so the task stops repeating after it plays.
            cancel();
        }
        if (this.canAmplify && !VibrationManager.disabled) {
            VibrationTask vibrationTask = this.device.activeEffect;
            int i = 0;
            if (vibrationTask != null) {
                i = vibrationTask.lastAmplitude;
            }
            // A zero amplitude from the active effect means there is nothing to add, so the pass
            // is skipped.
            if (i != 0) {
                IntStream.range(0, iArr.length).parallel().forEach(new AmplitudeAdder(iArr, i));
            }
        }
        // A repeat index of -1 plays the chunk once, and the timer schedules the next one.
        this.vibrator.vibrate(VibrationEffect.createWaveform(jArr, iArr, -1));
    }
}
