package com.belrebex.nativeframework;

import android.media.AudioDeviceCallback;

public abstract class FeralAudioDeviceDetectorInterface extends AudioDeviceCallback
{
    public FeralAudioDeviceDetectorInterface() {}

    public abstract void requestAudioFocus();

    public FeralAudioDeviceDetectorInterface(int i) {}
}
