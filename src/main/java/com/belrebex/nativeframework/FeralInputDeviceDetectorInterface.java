package com.belrebex.nativeframework;

import android.view.InputDevice;

public abstract class FeralInputDeviceDetectorInterface
{
    public FeralInputDeviceDetectorInterface() {}

    public static native boolean nativeInitialise();
    /**
     * kind is "g" (gamepad), "k" (keyboard) or "m" (mouse); ranges may be null.
     */
    public static native void nativeInputDeviceAdded(int deviceId, String kind, String name, int vendorId, int productId, int subtype, InputDevice.MotionRange[] ranges);
    /**
     * Takes the same deviceId that nativeInputDeviceAdded reported.
     */
    public static native void nativeInputDeviceRemoved(int deviceId);

    public abstract boolean isGamepadConnected();
    public abstract boolean isKeyboardConnected();
    public abstract boolean isMouseConnected();
    public abstract void setTrackingEnable(boolean enable);

    /**
     * The int argument is ignored.
     */
    public FeralInputDeviceDetectorInterface(int i) {}
}
