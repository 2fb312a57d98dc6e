/*
 * Moves the on-screen mouse cursor to a position and creates the cursor overlay fragment on first
 * use. Nothing happens unless a mouse is connected and either a cursor icon or an existing overlay
 * is present.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralMouseCaptureView;
import com.belrebex.framework.fragments.MouseOverlayFragment;

public final class MouseOverlayRunnable implements Runnable {

    public final float mouseX;
    public final float mouseY;
    public final GameActivityBase activity;

    public MouseOverlayRunnable(final GameActivityBase activity, float mouseX, float mouseY) {
        this.activity = activity;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public void run() {
        InputDeviceMonitor inputDeviceDetector = activity.inputDeviceDetector;
        if (inputDeviceDetector == null || !inputDeviceDetector.isMouseConnected()) {
            return;
        }

        if (activity.cursorIcon == null && activity.mouseOverlay == null) {
            return;
        }

        // The new overlay is stored on the activity, so later runs reuse it instead of showing
        // another.
        if (activity.mouseOverlay == null) {
            MouseOverlayFragment dialog = new MouseOverlayFragment(0);
            dialog.layoutId = 2131755407;
            dialog.show(activity.getFragmentManager(), "MouseOverlay");
            activity.mouseOverlay = dialog;
        }

        MouseOverlayFragment overlay = activity.mouseOverlay;
        FeralMouseCaptureView captureView = overlay.captureView;
        // The capture view and host can still be null for an overlay whose fragment transaction
        // has not yet run, and then this position is dropped.
        if (captureView != null && overlay.host != null) {
            captureView.setCursorPosition(mouseX, mouseY);
            overlay.refreshCursor();
        }
    }
}
