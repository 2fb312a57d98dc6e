package com.belrebex.framework;

import android.view.ViewGroup;

/**
 * Applies a size to the game view. It creates layout params if the view has none, and lays the
 * view out at the origin.
 */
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
        FeralOffscreenWebView gameView = this.activity.webView;
        if (gameView != null) {
            ViewGroup.LayoutParams layoutParams = gameView.getLayoutParams();
            int viewWidth = this.width;
            int viewHeight = this.height;
            if (layoutParams != null) {
                layoutParams.width = viewWidth;
                layoutParams.height = viewHeight;
            } else {
                layoutParams = new ViewGroup.LayoutParams(viewWidth, viewHeight);
            }

            gameView.setLayoutParams(layoutParams);
            gameView.width = viewWidth;
            gameView.height = viewHeight;
            gameView.layout(0, 0, viewWidth, viewHeight);
        }
    }
}
