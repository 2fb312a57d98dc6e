/*
 * Exposes static entry points that drive vibration through the shared VibrationManager instance
 * and the VibratorWrapper it returns for an int id. The setters write static VibrationManager
 * fields that later calls read, chunkSize above all, which serves as the timer period in ms. Each
 * vibrate call looks up the wrapper by id and returns quietly if the manager or wrapper is null or
 * manager.enabled is false. Otherwise it schedules work on a java.util.Timer per wrapper, created
 * on first use. Continuous vibration reuses one repeating VibrationTask whose pending amplitude
 * only rises, while a pattern is split into a part played now and a remainder that repeats.
 */
package com.belrebex.nativeframework;

import android.media.AudioAttributes;

import com.belrebex.framework.BaseVibrationTask;
import com.belrebex.framework.VibrationManager;
import com.belrebex.framework.VibrationTask;
import com.belrebex.framework.VibratorWrapper;
import com.belrebex.framework.WaveformVibrationTask;

import java.util.Arrays;
import java.util.Timer;

public abstract class FeralVibrationInterface
{
    public FeralVibrationInterface() {}

    /**
     * Only stores the flag; how it is used is left to VibrationManager.
     */
    public static void staticSetForceNoAmplitude(boolean noAmplitude)
    {
        VibrationManager.disabled = noAmplitude;
    }

    public static void staticSetShouldFallbackToInternalDevice(boolean fallback)
    {
        VibrationManager.fallbackToDefault = fallback;
    }

    /**
     * This method never stores zero or a negative value, which Timer.schedule would reject as a
     * repeating period with IllegalArgumentException.
     */
    public static void staticSetVibrationPeriod(int chunkSize)
    {
        if (chunkSize > 0) {
            VibrationManager.chunkSize = chunkSize;
        }
    }

    /**
     * Returns false when there is no manager instance or no wrapper for the id; otherwise it
     * returns the wrapper's hasVibrator flag.
     */
    public static boolean staticIsSupported(int id)
    {
        boolean result = false;
        VibrationManager manager = VibrationManager.instance;
        VibratorWrapper vibrator = null;
        if (manager != null) {
            vibrator = manager.getVibrator(id);
        }
        if (vibrator != null) {
            if (vibrator.hasVibrator) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does the same lookup as staticIsSupported but reports hasAmplitudeControl.
     */
    public static boolean staticIsAmplitudeSupported(int id)
    {
        boolean result = false;
        VibrationManager manager = VibrationManager.instance;
        VibratorWrapper vibrator = null;
        if (manager != null) {
            vibrator = manager.getVibrator(id);
        }
        if (vibrator != null) {
            if (vibrator.hasAmplitudeControl) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null manager or an unknown id makes this a no-op.
     */
    public static void staticStopVibrate(int id)
    {
        VibrationManager manager = VibrationManager.instance;
        VibratorWrapper vibrator = null;
        if (manager != null) {
            vibrator = manager.getVibrator(id);
        }
        if (vibrator != null) {
            vibrator.cancelVibration();
        }
    }

    public static void staticStopAllVibration()
    {
        VibrationManager.cancelAllVibrations();
    }

    /**
     * Acts only when the manager exists, a wrapper exists for the id and manager.enabled is true.
     */
    public static void staticVibrate(int amplitude, int id)
    {
        VibrationManager manager = VibrationManager.instance;
        VibratorWrapper vibrator = null;
        if (manager != null) {
            vibrator = manager.getVibrator(id);
        }
        if (vibrator != null) {
            VibrationManager vibration = VibrationManager.instance;
            if (vibration.enabled) {
                BaseVibrationTask activeEffect = vibrator.activeEffect;
                VibrationTask task = null;
                // An active effect that is not a VibrationTask counts as no task. A new
                // VibrationTask then takes its place as activeEffect, and the old effect is not
                // cancelled here.
                if (activeEffect instanceof VibrationTask) {
                    task = (VibrationTask) activeEffect;
                }
                if (task == null) {
                    task = new VibrationTask(vibrator, vibration.attributes);
                    // The new task is not yet scheduled, but the write still holds task.lock, the
                    // same lock used when updating a running task below.
                    synchronized (task.lock) {
                        if (amplitude > task.pendingAmplitude) {
                            task.pendingAmplitude = amplitude;
                        }
                    }
                    long period = VibrationManager.chunkSize;
                    if (vibrator.timer == null) {
                        vibrator.timer = new Timer("FeralVibration");
                    }
                    // The task starts at once and repeats every chunkSize ms. Storing it as
                    // activeEffect sends the next call to the update path instead of scheduling a
                    // second task.
                    vibrator.timer.schedule(task, 0L, period);
                    vibrator.activeEffect = task;
                    return;
                }
                // A running task only keeps the strongest amplitude requested
                synchronized (task.lock) {
                    if (amplitude > task.pendingAmplitude) {
                        task.pendingAmplitude = amplitude;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Reads activeEffect only for its startTime and never replaces it, so a pattern does not
     * become the wrapper's active effect.
     */
    public static void staticVibratePattern(int[] amplitudies, long[] durations, int id)
    {
        VibrationManager manager = VibrationManager.instance;
        VibratorWrapper vibrator = null;
        if (manager != null) {
            vibrator = manager.getVibrator(id);
        }
        if (vibrator != null) {
            VibrationManager vibration = VibrationManager.instance;
            AudioAttributes attributes = vibration.attributes;

            if (vibration.enabled) {
                BaseVibrationTask activeEffect = vibrator.activeEffect;

                long delayTime = VibrationManager.chunkSize;
                if (activeEffect != null) {
                    // Time left in the current period, e.g. period 20 ms and started 5 ms ago
                    // gives 15. With no active effect a whole period is left.
                    delayTime = (System.currentTimeMillis() - activeEffect.startTime);
                    long period = VibrationManager.chunkSize;
                    delayTime = period - delayTime;
                }
                // index is the smaller of the pattern length and the ms left. For example, period
                // 20, 15 ms left and 30 entries give 15 entries played now and 15 repeated. With
                // only 4 entries, all 4 play now and the method returns. If the active effect
                // started a full period or more ago, delayTime is zero or negative and nothing is
                // scheduled.
                int index = Math.min(durations.length, (int) delayTime);
                // index > 0 also means delayTime is positive, which the delayed schedule below
                // needs, since Timer rejects a negative delay.
                if (index > 0) {
                    int[] amps = Arrays.copyOfRange(amplitudies, 0, index);
                    long[] times = Arrays.copyOfRange(durations, 0, index);
                    WaveformVibrationTask task = new WaveformVibrationTask(vibrator, attributes, amps, times);
                    if (vibrator.timer == null) {
                        vibrator.timer = new Timer("FeralVibration");
                    }
                    // The first slice runs once, immediately, on the wrapper's single Timer thread
                    // alongside any other task for that wrapper.
                    vibrator.timer.schedule(task, 0L);
                    int remaining = durations.length - index;
                    if (remaining <= 0) {
                        return;
                    }
                    // The rest of the pattern repeats once the current period has elapsed
                    amps = Arrays.copyOfRange(amplitudies, index, amplitudies.length);
                    times = Arrays.copyOfRange(durations, index, durations.length);
                    task = new WaveformVibrationTask(vibrator, attributes, amps, times);
                    long period = VibrationManager.chunkSize;
                    if (vibrator.timer == null) {
                        vibrator.timer = new Timer("FeralVibration");
                    }
                    // The remainder starts when the current period ends and then repeats every
                    // chunkSize ms; it is not stored as activeEffect.
                    vibrator.timer.schedule(task, delayTime, period);
                }
            }
        }
    }

    /**
     * Ignores its int argument; like the no-argument constructor it does nothing.
     */
    public FeralVibrationInterface(int i) {}
}
