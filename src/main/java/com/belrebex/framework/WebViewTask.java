package com.belrebex.framework;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

/**
 * Mode 0 reloads the web view from url with a cleared cache. Any other mode posts url to the page
 * as a message.
 */
public final class WebViewTask implements Runnable {
    public final GameActivityBase activity;
    public final int mode;
    public final String url;

    public WebViewTask(GameActivityBase gameActivityBase, String str, int i) {
        this.mode = i;
        this.activity = gameActivityBase;
        this.url = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GameActivityBase gameActivityBase = this.activity;
        switch (this.mode) {
            case 0:
                WebView webView = gameActivityBase.webView;
                if (webView != null) {
                    // Passing true also clears cached disk files, so the page is fetched fresh.
                    webView.clearCache(true);
                    gameActivityBase.webView.loadUrl(this.url);
                    return;
                }
                return;
            default:
                WebView webView2 = gameActivityBase.webView;
                if (webView2 != null) {
                    // Uri.EMPTY as the target origin matches any origin.
                    webView2.postWebMessage(new WebMessage(this.url), Uri.EMPTY);
                    return;
                }
                return;
        }
    }
}
