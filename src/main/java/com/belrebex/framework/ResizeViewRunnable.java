/*
 * Resizes the activity's offscreen web view to the given pixel size, and does nothing when there
 * is no web view.
 */
package com.belrebex.framework;

import android.view.ViewGroup;

public final class ResizeViewRunnable implements Runnable {

    public final int width;
    public final int height;
    public final GameActivityBase activity;

    public ResizeViewRunnable(final GameActivityBase activity, int width, int height) {
        this.width = width;
        this.height = height;
        this.activity = activity;
    }

    public final void run()
    {
        FeralOffscreenWebView webView = this.activity.webView;
        if (webView != null) {
            // Existing layout params are edited in place and keep their type; new ones are created
            // only when the view has none.
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;
            } else {
                layoutParams = new ViewGroup.LayoutParams(width, height);
            }

            webView.setLayoutParams(layoutParams);
            webView.width = width;
            webView.height = height;
            // Laying out directly gives the view its new bounds at once rather than after the next
            // layout pass.
            webView.layout(0, 0, width, height);
        }
    }
}
