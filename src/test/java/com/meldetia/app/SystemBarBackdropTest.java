/*
 * Draws SystemBarBackdrop onto a canvas that records each rectangle. It checks that the backdrop
 * fills its bounds with the top colour and, once a bottom inset is set, paints the bottom colour
 * over that strip only.
 */
package com.meldetia.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemBarBackdropTest {
    /** Records each rectangle drawn as "colour left,top,right,bottom". */
    static final class Recorder extends Canvas {
        final List<String> rects = new ArrayList<>();

        /**
         * Forwards the Rect overload so both drawRect forms are recorded the same way.
         */
        @Override public void drawRect(Rect r, Paint paint) { drawRect(r.left, r.top, r.right, r.bottom, paint); }

        @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Colours are recorded as hex ARGB with alpha first, so 0xff112233 reads ff112233.
            rects.add(Integer.toHexString(paint.getColor()) + " " + (int) left + "," + (int) top + "," + (int) right + "," + (int) bottom);
        }
    }

    @Test
    public void paintsTopColourEverywhereAndBottomColourOverTheInset() {
        SystemBarBackdrop backdrop = new SystemBarBackdrop(0xff112233, 0xff445566);
        backdrop.setBounds(0, 0, 100, 200);
        Recorder first = new Recorder();
        backdrop.draw(first);
        assertEquals(List.of("ff112233 0,0,100,200"), first.rects);

        backdrop.bottomInset(30);
        backdrop.colors(0xff010203, 0xff040506);
        Recorder second = new Recorder();
        backdrop.draw(second);
        // With bounds 0 to 200 and an inset of 30, the bottom strip runs from 200 - 30 = 170 to
        // 200, and the colours set by colors() apply on the next draw.
        assertEquals(List.of("ff010203 0,0,100,200", "ff040506 0,170,100,200"), second.rects);
    }
}
