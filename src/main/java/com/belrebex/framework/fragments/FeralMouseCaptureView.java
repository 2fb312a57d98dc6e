package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.belrebex.nativeframework.types.CursorIcon;

/**
 * Draws the cursor icon's bitmap, scaled, with its hotspot at the cursor position. With clamping
 * on, the position is kept inside the view.
 */
public class FeralMouseCaptureView extends View
{
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    public CursorIcon cursorIcon;
    public float cursorX;
    public float cursorY;
    public boolean clamp;

    public FeralMouseCaptureView(Context context)
    {
        super(context);
    }

    /**
     * Does not invalidate, so a new position shows only on the next redraw, for example after
     * MouseOverlayFragment.refreshCursor.
     */
    public void setCursorPosition(float x, float y)
    {
        cursorX = x;
        cursorY = y;
    }

    public void setCursorIcon(CursorIcon icon)
    {
        cursorIcon = icon;
        invalidate();
    }

    public void setCursorClamp(boolean clamp)
    {
        this.clamp = clamp;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Read once into a local so the null check and the draw use the same icon.
        CursorIcon icon = cursorIcon;
        if (icon == null || icon.bitmap == null)
            return;
        float x = cursorX;
        float y = cursorY;
        if (clamp)
        {
            // Limits are width - 1 and height - 1, so the hotspot stays on a visible pixel: a
            // width of 1920 keeps x in 0..1919.
            x = Math.max(0, Math.min(x, getWidth() - 1));
            y = Math.max(0, Math.min(y, getHeight() - 1));
        }
        // The hotspot is scaled like the size: hotspot 4 at scale 2 puts the left edge 8 px left
        // of the cursor.
        float left = x - icon.hotspotX * icon.scaleX;
        float top = y - icon.hotspotY * icon.scaleY;
        bounds.set(left, top, left + icon.width * icon.scaleX, top + icon.height * icon.scaleY);
        canvas.drawBitmap(icon.bitmap, null, bounds, paint);
    }
}
