package com.belrebex.nativeframework.fragments;

public abstract class FeralCommonDialogInterface
{
    public FeralCommonDialogInterface() {}

    /**
     * A dialog component built by the native side; the Java side passes it through unread.
     */
    public static class Component {}

    /**
     * The int argument is ignored, as in the other bridge classes.
     */
    public FeralCommonDialogInterface(int i) {}
}
