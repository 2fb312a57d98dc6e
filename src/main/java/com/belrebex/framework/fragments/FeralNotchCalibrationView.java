/*
 * Draws a calibration screen: a black fill, a yellow vertical line at lineX, and a centred string
 * resource laid out to the view's width. The text layout is cached and rebuilt only when the width
 * changes or no layout exists yet. lineX starts at 0 and is read on each draw, so a change shows
 * on the next redraw.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

class FeralNotchCalibrationView extends View
{
    public final Paint linePaint, bgPaint;
    public final TextPaint textPaint;
    public StaticLayout layout;
    public int lineX = 0;
    public int lastWidth;

    public FeralNotchCalibrationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        linePaint = new Paint();
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(4.0f);
        bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);
        bgPaint.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40.0f);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int newWidth = getWidth();
        // Comparing with lastWidth avoids building a new StaticLayout on every frame; the null
        // check covers a first draw at width 0, where lastWidth already equals the width.
        if (newWidth != lastWidth || layout == null)
        {
            String text = getResources().getString(2131691697);
            layout = new StaticLayout(text, textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            lastWidth = newWidth;
        }

        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        canvas.drawLine(lineX, 0, lineX, getHeight(), linePaint);

        canvas.save();
        // Translating by half the height puts the top of the text at the vertical middle, so the
        // block sits just below centre rather than centred on it.
        canvas.translate(0, getHeight() / 2.0f);
        layout.draw(canvas);
        canvas.restore();
    }
}
