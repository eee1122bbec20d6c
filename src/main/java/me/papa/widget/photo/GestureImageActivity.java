/*
 * Shows one image full screen and moves and zooms it with three matrices. baseMatrix fits the
 * drawable into the view and is rebuilt whenever the image loads or the view is laid out.
 * suppMatrix holds the user's drag, fling and pinch on top of that fit, and drawMatrix is their
 * product, which is handed to the image view. Touches go to the gesture detector, which calls
 * onDrag, onFling and onScale here; each of these changes suppMatrix, then runs checkBounds and
 * applyMatrix. A new touch stops a running fling.
 */
package me.papa.widget.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.papa.widget.image.PaImageView;
import me.papa.widget.photo.gesture.FroyoGestureDetector;
import me.papa.widget.photo.gesture.GestureDetector;
import me.papa.widget.photo.gesture.OnGestureListener;
import me.papa.widget.photo.scrollerproxy.GingerScroller;
import me.papa.widget.photo.scrollerproxy.ScrollerProxy;

/**
 * Full-screen image from a url that can be dragged, flung and pinch-zoomed. The loaded image is
 * first fitted into the screen; zoom stays between 1 and 3 times that size.
 */
public class GestureImageActivity extends Activity implements OnGestureListener {

    /**
     * Intent extra that carries the image url from show to onCreate.
     */
    private static final String EXTRA_URL = "me.papa.widget.photo.EXTRA_URL";

    /**
     * Upper bound for suppMatrix's own scale. The lower bound is 1, which means the fitted size.
     */
    private static final float MAX_SCALE = 3.0f;

    private PaImageView imageView;
    private GestureDetector gestureDetector;
    private ScrollerProxy scroller;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();

    public static void show(Activity activity, String url) {
        Intent intent = new Intent(activity, GestureImageActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        imageView = new PaImageView(this);
        // With the MATRIX scale type the view draws through setImageMatrix; other scale types
        // ignore that matrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        gestureDetector = new FroyoGestureDetector(this);
        gestureDetector.setOnGestureListener(this);
        scroller = new GingerScroller(this);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Forcing the scroller finished on finger down halts a running fling, because
                    // the fling's posted runnable checks isFinished on its next frame.
                    scroller.forceFinished(true);
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
        imageView.setOnLoadListener(new PaImageView.OnLoadListener() {
            @Override
            public void onLoad(Bitmap bitmap, String url) {
                fitImage();
            }
        });
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                fitImage();
            }
        });
        imageView.setUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * Centers the drawable inside the view at the largest scale that shows all of it, and drops
     * any zoom or drag.
     */
    final void fitImage() {
        Drawable d = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        if (d == null || viewWidth == 0 || viewHeight == 0 || d.getIntrinsicWidth() <= 0
                || d.getIntrinsicHeight() <= 0) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        suppMatrix.reset();
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after the fit, so drags, scales and focus points act in
        // view pixels.
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    /**
     * Reads only the X scale of suppMatrix. onScale always scales X and Y by the same factor, and
     * translations leave the scale alone. The fit is excluded, so 1 means fitted.
     */
    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the image from leaving gaps: an image smaller than the view is centered, a larger one
     * cannot be moved past its edges.
     */
    private void checkBounds() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        float dx = boundDelta(rect.left, rect.right, imageView.getWidth());
        float dy = boundDelta(rect.top, rect.bottom, imageView.getHeight());
        suppMatrix.postTranslate(dx, dy);
    }

    /**
     * Offset that checkBounds adds on one axis. Example with size 400: start -50, end 350 is no
     * longer than the view, so it returns 0 - (-50) = 50 and centers the image; start 20, end 620
     * returns -20 to align the left edge; start -300, end 300 returns 100 to close the gap on the
     * right.
     */
    private static float boundDelta(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    /**
     * Callers must first check that a drawable exists. This also refreshes drawMatrix.
     */
    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        return rect;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Drags are ignored while the detector reports a pinch in progress.
        if (imageView.getDrawable() == null || gestureDetector.isScaling()) {
            return;
        }
        suppMatrix.postTranslate(dx, dy);
        checkBounds();
        applyMatrix();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        if (imageView.getDrawable() == null) {
            return;
        }
        final RectF rect = getDisplayRect();
        final int viewWidth = imageView.getWidth();
        final int viewHeight = imageView.getHeight();
        // The fling runs in scroll coordinates: the position is the negated image offset, from 0
        // to the overhang. Example: image 1000 wide in a 400 view with its left edge at -200 gives
        // startLeft 200 and maxX 600.
        final int startLeft = Math.round(-rect.left);
        final int startTop = Math.round(-rect.top);
        final int maxX = Math.max(0, Math.round(rect.width() - viewWidth));
        final int maxY = Math.max(0, Math.round(rect.height() - viewHeight));
        // An image that fits the view on both axes has nothing to fling.
        if (maxX == 0 && maxY == 0) {
            return;
        }
        scroller.fling(startLeft, startTop, Math.round(velocityX), Math.round(velocityY), 0, maxX, 0, maxY, 0, 0);
        imageView.postOnAnimation(new Runnable() {
            private int lastX = startLeft;
            private int lastY = startTop;

            @Override
            public void run() {
                // The runnable stops posting itself once the scroller finishes or a touch forces
                // it finished.
                if (scroller.isFinished() || !scroller.computeScrollOffset()) {
                    return;
                }
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                // Scroll positions grow as the image moves left or up, so the translation is last
                // minus current. Example: going from 200 to 230 moves the image by -30.
                suppMatrix.postTranslate(lastX - x, lastY - y);
                checkBounds();
                applyMatrix();
                lastX = x;
                lastY = y;
                imageView.postOnAnimation(this);
            }
        });
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        if (imageView.getDrawable() == null) {
            return;
        }
        float scale = getScale();
        // Scales only when the step can change something: at MAX_SCALE only shrinking is allowed,
        // and at 1 only growing.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > 1f || scaleFactor > 1f)) {
            // Clamps the result into 1..MAX_SCALE. Example: scale 2.5 with factor 1.4 would give
            // 3.5, so the target is 3 and the applied factor is 1.2.
            float target = Math.max(1f, Math.min(MAX_SCALE, scale * scaleFactor));
            float factor = target / scale;
            // Scaling about the focus point keeps the spot between the fingers still; checkBounds
            // then recenters or clamps.
            suppMatrix.postScale(factor, factor, focusX, focusY);
            checkBounds();
            applyMatrix();
        }
    }
}
