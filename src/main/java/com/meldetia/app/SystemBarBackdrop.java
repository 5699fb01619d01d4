/*
 * Background of the content view behind the system bars: the top colour fills the whole area, and
 * the bottom colour fills the strip of the bottom inset, behind the navigation bar. Changing either
 * colour or the inset redraws it.
 */
package com.meldetia.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class SystemBarBackdrop extends Drawable {
    private final Paint paint = new Paint();
    private int top;
    private int bottom;
    private int bottomInset;

    SystemBarBackdrop(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    void colors(int top, int bottom) {
        if (this.top == top && this.bottom == bottom) return;
        this.top = top;
        this.bottom = bottom;
        invalidateSelf();
    }

    void bottomInset(int px) {
        if (bottomInset == px) return;
        bottomInset = px;
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setColor(top);
        canvas.drawRect(bounds, paint);
        if (bottomInset <= 0) return;
        paint.setColor(bottom);
        canvas.drawRect(bounds.left, Math.max(bounds.top, bounds.bottom - bottomInset),
            bounds.right, bounds.bottom, paint);
    }

    @Override public void setAlpha(int alpha) {}

    @Override public void setColorFilter(ColorFilter filter) {}

    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
