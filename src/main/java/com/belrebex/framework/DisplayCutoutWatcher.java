/*
 * Reports the window's display cutout and rounded corners whenever insets are applied. The
 * constructor registers this listener on the decor view and requests an insets pass, so a first
 * report comes without waiting for a layout change. Each pass reads the root insets, gathers the
 * four corners clockwise from top left, posts them with the cutout to the view's queue through
 * InsetsRunnable and then calls the activity's machine type check.
 */
package com.belrebex.framework;

import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.belrebex.nativeframework.FeralDisplayCutoutWatcherInterface;

import app.runnables.InsetsRunnable;

public final class DisplayCutoutWatcher extends FeralDisplayCutoutWatcherInterface implements View.OnApplyWindowInsetsListener {
    public final GameActivityBase activity;

    public DisplayCutoutWatcher(GameActivityBase activity) {
        super(0);
        this.activity = activity;

        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(this);
        activity.getWindow().getDecorView().requestApplyInsets();
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Window window = activity.getWindow();

        if (window != null) {
            RoundedCorner[] corners = new RoundedCorner[4];
            WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = windowInsets.getDisplayCutout();

            corners[0] = windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
            corners[1] = windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
            corners[2] = windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
            corners[3] = windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
            view.post(new InsetsRunnable(this, cutout, corners));

            activity.findMachineType();
        }
        // Hands the insets to the view's default handling so its own layout is unaffected.
        return view.onApplyWindowInsets(insets);
    }
}
