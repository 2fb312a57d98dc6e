/*
 * Timer task that stops a device's vibration: it cancels its own Timer, so no further tasks run on
 * it, and then cancels the vibrator.
 */
package com.belrebex.framework;

import java.util.Timer;

public final class TimerCancelTask extends BaseVibrationTask {
    public final Timer timer;

    public TimerCancelTask(VibratorWrapper vibratorWrapper, Timer timer) {
        super(vibratorWrapper, null);
        this.timer = timer;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        this.timer.cancel();
        this.vibrator.cancel();
    }
}
