/*
 * Wraps one Vibrator with its device id, capability flags read once at construction, and the Timer
 * and effect of the vibration currently playing.
 */
package com.belrebex.framework;

import android.os.Vibrator;

import java.util.Timer;

public final class VibratorWrapper {
    public VibrationTask activeEffect;
    public final int deviceId;
    public final boolean hasAmplitudeControl;
    public final boolean hasVibrator;
    public Timer timer;
    public final Vibrator vibrator;

    public VibratorWrapper(int deviceId, Vibrator vibrator) {
        this.deviceId = deviceId;
        this.vibrator = vibrator;
        boolean hasVibrator = vibrator.hasVibrator();
        this.hasVibrator = hasVibrator;
        this.hasAmplitudeControl = hasVibrator && vibrator.hasAmplitudeControl();
    }

    public final void cancelVibration() {
        Timer timer = this.timer;
        if (timer != null) {
            // The stop is queued on the device's own timer rather than run here; timer and
            // activeEffect are then cleared so the next vibration needs a new timer, and with no
            // timer nothing is cancelled.
            timer.schedule(new TimerCancelTask(this, this.timer), 0L);
            this.timer = null;
            this.activeEffect = null;
        }
    }
}
