/*
 * Fills its bounds with a solid rectangle in the colour given at construction. Alpha and
 * colour-filter changes go to the same Paint, so they take effect at the next draw.
 */
package com.Valrilor.funnyfaceeditor.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** A swatch: fills its bounds with one colour. */
public class ColorSwatchDrawable extends Drawable {
    private final Paint paint = new Paint();

    public ColorSwatchDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports itself as translucent whatever the colour, because setAlpha can lower the
        // opacity.
        return PixelFormat.TRANSLUCENT;
    }
}
