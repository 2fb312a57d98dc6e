package com.belrebex.nativeframework.types;

import android.graphics.Bitmap;

/**
 * A cursor image with its hotspot, size and scale, as given to createCursor.
 */
public class CursorIcon
{
    /**
     * May be null; FeralMouseCaptureView then draws nothing.
     */
    public final Bitmap bitmap;
    public final float hotspotX;
    public final float hotspotY;
    /**
     * In icon units. FeralMouseCaptureView multiplies these and the hotspot by the scale.
     */
    public final float width;
    public final float height;
    public final float scaleX;
    public final float scaleY;

    public CursorIcon(Bitmap bitmap, float hotspotX, float hotspotY, float width, float height, float scaleX, float scaleY)
    {
        this.bitmap = bitmap;
        this.hotspotX = hotspotX;
        this.hotspotY = hotspotY;
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
