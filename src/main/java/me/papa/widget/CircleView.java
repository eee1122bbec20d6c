/*
 * Draws a bitmap clipped to a pie wedge over a progress background, so the bitmap fills in
 * clockwise from twelve o'clock as sweepAngle grows. sweepAngle comes from setProgress, as
 * progress over maxProgress, or from an AnimationThread launched by start(). That thread fills a
 * full turn in max seconds, then calls the CountOverListener on the UI thread. stop() and a newer
 * start() both end a running thread through the shared volatile fields.
 */
package me.papa.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import me.papa.R;
import me.papa.utils.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CircleView extends View {
    private Bitmap bitmap;
    private Paint paint;
    private RectF arcRect;
    private int centerX;
    private int centerY;
    private int radius;
    private Path path;
    private CountOverListener countOverListener;
    /**
     * Seconds for a full turn in the timed animation; the thread reads it on each tick.
     */
    int max = 30;
    private int progress;
    private int maxProgress;
    /**
     * Only the thread stored here keeps looping; start() replaces it, which ends the older one.
     */
    private volatile Thread animationThread;
    volatile float sweepAngle = 0;
    volatile boolean running = true;

    public CircleView(Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.RED);
        this.paint.setAntiAlias(true);
        this.arcRect = new RectF();
        this.path = new Path();
        this.bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable
                .audio_add_music_long_button_disabled);
        // Radius is half the larger bitmap side, so the arc reaches the bitmap's edges.
        this.radius = bitmap.getWidth() / 2 > bitmap.getHeight() / 2 ? bitmap.getWidth() / 2 : bitmap.getHeight() / 2;
        this.setBackgroundResource(R.drawable.audio_add_music_long_button_progress);
        // clipPath in onDraw runs in software because hardware-accelerated canvases do not support
        // it before API 18.
        if (Utils.hasHoneycomb()) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Created but not started; start() interrupts and replaces it.
        this.animationThread = new AnimationThread(this, (byte) 0);
    }

    public final void start() {
        running = true;
        // Interrupting wakes the old thread from its sleep. It would also stop at its next check,
        // since animationThread no longer points to it.
        if (this.animationThread != null) {
            this.animationThread.interrupt();
        }
        this.animationThread = new AnimationThread(this, (byte) 0);
        this.animationThread.start();
    }

    public final void stop() {
        // Resets the angle without redrawing, so the old wedge stays until the next draw.
        running = false;
        sweepAngle = 0;
    }

    public int getMax() {
        return this.max;
    }

    public int getMaxProgress() {
        return this.maxProgress;
    }

    public int getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clip path runs from the origin to the centre, then along an arc that starts at -90
        // degrees (top) and sweeps clockwise by sweepAngle.
        this.path.reset();
        this.path.lineTo(centerX, centerY);
        this.path.lineTo(centerX, centerY + radius);
        this.path.arcTo(arcRect, -90, sweepAngle);
        this.path.lineTo(centerX, centerY);
        canvas.clipPath(this.path);
        canvas.drawBitmap(bitmap, 0, 0, this.paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centre and arc box come from the bitmap, not the view bounds, matching the size forced
        // in onMeasure.
        this.centerX = bitmap.getWidth() / 2;
        this.centerY = bitmap.getHeight() / 2;
        this.arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure spec is overridden, so the view always takes the bitmap's size.
        this.setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setOnCountOverListener(CountOverListener countOverListener) {
        this.countOverListener = countOverListener;
    }

    public void setProgress(int progress) {
        // Example: progress 15 of maxProgress 60 gives 90 degrees. With maxProgress 0 the double
        // division yields infinity or NaN instead of throwing.
        this.progress = progress;
        this.sweepAngle = (float) (progress * 360 * 1.0 / this.maxProgress);
        this.invalidate();
    }

    /**
     * Fills the wedge from 0 to a full turn over max seconds, then stops and tells the count-over
     * listener. It ends early once stop() clears running.
     */
    static final class AnimationThread extends Thread {
        private final CircleView view;

        AnimationThread(CircleView view, byte unused) {
            this.view = view;
        }

        @Override
        public void run() {
            // The angle comes from elapsed uptime, not a tick count, so late ticks do not slow the
            // fill. Example: with max 30, after 15 s the angle is 180.
            final long startTime = SystemClock.uptimeMillis();
            while (view.running && view.animationThread == this) {
                float elapsed = (SystemClock.uptimeMillis() - startTime) / 1000.0f;
                view.sweepAngle = Math.min(360.0f, elapsed * 360.0f / view.max);
                view.postInvalidate();
                // At a full turn the thread clears running and posts the listener call to the UI
                // thread.
                if (view.sweepAngle >= 360.0f) {
                    view.running = false;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view.countOverListener != null) {
                                view.countOverListener.onCountOver();
                            }
                        }
                    });
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt from start() ends this thread.
                    break;
                }
            }
        }
    }

    public interface CountOverListener {
        void onCountOver();
    }
}
