/*
 * Draws one bitmap placed by a centre point, a uniform scale, a rotation angle and an optional
 * horizontal mirror. While the view is focusable, touches can move, resize, rotate, mirror or
 * delete it, or mark it for editing. getFrameMatrix builds the placement that onDraw, getCorners,
 * the corner hit tests and getContentRect all share, so the drawn frame, handles and touch areas
 * agree. The mirror is added only in onDraw, inside the bitmap's own space, so it never moves the
 * corners. onTouchEvent chooses a mode on ACTION_DOWN and applies it on each ACTION_MOVE until any
 * other action resets it. The text, colour, font, align and circle fields are only stored and
 * returned.
 */
package com.Valrilor.funnyfaceeditor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.Valrilor.funnyfaceeditor.R;
import com.Valrilor.funnyfaceeditor.util.DisplayUtils;

/**
 * One sticker (or text) laid over the whole photo area. While it is selected (focusable) it draws
 * a frame with four round handles: delete (top left), edit (top right), flip (bottom left) and
 * resize/rotate (bottom right).
 */
public class WatermarkView extends View {
    /**
     * Gesture modes chosen on ACTION_DOWN and read on ACTION_MOVE: none ignores moves, drag shifts
     * the centre, and resize scales and turns the bitmap about the centre.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_RESIZE = 2;
    // Delete, edit, flip, resize
    private static final int[] HANDLE_COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00};

    /**
     * Filtering smooths the scaled and rotated bitmap; applyColor sets its colour filter on this
     * paint only, so a tint never reaches the frame or handles.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indexed by corner 0 to 3, in the same order as HANDLE_COLORS and getCorners.
     */
    private final String[] handleWords;
    /**
     * Used both as the drawn handle radius and as the touch distance for a handle hit.
     */
    private final float handleRadius;

    /**
     * Null until setWaterMark; drawing, hit tests and touches all check it first, because
     * getFrameMatrix dereferences it.
     */
    private Bitmap waterMark;
    /**
     * Placement state: centre in view pixels, scale factor, and angle in degrees as passed to
     * Matrix.postRotate.
     */
    private float centerX;
    private float centerY;
    private float scale = 1.0f;
    private float angle;
    private boolean flipped;

    /**
     * Stays TOUCH_NONE except between an ACTION_DOWN that started a drag or resize and the next
     * non-move action.
     */
    private int touchMode = TOUCH_NONE;
    /**
     * Previous pointer position; a drag adds each step's difference to the centre.
     */
    private float lastX;
    private float lastY;
    /**
     * Snapshot taken when a resize starts. Each move is computed from this snapshot, not from the
     * previous move, so rounding does not build up over a long gesture.
     */
    private float startDistance;
    private float startAngle;
    private float startScale;
    private float startRotation;

    /**
     * Cleared by setFocusable(false) and set by the edit handle.
     */
    private boolean editEnabled;
    private String text = "";
    private String color;
    private String font;
    /**
     * Defaults that are only stored and returned by the accessors.
     */
    private int align = 1;
    private int circle = 0;

    public WatermarkView(Context context, boolean isText) {
        super(context);
        handleRadius = DisplayUtils.dpToPx(context, 12);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1));
        framePaint.setColor(Color.WHITE);
        wordPaint.setColor(Color.WHITE);
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(DisplayUtils.dpToPx(context, 8));
        wordPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // This order must match the corner indices: delete, edit, flip, resize.
        handleWords = new String[]{context.getString(R.string.delete), context.getString(R.string.edit),
                context.getString(R.string.flip), context.getString(R.string.size)};
    }

    /** The first bitmap is placed centred; a later one keeps the placement. */
    public void setWaterMark(Bitmap bitmap) {
        // Only the first bitmap is centred. If the view has no size yet, getWidth is 0, and
        // onSizeChanged centres it at the first layout instead.
        if (waterMark == null) {
            centerX = getWidth() / 2f;
            centerY = getHeight() / 2f;
        }
        waterMark = bitmap;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both old sizes are zero only at the first layout. Later size changes keep the centre in
        // pixels.
        if (oldw == 0 && oldh == 0) {
            centerX = w / 2f;
            centerY = h / 2f;
        }
    }

    // Position, scale and rotation, without the flip
    private Matrix getFrameMatrix() {
        // Moves the bitmap centre to the origin, scales, rotates about the origin, then moves it
        // to the centre. Example: a 400 x 200 bitmap at scale 0.4 with centre (160, 120) maps
        // corner (0, 0) to (-200, -100), then (-80, -40), then (80, 80).
        Matrix matrix = new Matrix();
        matrix.postTranslate(-waterMark.getWidth() / 2f, -waterMark.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(angle);
        matrix.postTranslate(centerX, centerY);
        return matrix;
    }

    // Top left, top right, bottom left, bottom right corner of the bitmap in view coordinates
    private float[] getCorners() {
        // x, y pairs, so corner n sits at indexes 2n and 2n + 1.
        float[] points = {0, 0, waterMark.getWidth(), 0, 0, waterMark.getHeight(),
                waterMark.getWidth(), waterMark.getHeight()};
        getFrameMatrix().mapPoints(points);
        return points;
    }

    /**
     * A hit is a Euclidean distance from the mapped corner of at most handleRadius; this is false
     * while there is no bitmap.
     */
    private boolean isOnCorner(int corner, float x, float y) {
        if (waterMark == null) {
            return false;
        }
        float[] points = getCorners();
        return Math.hypot(x - points[corner * 2], y - points[corner * 2 + 1]) <= handleRadius;
    }

    public boolean isOnDeleteButton(float x, float y) {
        return isOnCorner(0, x, y);
    }

    public boolean isOnEditButton(float x, float y) {
        return isOnCorner(1, x, y);
    }

    public boolean isOnFlipButton(float x, float y) {
        return isOnCorner(2, x, y);
    }

    public boolean isOnResizeButton(float x, float y) {
        return isOnCorner(3, x, y);
    }

    /** The bitmap's bounding rectangle in view coordinates. */
    public Rect getContentRect() {
        // Stays empty without a bitmap. Once rotated, the axis-aligned box also covers empty space
        // beside the bitmap, and onTouchEvent uses this box to start a drag.
        Rect rect = new Rect();
        if (waterMark != null) {
            RectF bounds = new RectF(0, 0, waterMark.getWidth(), waterMark.getHeight());
            getFrameMatrix().mapRect(bounds);
            bounds.round(rect);
        }
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (waterMark == null) {
            return;
        }

        Matrix matrix = new Matrix();
        // Mirrors about the bitmap's own centre before the placement is applied, so the flip
        // leaves the corners, handles and content rect where they were.
        matrix.setScale(flipped ? -1 : 1, 1, waterMark.getWidth() / 2f, waterMark.getHeight() / 2f);
        matrix.postConcat(getFrameMatrix());
        canvas.drawBitmap(waterMark, matrix, bitmapPaint);

        // Focusability acts as the selection flag: only a selected view shows its frame and
        // handles.
        if (isFocusable()) {
            float[] p = getCorners();
            // Edges run top left, top right, bottom right, bottom left and back, because
            // getCorners lists bottom left before bottom right.
            canvas.drawLine(p[0], p[1], p[2], p[3], framePaint);
            canvas.drawLine(p[2], p[3], p[6], p[7], framePaint);
            canvas.drawLine(p[6], p[7], p[4], p[5], framePaint);
            canvas.drawLine(p[4], p[5], p[0], p[1], framePaint);
            for (int corner = 0; corner < 4; corner++) {
                handlePaint.setColor(HANDLE_COLORS[corner]);
                canvas.drawCircle(p[corner * 2], p[corner * 2 + 1], handleRadius, handlePaint);
                // The baseline is moved down by a third of the text size so the word sits roughly
                // centred in its circle.
                canvas.drawText(handleWords[corner], p[corner * 2],
                        p[corner * 2 + 1] + wordPaint.getTextSize() / 3, wordPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed here, so an unselected or empty view does
        // not take events.
        if (!isFocusable() || waterMark == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Handles are checked before the content rect, so a handle that sticks out past
                // the bitmap still responds; where handles overlap, the earlier check wins.
                if (isOnDeleteButton(x, y)) {
                    ((ViewGroup) getParent()).removeView(this);
                } else if (isOnResizeButton(x, y)) {
                    touchMode = TOUCH_RESIZE;
                    // Distance and direction from the centre at the start; with the start scale
                    // and angle, these are what later moves are compared against.
                    startDistance = (float) Math.hypot(x - centerX, y - centerY);
                    startAngle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                    startScale = scale;
                    startRotation = angle;
                } else if (isOnEditButton(x, y)) {
                    setEdit(true);
                } else if (isOnFlipButton(x, y)) {
                    flipped = !flipped;
                    invalidate();
                } else if (getContentRect().contains((int) x, (int) y)) {
                    touchMode = TOUCH_DRAG;
                    lastX = x;
                    lastY = y;
                } else {
                    // Declining ACTION_DOWN means this view gets no further events of the gesture.
                    return false;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_DRAG) {
                    centerX += x - lastX;
                    centerY += y - lastY;
                    lastX = x;
                    lastY = y;
                } else if (touchMode == TOUCH_RESIZE) {
                    // Scale follows the ratio of distances and angle follows the change in
                    // direction. Example: starting 100 px from the centre at scale 1 and angle 0,
                    // a pointer 200 px away and a quarter turn further gives scale 2 and angle 90.
                    scale = startScale * (float) Math.hypot(x - centerX, y - centerY) / startDistance;
                    angle = startRotation + (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX))
                            - startAngle;
                }
                invalidate();
                return true;

            default:
                // Up, cancel and any other action end the gesture; the event is still consumed.
                touchMode = TOUCH_NONE;
                return true;
        }
    }

    /** Losing the selection ends editing. */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // Redraws in both cases so the frame and handles appear or disappear.
        if (!focusable) {
            editEnabled = false;
        }
        invalidate();
    }

    public void applyColor(int color) {
        // MULTIPLY multiplies the bitmap's pixels by the colour, so white leaves them unchanged;
        // each call replaces the previous tint.
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        invalidate();
    }

    public void setEdit(boolean edit) {
        // Only stores the flag; nothing is redrawn.
        editEnabled = edit;
    }

    public boolean isEditEnabled() {
        return editEnabled;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getCircle() {
        return circle;
    }

    public void setCircle(int circle) {
        this.circle = circle;
    }
}
