/*
 * Drives WatermarkView through EditActivity. Stickers are added by tapping list thumbnails,
 * touches are given in photo coordinates and sent as window coordinates, and selection, stacking
 * order, moving, resizing, flipping, deleting and tinting are checked through getContentRect,
 * isFocusable and the calls recorded by ShadowCanvas. From the rects in the class comment, the
 * wide sticker's handles lie at (80, 80) delete, (240, 80) edit, (80, 160) flip and (240, 160)
 * resize.
 */
package com.Valrilor.funnyfaceeditor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.Valrilor.funnyfaceeditor.EditActivity;
import com.Valrilor.funnyfaceeditor.Editor;
import com.Valrilor.funnyfaceeditor.R;
import com.Valrilor.funnyfaceeditor.adapter.StickerAdapter;
import com.Valrilor.funnyfaceeditor.util.ColorSwatchDrawable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Stickers laid on a 320 x 240 photo: the wide mask (400 x 200) shows at 160 x 80 in the middle,
 * (80, 80) - (240, 160); the tall one (200 x 400) at 80 x 160, (120, 40) - (200, 200).
 */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EditActivity activity;
    private RelativeLayout photoLayout;
    private RecyclerView list;

    @Before
    public void openPhoto() throws Exception {
        activity = Editor.open(Editor.picture(folder.newFile("photo.png"), 320, 240, Bitmap.CompressFormat.PNG));
        photoLayout = activity.findViewById(R.id.rlphoto);
        list = activity.findViewById(R.id.rvselect);
        Editor.idle();
    }

    /**
     * Only WatermarkView children count; the layout also holds other views.
     */
    private List<WatermarkView> stickers() {
        List<WatermarkView> stickers = new ArrayList<>();
        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            if (photoLayout.getChildAt(i) instanceof WatermarkView) {
                stickers.add((WatermarkView) photoLayout.getChildAt(i));
            }
        }
        return stickers;
    }

    /**
     * The sticker added last is the last child, that is, the one drawn on top.
     */
    private WatermarkView addSticker(int item) {
        list.getChildAt(item).performClick();
        Editor.idle();
        List<WatermarkView> stickers = stickers();
        return stickers.get(stickers.size() - 1);
    }

    // Touches at photo coordinates, sent to the activity as window coordinates
    private void touch(int action, float x, float y) {
        // Adding the layout's window position turns photo coordinates into the window coordinates
        // that dispatchTouchEvent expects.
        int[] origin = new int[2];
        photoLayout.getLocationInWindow(origin);
        Editor.touch(activity, action, origin[0] + x, origin[1] + y);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Draws onto a fresh canvas and returns its recorded calls: four circles mean the handles were
     * drawn, and the description shows the matrix and colour filter used.
     */
    private static ShadowCanvas drawn(WatermarkView sticker) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        sticker.onDraw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void thumbnailTapsLayFullStickersScaledToHalfTheScreen() {
        WatermarkView wide = addSticker(0);
        WatermarkView tall = addSticker(1);

        assertEquals(2, stickers().size());
        assertEquals("masks/thumb_mask_01.png", wide.getTag());
        assertEquals("masks/thumb_mask_02.png", tall.getTag());
        assertEquals(new Rect(80, 80, 240, 160), wide.getContentRect());
        assertEquals(new Rect(120, 40, 200, 200), tall.getContentRect());
        // A newly added sticker starts unselected.
        assertFalse(wide.isFocusable());
    }

    @Test
    public void tapSelectsTheStickerOnTopAndBringsItToFront() {
        WatermarkView wide = addSticker(0);
        WatermarkView tall = addSticker(1);

        // (160, 120) lies inside both stickers, and the tall one, added last, is on top and takes
        // the tap.
        tap(160, 120);
        assertTrue(tall.isFocusable());
        assertFalse(wide.isFocusable());

        // (100, 120) lies only in the wide sticker, since the tall one spans x 120 to 200.
        // Selecting it also moves it to the top.
        tap(100, 120);
        assertTrue(wide.isFocusable());
        assertFalse(tall.isFocusable());
        assertSame(wide, photoLayout.getChildAt(photoLayout.getChildCount() - 1));
        assertEquals(4, drawn(wide).getCirclePaintHistoryCount());
        assertEquals(0, drawn(tall).getCirclePaintHistoryCount());
    }

    @Test
    public void tapOutsideEveryStickerDeselectsAll() {
        WatermarkView wide = addSticker(0);
        tap(160, 120);

        // (10, 10) is outside every sticker, so nothing stays selected.
        tap(10, 10);

        assertFalse(wide.isFocusable());
    }

    @Test
    public void dragInsideMovesTheSticker() {
        WatermarkView wide = addSticker(0);
        tap(160, 120);

        // Moving by (30, 20) shifts the rect from (80, 80, 240, 160) to (110, 100, 270, 180).
        drag(160, 120, 190, 140);

        assertEquals(new Rect(110, 100, 270, 180), wide.getContentRect());
    }

    @Test
    public void resizeHandleScalesAndTurnsAboutTheCentre() {
        WatermarkView wide = addSticker(0);
        tap(160, 120);

        // The corner (80, 40) from the centre, turned a quarter and doubled
        drag(240, 160, 160 - 80, 120 + 160);

        assertEquals(new Rect(80, -40, 240, 280), wide.getContentRect());
    }

    @Test
    public void flipHandleMirrorsTheSticker() {
        WatermarkView wide = addSticker(0);
        tap(160, 120);
        // A flip shows as a -1 scale in the recorded matrix.
        assertFalse(drawn(wide).getDescription().contains("scale=-1.0"));

        // (80, 160) is the wide sticker's bottom-left corner, the flip handle.
        tap(80, 160);

        assertTrue(drawn(wide).getDescription().contains("scale=-1.0"));
        assertEquals(new Rect(80, 80, 240, 160), wide.getContentRect());

        // The handle stays where it was: a second tap mirrors it back
        tap(80, 160);
        assertFalse(drawn(wide).getDescription().contains("scale=-1.0"));
    }

    @Test
    public void anUnselectedStickerOnTopLetsTheSelectedOneBelowBeDragged() {
        // The wide sticker stays selected while the tall one is added above it unselected.
        WatermarkView wide = addSticker(0);
        tap(160, 120);
        WatermarkView tall = addSticker(1);

        // Moving by (-10, 10) shifts only the wide sticker.
        drag(100, 120, 90, 130);

        assertEquals(new Rect(70, 90, 230, 170), wide.getContentRect());
        assertEquals(new Rect(120, 40, 200, 200), tall.getContentRect());
    }

    @Test
    public void deleteHandleRemovesTheSticker() {
        WatermarkView wide = addSticker(0);
        tap(160, 120);

        // (80, 80) is the wide sticker's top-left corner, the delete handle.
        tap(80, 80);

        assertTrue(stickers().isEmpty());
        assertEquals(null, wide.getParent());
    }

    @Test
    public void editHandleOpensThePaletteAndAColourTintsOnlyThatSticker() {
        WatermarkView wide = addSticker(0);
        WatermarkView tall = addSticker(1);
        // (160, 60) lies only in the tall sticker, which spans y 40 to 200 while the wide one
        // spans y 80 to 160. It is then moved down by 60, to (120, 100, 200, 260).
        tap(160, 60);
        drag(160, 60, 160, 120);

        // The tall sticker's edit handle now lies over the wide one
        tap(200, 100);

        assertTrue(list.getAdapter() instanceof StickerAdapter);
        // The edit handle swaps the list to a palette of 35 colour swatches, each tagged with its
        // colour string.
        assertEquals(35, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("#ffffff", first.getTag());
        assertTrue(first.findViewById(R.id.item_sticker).getBackground() instanceof ColorSwatchDrawable);

        int[] at = new int[2];
        first.getLocationInWindow(at);
        // The swatch's own window position is used directly, because it lies outside the photo
        // layout.
        Editor.tap(activity, at[0] + first.getWidth() / 2, at[1] + first.getHeight() / 2);

        // Only the sticker being edited gets the colour filter.
        assertTrue(drawn(tall).getDescription().contains("PorterDuffColorFilter"));
        assertFalse(drawn(wide).getDescription().contains("PorterDuffColorFilter"));
    }
}
