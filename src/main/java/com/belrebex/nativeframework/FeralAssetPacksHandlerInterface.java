package com.belrebex.nativeframework;

/**
 * The static natives pass asset pack events into native code; a concrete handler implements the
 * abstract methods.
 */
public abstract class FeralAssetPacksHandlerInterface
{
    public FeralAssetPacksHandlerInterface() {}

    public static native void nativeAvailableAssets(String[] names);
    public static native void nativeProgressAssetCompleted(String name);
    public static native void nativeLoadAssetProgress(String name, int status, long bytesDownloaded, long totalBytes, double progress, int errorCode);
    public static native boolean nativeLoadAssetPack(String name, boolean signed, String sigPath, String packPath, long sigOffset, long packOffset, long sigSize, long packSize);

    public abstract void cancelLoadBundle(String name);
    public abstract boolean loadBundle(String name);
    public abstract void stopWaitingForProgress();
    public abstract void waitForProgress();

    /**
     * The int argument is ignored.
     */
    public FeralAssetPacksHandlerInterface(int i) {}
}
