/*
 * Draws a bitmap fitted into the view and keeps a crop window over it whose four sides live in the
 * static Edge enum, so every CropperView shares one window. resetCropWindow rebuilds the fitted
 * rect and the starting window when the bitmap, the mode or the view size changes. onTouchEvent
 * picks a corner or the inside on down, then resizes or moves the window on each move and redraws.
 * getCroppedImage maps the window back to bitmap pixels using imageRect's scale, and the optional
 * touch listener hears only down and up.
 */
package me.papa.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import me.papa.cropper.cropwindow.edge.Edge;
import me.papa.cropper.util.CropperImageInfo;
import me.papa.cropper.util.CropperViewTouchEvent;
import me.papa.cropper.util.ImageViewUtil;

/**
 * Shows a picture fitted in the view with a square crop window over it. Dragging inside the
 * window moves it; dragging a corner resizes it, kept square and inside the picture. In full
 * image mode the whole picture is taken and placed on a transparent square.
 */
public class CropperView extends View {
    /**
     * Distance in view pixels within which a dragged side jumps onto the image border in
     * Edge.adjustCoordinate.
     */
    private static final float SNAP_RADIUS = 6;
    /**
     * A down event grabs a corner only when it lies strictly within this many pixels of both a
     * vertical and a horizontal side.
     */
    private static final float CORNER_TOUCH_RADIUS = 48;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();

    private Bitmap bitmap;
    private Rect imageRect = new Rect();
    private boolean fullImage;
    private CropperViewTouchEvent touchEvent;

    /**
     * The corner being dragged: its horizontal and vertical edges; both null while moving the
     * whole window, and touching is false when no drag is on.
     */
    private Edge horizontalEdge;
    private Edge verticalEdge;
    private boolean touching;
    private float lastX;
    private float lastY;

    public CropperView(Context context) {
        this(context, null);
    }

    public CropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(0x99, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    public void setImageBitmap(CropperImageInfo info) {
        bitmap = info != null ? info.getBitmap() : null;
        resetCropWindow();
        invalidate();
    }

    public void setFullImageAction(boolean fullImage) {
        this.fullImage = fullImage;
        resetCropWindow();
        invalidate();
    }

    public void setCropperViewTouchEvent(CropperViewTouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }

    /**
     * The part of the picture under the window, at the picture's own resolution; in full image
     * mode the picture centred on a transparent square. Null without a picture.
     */
    public Bitmap getCroppedImage() {
        // imageRect stays empty until the view has a size and a bitmap, so this also covers calls
        // made before layout.
        if (bitmap == null || imageRect.width() == 0 || imageRect.height() == 0) {
            return null;
        }
        if (fullImage) {
            // Example: an 800x600 bitmap gives an 800x800 square with the picture drawn at (0,
            // 100), leaving transparent bands above and below.
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            new Canvas(square).drawBitmap(bitmap, (side - bitmap.getWidth()) / 2f, (side - bitmap.getHeight()) / 2f, bitmapPaint);
            return square;
        }
        // The width ratio is used for both axes; a 1000 px wide bitmap shown 500 px wide gives
        // scale 2, so a window 50 px right of imageRect.left starts at bitmap x 100.
        float scale = (float) bitmap.getWidth() / imageRect.width();
        int x = Math.max(0, Math.round((Edge.LEFT.getCoordinate() - imageRect.left) * scale));
        int y = Math.max(0, Math.round((Edge.TOP.getCoordinate() - imageRect.top) * scale));
        // Clamping to what remains of the bitmap keeps createBitmap inside it when rounding pushes
        // the window a pixel over; the max(0, ...) above does the same at the left and top.
        int width = Math.min(bitmap.getWidth() - x, Math.round(Edge.getWidth() * scale));
        int height = Math.min(bitmap.getHeight() - y, Math.round(Edge.getHeight() * scale));
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetCropWindow();
    }

    /**
     * The window starts as the largest centred square in the picture, or as the whole picture
     * in full image mode.
     */
    private void resetCropWindow() {
        // An empty imageRect is what onDraw, onTouchEvent and getCroppedImage treat as nothing to
        // show.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            imageRect = new Rect();
            return;
        }
        imageRect = ImageViewUtil.getBitmapRectCenterInside(bitmap, this);
        if (fullImage) {
            Edge.LEFT.setCoordinate(imageRect.left);
            Edge.TOP.setCoordinate(imageRect.top);
            Edge.RIGHT.setCoordinate(imageRect.right);
            Edge.BOTTOM.setCoordinate(imageRect.bottom);
        } else {
            // Example: imageRect (0, 100, 600, 500) gives side 400 and centre (300, 300), so the
            // window spans x 100 to 500 and y 100 to 500.
            float side = Math.min(imageRect.width(), imageRect.height());
            float left = imageRect.exactCenterX() - side / 2;
            float top = imageRect.exactCenterY() - side / 2;
            Edge.LEFT.setCoordinate(left);
            Edge.TOP.setCoordinate(top);
            Edge.RIGHT.setCoordinate(left + side);
            Edge.BOTTOM.setCoordinate(top + side);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        RectF window = new RectF(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(),
                Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate());
        // The four dim rectangles cover the image above, below, left and right of the window; the
        // side strips span only the window's height so the corners are not dimmed twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, dimPaint);
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || imageRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (touchEvent != null) {
                    touchEvent.onTouchEventDown();
                }
                // In full image mode no handle is picked, so touching stays false and moves change
                // nothing, while the listener still hears down and up.
                if (!fullImage) {
                    pickHandle(x, y);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    // horizontalEdge is set only by a corner grab, so null means the drag began
                    // inside the window and moves it by the change since the last event.
                    if (horizontalEdge != null) {
                        resize(x, y);
                    } else {
                        move(x - lastX, y - lastY);
                    }
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the corner here means the next down starts with no handle even when
                // pickHandle is skipped.
                touching = false;
                horizontalEdge = null;
                verticalEdge = null;
                if (touchEvent != null) {
                    touchEvent.onTouchEventUp();
                }
                return true;
            default:
                return false;
        }
    }

    private void pickHandle(float x, float y) {
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        boolean nearLeft = Math.abs(x - left) < CORNER_TOUCH_RADIUS;
        boolean nearRight = Math.abs(x - right) < CORNER_TOUCH_RADIUS;
        boolean nearTop = Math.abs(y - top) < CORNER_TOUCH_RADIUS;
        boolean nearBottom = Math.abs(y - bottom) < CORNER_TOUCH_RADIUS;
        horizontalEdge = null;
        verticalEdge = null;
        // When both left and right (or top and bottom) are within reach, as on a small window,
        // left and top win.
        if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
            horizontalEdge = nearLeft ? Edge.LEFT : Edge.RIGHT;
            verticalEdge = nearTop ? Edge.TOP : Edge.BOTTOM;
            touching = true;
        } else {
            // Only a touch strictly inside the window starts a move; anywhere else outside the
            // corners starts nothing.
            touching = x > left && x < right && y > top && y < bottom;
        }
    }

    /**
     * The dragged corner follows the finger horizontally; the vertical edge then keeps the window
     * square, and both are pulled back when that would leave the picture.
     */
    private void resize(float x, float y) {
        // horizontalEdge holds LEFT or RIGHT, so this sets its x from the touch, clamped to the
        // image and at least 40 px from the opposite side.
        horizontalEdge.adjustCoordinate(x, y, imageRect, SNAP_RADIUS, 1);
        // Example: RIGHT dragged to 300 with LEFT at 100 gives width 200, so BOTTOM becomes TOP +
        // 200; if that passes the image, BOTTOM is put on the border and RIGHT is recomputed from
        // the shorter height.
        verticalEdge.adjustCoordinate(1);
        if (verticalEdge.isOutsideMargin(imageRect, 0)) {
            verticalEdge.snapToRect(imageRect);
            horizontalEdge.adjustCoordinate(1);
        }
    }

    private void move(float dx, float dy) {
        Edge.LEFT.offset(dx);
        Edge.RIGHT.offset(dx);
        Edge.TOP.offset(dy);
        Edge.BOTTOM.offset(dy);
        // A side pushed past the border is snapped back and its opposite shifted by the same
        // amount, keeping the size; LEFT at -10 with imageRect.left 0 snaps by +10 and RIGHT moves
        // +10 too.
        if (Edge.LEFT.isOutsideMargin(imageRect, 0)) {
            Edge.RIGHT.offset(Edge.LEFT.snapToRect(imageRect));
        } else if (Edge.RIGHT.isOutsideMargin(imageRect, 0)) {
            Edge.LEFT.offset(Edge.RIGHT.snapToRect(imageRect));
        }
        if (Edge.TOP.isOutsideMargin(imageRect, 0)) {
            Edge.BOTTOM.offset(Edge.TOP.snapToRect(imageRect));
        } else if (Edge.BOTTOM.isOutsideMargin(imageRect, 0)) {
            Edge.TOP.offset(Edge.BOTTOM.snapToRect(imageRect));
        }
    }
}
