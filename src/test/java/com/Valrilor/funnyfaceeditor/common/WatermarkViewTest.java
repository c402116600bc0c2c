/*
 * Robolectric tests place a WatermarkView at 320 by 240 and give it a 160 by 80 mark. They send it
 * synthetic touches and check where its corner handles register hits and when editing turns on.
 */
package com.Valrilor.funnyfaceeditor.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatermarkViewTest {
    private WatermarkView sticker;

    @Before
    public void laySticker() {
        sticker = new WatermarkView(RuntimeEnvironment.getApplication(), false);
        // Layout must come before the mark is set, so the view has a size and centre (160, 120) to
        // place the mark against.
        sticker.layout(0, 0, 320, 240);
        sticker.setWaterMark(Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888));
    }

    private void touch(int action, float x, float y) {
        // MotionEvent.obtain uses down time, event time and meta state of 0. The event goes back
        // to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        sticker.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void handlesFollowTheTurnedCorners() {
        sticker.setFocusable(true);
        assertTrue(sticker.isOnDeleteButton(80, 80));

        // Resize handle from (240, 160) to (120, 200): a quarter turn about the centre (160, 120)
        touch(MotionEvent.ACTION_DOWN, 240, 160);
        // Seen from the centre, the handle moves from (80, 40) to (-40, 80). Both vectors have
        // length √8000, so the scale stays 1 and only the angle changes.
        touch(MotionEvent.ACTION_MOVE, 120, 200);
        touch(MotionEvent.ACTION_UP, 120, 200);

        // Each corner maps (x, y) to (-y, x) about the centre. The delete handle's (-80, -40)
        // becomes (40, -80), which lands at (200, 40).
        assertTrue(sticker.isOnDeleteButton(200, 40));
        assertTrue(sticker.isOnEditButton(200, 200));
        assertTrue(sticker.isOnFlipButton(120, 40));
        assertTrue(sticker.isOnResizeButton(120, 200));
        assertFalse(sticker.isOnDeleteButton(80, 80));
    }

    @Test
    public void editHandleStartsEditingAndDeselectingEndsIt() {
        sticker.setFocusable(true);

        // (240, 80) is the unturned top-right corner, where the edit handle is expected.
        touch(MotionEvent.ACTION_DOWN, 240, 80);
        assertTrue(sticker.isEditEnabled());

        sticker.setFocusable(false);
        assertFalse(sticker.isEditEnabled());
    }
}
