/*
 * Keeps one VibratorWrapper per input device id plus the built-in vibrator, and answers which
 * wrapper a given id should use. The constructor publishes itself in the static instance that
 * cancelAllVibrations relies on, and the device cache is read and written under lock. The static
 * chunkSize and disabled are read by the vibration tasks: chunkSize caps the segments per waveform
 * call, and disabled, true by default, turns off amplitude scaling.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.Vibrator;
import android.view.InputDevice;

import com.belrebex.nativeframework.FeralVibrationInterface;

import java.util.HashMap;

public final class VibrationManager extends FeralVibrationInterface {
    public static VibrationManager instance;
    public static int chunkSize = 100;
    public static boolean disabled = true;
    /**
     * When true, a device without a vibrator is answered with the built-in vibrator instead of
     * null.
     */
    public static boolean fallbackToDefault = false;
    public final AudioAttributes attributes;
    public final VibratorWrapper defaultDevice;
    public final HashMap devicesById;
    public boolean enabled;
    public final Object lock;
    public int lastDeviceId;
    public VibratorWrapper lastDevice;

    public VibrationManager(GameActivityBase gameActivityBase) {
        super(0);
        instance = this;
        this.devicesById = new HashMap();
        this.lock = new Object();
        this.defaultDevice = new VibratorWrapper(0, (Vibrator) gameActivityBase.getSystemService("vibrator"));
        this.enabled = true;
        AudioAttributes.Builder builder = new AudioAttributes.Builder().setContentType(4).setUsage(14);
        this.attributes = builder.build();
    }

    /**
     * Does nothing until a manager has been constructed; otherwise, under lock, applies
     * ActionDispatcher(0) to each cached entry and cancels the built-in device.
     */
    public static void cancelAllVibrations() {
        VibrationManager vibrationManager = instance;
        if (vibrationManager != null) {
            synchronized (vibrationManager.lock) {
                instance.devicesById.forEach(new ActionDispatcher(0));
                instance.defaultDevice.cancelVibration();
            }
        }
    }

    public final VibratorWrapper getVibrator(int deviceId) {
        VibratorWrapper vibratorWrapper;
        // Id 0 always means the built-in vibrator, and handling it first keeps lastDeviceId's
        // initial value of 0 from producing a false cache hit.
        if (deviceId == 0) {
            return this.defaultDevice;
        }
        // The most recently used device is remembered to skip the lookup
        synchronized (this.lock) {
            if (deviceId == this.lastDeviceId) {
                return this.lastDevice;
            }
        }
        synchronized (this.lock) {
            vibratorWrapper = (VibratorWrapper) this.devicesById.get(deviceId);
            if (vibratorWrapper != null) {
                this.lastDevice = vibratorWrapper;
                this.lastDeviceId = deviceId;
            } else {
                // An id with no InputDevice caches nothing, and the method returns null for it.
                InputDevice device = InputDevice.getDevice(deviceId);
                if (device != null) {
                    vibratorWrapper = new VibratorWrapper(deviceId, device.getVibrator());
                }
                if (vibratorWrapper != null) {
                    this.devicesById.put(deviceId, vibratorWrapper);
                    this.lastDevice = vibratorWrapper;
                    this.lastDeviceId = deviceId;
                }
            }
            VibratorWrapper last = this.lastDevice;
            // The fallback replaces the cached lastDevice, and a device found here is answered
            // through it, so the first call and later cache hits agree.
            if (last == null || !last.hasVibrator) {
                if (fallbackToDefault) {
                    this.lastDevice = this.defaultDevice;
                } else {
                    this.lastDevice = null;
                }
            }
        }
        // With fallbackToDefault false, an id whose device has no vibrator is cached with
        // lastDevice cleared, so this call and every later call for that id return null.
        return vibratorWrapper != null ? this.lastDevice : null;
    }
}
