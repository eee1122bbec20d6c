/*
 * Helpers for screen measurements and view geometry: unit conversions, dimension lookups, screen
 * and status bar sizes, a view's offset inside an ancestor, hit tests, view ids, bitmap rotation
 * and fragment menus. Every size comes from one DisplayMetrics lookup, which uses the given
 * context or, when it is null, the application context from AppContext. The one piece of shared
 * state is the id counter, which is safe to use from several threads at once.
 */
package me.papa.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.papa.AppContext;
import me.papa.R;

public class ViewUtils {
    /**
     * Holds the next id to hand out. It starts at 1 and stays between 1 and 0x00FFFFFF.
     */
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * Lets callers pass null, so the no-context overloads can share this path with the ones that
     * take a context.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        return (context != null ? context : AppContext.getContext()).getResources().getDisplayMetrics();
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    public static float dpToPx(float dp) {
        return dpToPx(null, dp);
    }

    /**
     * Rounds half up rather than cutting off: at density 1.5, 3dp is 4.5px and returns 5.
     */
    public static int dipToPx(Context context, float dp) {
        return Math.round(dpToPx(context, dp));
    }

    /**
     * Sp follows the user's font scale as well as the density, so it can differ from dipToPx for
     * the same number.
     */
    public static int spToPx(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics(context)));
    }

    public static int spToPx(float sp) {
        return spToPx(null, sp);
    }

    public static int getDimenPx(int resId) {
        return AppContext.getResources().getDimensionPixelSize(resId);
    }

    public static int getDimensionPixelSize(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static int getDimensionPixel(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static int getDimension(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static int getActionbarHeight() {
        return getDimenPx(R.dimen.actionbar_height);
    }

    /**
     * The screen density in dots per inch (120 for ldpi, 160 for mdpi...).
     */
    public static int getScreenDensity() {
        return getDisplayMetrics(null).densityDpi;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int getScreenWidthPixels() {
        return getScreenWidth(null);
    }

    public static int getScreenHeightPixels() {
        return getScreenHeight(null);
    }

    /**
     * The left side bar covers four fifths of the screen width.
     */
    public static int getLeftSideBarWidth() {
        // Multiplies before dividing, so only one integer cut happens: a width of 1081 gives 4324
        // / 5 = 864.
        return getScreenWidth(null) * 4 / 5;
    }

    /**
     * The status bar height from the window's visible frame, else from the system dimension
     * status_bar_height, else defaultHeight.
     */
    public static int getStatusBarHeight(Activity activity, int defaultHeight) {
        // A top of 0, or a null activity, falls through to the system dimension lookup.
        if (activity != null) {
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            if (frame.top > 0) {
                return frame.top;
            }
        }
        int height = getStatusHeight(activity);
        return height > 0 ? height : defaultHeight;
    }

    public static int getStatusHeight(Context context) {
        Context ctx = context != null ? context : AppContext.getContext();
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and that 0 becomes the
        // result here.
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getStatusHeight() {
        return getStatusHeight(null);
    }

    /**
     * The view's left edge in the ancestor's content: the sum of the left offsets up to the ancestor.
     */
    public static int getLeftIn(View ancestor, View view) {
        int left = 0;
        View current = view;
        // Stops at the ancestor without adding the ancestor's own left. If the ancestor is not in
        // the parent chain, the walk runs up to the root. Example: a view at left 10 inside a
        // parent at left 20, which sits inside the ancestor, gives 30.
        while (current != null && current != ancestor) {
            left += current.getLeft();
            // A parent that is not a View, such as the view root, ends the walk.
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return left;
    }

    /**
     * An id for a view made in code that no layout id collides with.
     */
    public static int generateViewId() {
        // The compare-and-set loop retries when another thread moves the counter between the get
        // and the set, so no two callers get the same id.
        for (;;) {
            final int result = nextGeneratedId.get();
            int newValue = result + 1;
            // The counter wraps from 0x00FFFFFF back to 1, so 0 and negative values are never
            // handed out.
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * True when the screen point (x, y) lies on the shown view.
     */
    public static boolean isPointInView(float x, float y, View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The right and bottom edges are excluded. At location (100, 200) with width 50, x = 150
        // is outside and x = 149 is inside.
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    public static Bitmap adjustImageRotation(Bitmap bitmap, int degrees) {
        // Any multiple of 360, negative ones too, returns the same bitmap object and copies
        // nothing.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Other angles return a new, filtered bitmap. At 90 degrees the width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Shows or hides the menus of the fragments the manager holds.
     */
    public static void setFragmentsVisible(FragmentManager fragmentManager, boolean visible) {
        List<Fragment> fragments = fragmentManager.getFragments();
        // Null entries and fragments that are not added are skipped in the loop below.
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                fragment.setMenuVisibility(visible);
            }
        }
    }
}
