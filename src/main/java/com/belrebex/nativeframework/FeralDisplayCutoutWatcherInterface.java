/*
 * Declares a native entry point that passes a count, four float arrays and two int arrays to
 * native code; both constructors do nothing.
 */
package com.belrebex.nativeframework;

public abstract class FeralDisplayCutoutWatcherInterface
{
    public FeralDisplayCutoutWatcherInterface() {}

    public static native void nativeSetCutouts(int count, float[] lefts, float[] tops, float[] rights, float[] bottoms, int[] insets, int[] waterfallInsets);

    public FeralDisplayCutoutWatcherInterface(int i) {}
}
