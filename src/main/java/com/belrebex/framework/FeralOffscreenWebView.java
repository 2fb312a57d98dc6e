package com.belrebex.framework;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.belrebex.nativeframework.FeralOffscreenWebViewInterface;

/**
 * The offscreen web view. Its page reaches native properties through the bridge object, which is
 * also the view's web client. width and height hold the size last applied by ResizeViewRunnable.
 */
public final class FeralOffscreenWebView extends FeralOffscreenWebViewInterface {
    public int width;
    public int height;

    public FeralOffscreenWebView(Context context) {
        super(context);
        WebViewInterface bridge = new WebViewInterface();
        setWebViewClient(bridge);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(bridge, "FeralOffscreenWebView");
    }

    /**
     * Web client and JavaScript bridge that forwards property calls to native code.
     */
    static class WebViewInterface extends WebViewClient {

        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Messages are ignored; the method always reports "success".
         */
        @JavascriptInterface
        @Keep
        public String log(String message) {
            return "success";
        }

        @JavascriptInterface
        @Keep
        public String getPropertyValue(String key, String defaultValue) {
            return FeralOffscreenWebViewInterface.nativeGetPropertyValue(key, defaultValue);
        }


        @JavascriptInterface
        @Keep
        public String setPropertyValue(String key, String value, String callback) {
            // Returns "success" or null, so the script must test for null rather than false.
            return FeralOffscreenWebViewInterface.nativeSetPropertyValue(key, value, callback) ? "success" : null;
        }

        @JavascriptInterface
        @Keep
        public String registerProperty(String callback, String defaultValue, String displayName) {
            return FeralOffscreenWebViewInterface.nativeRegisterProperty(callback, defaultValue, displayName) ? "success" : null;
        }

        @JavascriptInterface
        @Keep
        public String resetPropertyList() {
            return FeralOffscreenWebViewInterface.nativeResetPropertyList() ? "success" : null;
        }

        public WebViewInterface() {}
    }
}
