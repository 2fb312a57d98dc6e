package com.belrebex.nativeframework;

public abstract class FeralThermalStateHandlerInterface
{
    public FeralThermalStateHandlerInterface() {}

    public static native void nativeThermalStatusChanged(int status);

    /**
     * The int argument is ignored, as in the other bridge classes.
     */
    public FeralThermalStateHandlerInterface(int i) {}
}
