package com.belrebex.nativeframework;

import android.content.Context;
import android.webkit.WebView;

public abstract class FeralOffscreenWebViewInterface extends WebView
{
    /**
     * Only the Context constructor exists. XML inflation needs (Context, AttributeSet), so this
     * view cannot come from a layout.
     */
    public FeralOffscreenWebViewInterface(Context context)
    {
        super(context);
    }

    public static native String nativeGetPropertyValue(String key, String defaultValue);
    public static native boolean nativeSetPropertyValue(String key, String value, String callback);
    public static native boolean nativeRegisterProperty(String callback, String defaultValue, String displayName);
    public static native boolean nativeResetPropertyList();
    public static native void nativeFrameCaptured(int frameID, android.graphics.Bitmap frame);
}
