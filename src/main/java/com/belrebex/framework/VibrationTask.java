/*
 * Keeps a vibrator in step with the latest requested amplitude. Requests wait in pendingAmplitude,
 * where -1 means none and cancel requests 0. Each run takes the pending value under the lock and
 * stamps startTime; only when it differs from the last applied amplitude does it start a looping
 * waveform or stop the vibrator.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.VibrationEffect;

public final class VibrationTask extends BaseVibrationTask {
    public final Object lock;
    /**
     * Amplitude applied by the last change; starts at 0, meaning off.
     */
    public int lastAmplitude;
    public int pendingAmplitude;

    public VibrationTask(VibratorWrapper vibrator, AudioAttributes attributes) {
        super(vibrator, attributes);

        this.lock = new Object();
        this.pendingAmplitude = -1;
    }

    @Override
    public final boolean cancel() {
        synchronized (lock) {
            pendingAmplitude = 0;
        }

        return super.cancel();
    }

    @Override
    public final void run() {
        int amplitude;
        synchronized (lock) {
            amplitude = pendingAmplitude;
            if (amplitude >= 0) {
                pendingAmplitude = -1;
            } else
                amplitude = -1;

            startTime = System.currentTimeMillis();
        }

        // Nothing happens when no request is pending, when it repeats the last one, or when both
        // are zero.
        if (amplitude >= 0 && amplitude != lastAmplitude) {
            if (amplitude > 0 || lastAmplitude > 0) {
                VibrationEffect effect = null;
                // Amplitudes up to 32 give no effect, which cancels the vibrator. From 33 to 63
                // the value is scaled down: 48 becomes (48-32)/32*48 = 24.
                if (amplitude > 32) {
                    if (amplitude < 64)
                        amplitude = (int) ((amplitude - 32) / 32.0f * amplitude);

                    // Devices with amplitude control, and full strength on any device, get one
                    // constant level repeated every chunk from index 0.
                    if (canAmplify || amplitude == 255)
                        effect = VibrationEffect.createWaveform(
                                new long[]{ 0, VibrationManager.chunkSize },
                                new int[]{ amplitude, amplitude },
                                0);
                    else {
                        // Devices without amplitude control get full-strength pulses for a
                        // fraction of each chunk. For amplitude=128 and chunk 100, that is 50 on and 50
                        // off, with the off gap starting at a random point within its first 75%.
                        float amp = amplitude / 255.0f;
                        int onTime = (int) (VibrationManager.chunkSize * amp);
                        int offTime = VibrationManager.chunkSize - onTime;
                        int offStart = (int) Math.floor(Math.random() * offTime * 0.75d);

                        effect = VibrationEffect.createWaveform(
                                new long[]{ 0, offStart, onTime, offTime - offStart },
                                new int[]{ 0, 0, 255, 0 },
                                0);
                    }
                }

                if (effect != null)
                    vibrator.vibrate(effect, attributes);
                else
                    vibrator.cancel();
            }

            lastAmplitude = amplitude;
        }
    }
}
