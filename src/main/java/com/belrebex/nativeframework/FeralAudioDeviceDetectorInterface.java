package com.belrebex.nativeframework;

import android.media.AudioDeviceCallback;

/**
 * Extends AudioDeviceCallback so a subclass can be registered with AudioManager for device add and
 * remove events.
 */
public abstract class FeralAudioDeviceDetectorInterface extends AudioDeviceCallback
{
    public FeralAudioDeviceDetectorInterface() {}

    public abstract void requestAudioFocus();

    /**
     * The audio poll's report: whether a headset-type sink is present and its address is routed
     * (Bluetooth), and whether a headset-type source is present.
     */
    public static native void nativeAudioDevicesChanged(boolean hasSink, boolean sinkRouted, boolean hasSource);

    /**
     * The int argument is ignored.
     */
    public FeralAudioDeviceDetectorInterface(int i) {}
}
