package com.belrebex.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.belrebex.nativeframework.FeralOffscreenWebViewInterface;

/**
 * Once the web view's state is visible, draws it at its set size into a bitmap and hands that to
 * native code as the frame with the requested id.
 */
public final class VisualStateListener extends WebView.VisualStateCallback {
    public final FeralOffscreenWebView webView;
    public final int frameID;

    public VisualStateListener(FeralOffscreenWebView webView, int frameID) {
        this.webView = webView;
        this.frameID = frameID;
    }

    @Override
    public final void onComplete(long requestId) {
        // A view with no size yet yields no frame, because createBitmap rejects a zero or negative
        // width or height.
        if (webView.width <= 0 || webView.height <= 0)
            return;
        // ARGB_8888 takes 4 bytes per pixel, so a 1280×720 frame is 3,686,400 bytes.
        Bitmap frame = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(frame));
        FeralOffscreenWebViewInterface.nativeFrameCaptured(frameID, frame);
    }
}
