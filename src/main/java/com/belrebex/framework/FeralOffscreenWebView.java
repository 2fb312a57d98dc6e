package com.belrebex.framework;

import android.content.Context;

import com.belrebex.nativeframework.FeralOffscreenWebViewInterface;

/**
 * The offscreen web view. Its page reaches native properties through the bridge object, which is
 * also the view's web client. width and height hold the size last applied by ResizeViewRunnable.
 */
public final class FeralOffscreenWebView extends FeralOffscreenWebViewInterface {
    public static int nativeState;
    public int width;
    public int height;

    public FeralOffscreenWebView(Context context) {
        super(context);
        FeralOffscreenWebView$WebViewInterface bridge = new FeralOffscreenWebView$WebViewInterface();
        setWebViewClient(bridge);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(bridge, "FeralOffscreenWebView");
    }
}
