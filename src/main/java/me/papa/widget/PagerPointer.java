/*
 * A horizontal row of page-indicator dots, one ImageView per page, each tagged with its index.
 * bindPoints rebuilds every dot, recomputes the shared margin and remembers the on and off
 * resources. selectIndex then swaps images on just the old and new dots. One optional special
 * index uses its own pair of resources. setSpecialStyle must run before bindPoints for the margin
 * and first images to use it, while setOn and setOff recheck the special index on each swap.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.papa.PapaApplication;
import me.papa.R;

public class PagerPointer extends LinearLayout {

    public PagerPointer(Context context) {
        this(context, null);
    }

    public PagerPointer(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Bind a number of pagination icons
     * 
     * @param maxSize the number of pages
     * @param selectedIndex the index of the current page
     * @param onResource the resource of the image for the active page
     * @param offResource the resource of the image for the inactive pages
     */
    public void bindPoints(int maxSize, int selectedIndex, int onResource,
            int offResource) {
        removeAllViews();

        this.onResource = onResource;
        this.offResource = offResource;
        
        // Spread the free screen width over the icon margins; the current margin is kept unless the result is between 1 and 9
        int margin;
        if (-1 != specialIndex) {
            // One dot is drawn with the special resource, so only maxSize − 1 dots use the default
            // width.
            int iconWidth = maxSize - 1;
            int defaultIcWidth =
                    getResources().getDrawable(offResource).getIntrinsicWidth();
            int specialWidth = getResources().getDrawable(specialOffResource).getIntrinsicWidth();
            margin = (PapaApplication.getScreenWidth() - (defaultIcWidth * iconWidth) - specialWidth)
                    / ((maxSize + 3) * 2);
        } else {
            int iconWidth =
                    getResources().getDrawable(offResource).getIntrinsicWidth();
            // Example: screen width 720, 5 dots 20 px wide gives (720 − 100) / ((5 + 3) × 2) = 620
            // / 16 = 38. That is not below 10, so the field margin is kept.
            margin = (PapaApplication.getScreenWidth() - iconWidth * maxSize)
                    / ((maxSize + 3) * 2);
        }
        if (margin > 0 && margin < 10) {
            // The field persists across calls, so a rejected result keeps the value from an
            // earlier bind or setMargin, starting at 6.
            this.margin = margin;
        }
        
        for (int i = 0; i < maxSize; i++) {
            ImageView idot = new ImageView(getContext());
            if (i == selectedIndex) {
                if (specialIndex == i) {
                    idot.setImageResource(specialOnResource);
                } else {
                    idot.setImageResource(onResource);
                }
            } else {
                if (specialIndex == i) {
                    idot.setImageResource(specialOffResource);
                } else {
                    idot.setImageResource(offResource);
                }
            }
            // The tag stores the dot's position so setOn and setOff can compare it with
            // specialIndex without searching the children.
            idot.setTag(Integer.valueOf(i));
            addView(idot);
            // addView has given the child the parent's default LinearLayout params, so the cast
            // relies on this coming after addView.
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) idot.getLayoutParams();
            lp.leftMargin = this.margin;
            lp.rightMargin = this.margin;
            idot.setLayoutParams(lp);
        }

        // Remembered so that selectIndex knows which dot to switch off next.
        this.selectedIndex = selectedIndex;
    }

    public void initPoints(int maxSize, int selectedIndex, int onResource, int offResource) {
        bindPoints(maxSize, selectedIndex, onResource, offResource);
    }

    /**
     * White dots, as the publish pagers use them.
     */
    public void setup(int maxSize, int selectedIndex) {
        bindPoints(maxSize, selectedIndex, R.drawable.white_point_selected, R.drawable.white_point_icon);
    }

    public void setCurrent(int selectedIndex) {
        selectIndex(selectedIndex);
    }

    /**
     * The weather pager's first page is the place page.
     */
    public void setWeatherStyle() {
        setSpecialStyle(0, R.drawable.indicator_place_selected, R.drawable.indicator_place_normal);
    }

    public void setActivityStyle() {
        cancelSpecialStyle();
    }

    public void cancelSpecialStyle() {
        // -1 matches no tag, since tags run from 0 to maxSize − 1.
        this.specialIndex = -1;
    }

    public int getMargin() {
        return margin;
    }

    /**
     * Requires a prior bindPoints, and both the stored and new index must lie within the children.
     * Otherwise getChildAt returns null, which setOff or setOn then dereference.
     */
    public void selectIndex(int selectedIndex) {
        ImageView in = (ImageView) getChildAt(this.selectedIndex);
        setOff(in);

        in = (ImageView) getChildAt(selectedIndex);
        setOn(in);

        this.selectedIndex = selectedIndex;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Only stored: dots already shown change at the next bindPoints, or when selectIndex touches
     * that dot.
     */
    public void setSpecialStyle(int index, int onResource, int offResource) {
        this.specialIndex = index;
        this.specialOffResource = offResource;
        this.specialOnResource = onResource;
    }

    private void setOff(ImageView in) {
        int index = ((Integer) in.getTag()).intValue();
        if (specialIndex == index) {
            in.setImageResource(specialOffResource);
        } else {
            in.setImageResource(offResource);
        }
    }

    private void setOn(ImageView in) {
        int index = ((Integer) in.getTag()).intValue();
        if (specialIndex == index) {
            in.setImageResource(specialOnResource);
        } else {
            in.setImageResource(onResource);
        }
    }

    private int specialIndex = -1;

    private int selectedIndex;

    private int onResource;

    private int offResource;

    /**
     * Dot margin in pixels, used on both sides of every dot.
     */
    private int margin = 6;

    private int specialOnResource;

    private int specialOffResource;
}
