package com.belrebex.nativeframework;

public abstract class FeralCloudDriveInterface
{
    public FeralCloudDriveInterface() {}

    public static native void nativeSyncCompleteCallback(boolean success);
    public static native void nativeSetCloudFileCount(int count);

    /**
     * The int argument is ignored, as in the other bridge classes.
     */
    public FeralCloudDriveInterface(int i) {}
}
