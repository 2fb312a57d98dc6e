/*
 * Plays a long waveform on one device in chunks: each timer run sends at most
 * VibrationManager.chunkSize segments and keeps the rest for the next run, optionally raising the
 * amplitudes by the level of the device's active effect. The timings and amplitudes arrays must
 * have matching lengths, as VibrationEffect.createWaveform requires.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.VibrationEffect;

import java.util.Arrays;
import java.util.stream.IntStream;

public final class WaveformVibrationTask extends BaseVibrationTask {
    public int[] amplitudes;
    public final Object lock;
    public long[] timings;

    public WaveformVibrationTask(VibratorWrapper vibratorWrapper, AudioAttributes audioAttributes, int[] amplitudes, long[] timings) {
        super(vibratorWrapper, audioAttributes);
        this.lock = new Object();
        this.amplitudes = amplitudes;
        this.timings = timings;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        int[] chunkAmplitudes;
        long[] chunkTimings;
        synchronized (this.lock) {
            this.startTime = System.currentTimeMillis();
        }
        long[] toPlay = this.timings;
        // Play at most chunkSize segments per run and keep the rest for the next run
        if (toPlay.length > VibrationManager.chunkSize) {
            toPlay = Arrays.copyOfRange(toPlay, 0, VibrationManager.chunkSize);
            chunkAmplitudes = Arrays.copyOfRange(this.amplitudes, 0, VibrationManager.chunkSize);
            long[] allTimings = this.timings;
            this.timings = Arrays.copyOfRange(allTimings, VibrationManager.chunkSize, allTimings.length);
            int[] allAmplitudes = this.amplitudes;
            this.amplitudes = Arrays.copyOfRange(allAmplitudes, VibrationManager.chunkSize, allAmplitudes.length);
            chunkTimings = toPlay;
        } else {
            chunkAmplitudes = this.amplitudes;
            chunkTimings = toPlay;
            cancel();
        }
        // disabled is checked again because it can change after canAmplify was fixed; with no
        // active effect, or one whose last amplitude is 0, the chunk plays unchanged.
        if (this.canAmplify && !VibrationManager.disabled) {
            VibrationTask vibrationTask = this.device.activeEffect;
            int activeAmplitude = 0;
            if (vibrationTask != null) {
                activeAmplitude = vibrationTask.lastAmplitude;
            }
            if (activeAmplitude != 0) {
                IntStream.range(0, chunkAmplitudes.length).parallel().forEach(new AmplitudeAdder(chunkAmplitudes, activeAmplitude));
            }
        }
        // A repeat index of -1 plays the chunk once.
        this.vibrator.vibrate(VibrationEffect.createWaveform(chunkTimings, chunkAmplitudes, -1));
    }
}
