/*
 * Performs one action on the activity's web view and does nothing when there is none: mode 0
 * clears the cache and loads url, and any other mode posts url as a message to the loaded page.
 */
package com.belrebex.framework;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    public final GameActivityBase activity;
    public final int mode;
    public final String url;

    public WebViewTask(GameActivityBase activity, String url, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.url = url;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                WebView webView = activity.webView;
                if (webView != null) {
                    // Passing true also drops disk-cached files, so the load that follows cannot
                    // be served from the old cache.
                    webView.clearCache(true);
                    activity.webView.loadUrl(this.url);
                    return;
                }
                return;
            default:
                WebView view = activity.webView;
                if (view != null) {
                    view.postWebMessage(new WebMessage(this.url), Uri.EMPTY);
                    return;
                }
                return;
        }
    }
}
