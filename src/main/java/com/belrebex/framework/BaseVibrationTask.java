/*
 * Shared base for timer tasks that drive one VibratorWrapper, caching its Vibrator, the audio
 * attributes used for playback and whether amplitude scaling may be applied.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.Vibrator;

import java.util.TimerTask;

public abstract class BaseVibrationTask extends TimerTask {
    public final AudioAttributes attributes;
    public final boolean canAmplify;
    public final VibratorWrapper device;
    public long startTime;
    public final Vibrator vibrator;

    public BaseVibrationTask(VibratorWrapper vibratorWrapper, AudioAttributes audioAttributes) {
        this.device = vibratorWrapper;
        this.attributes = audioAttributes;
        this.vibrator = vibratorWrapper.vibrator;
        // Fixed at construction, so a later change to VibrationManager.disabled is not reflected
        // in this field.
        this.canAmplify = vibratorWrapper.hasAmplitudeControl && !VibrationManager.disabled;
    }
}
