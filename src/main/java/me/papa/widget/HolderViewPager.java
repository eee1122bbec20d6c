/*
 * ViewPager whose touch handling can be switched off, and which can keep the user from dragging
 * back from the second page toward the first. Only setCurrentItem(int) and setCurrentIndex update
 * currentIndex; swipes do not.
 */
package me.papa.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HolderViewPager extends ViewPager {

    public HolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDisableTouch(false);
    }

    private boolean disableTouch;

    private boolean hideFirstPage=false;
    
    private int currentIndex = 0;
    
    
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if(hideFirstPage){
            // On page 0 or 1, reporting that a child can scroll for a drag with dx above 0 stops
            // the pager from starting its own drag to the previous page.
            if(currentIndex ==1 || currentIndex ==0){
                if(dx>0)//progressing slide to right
                return true;
            }
        }
        return super.canScroll(v,checkV,dx,x,y);
    }

    public boolean isDisableTouch() {
        return disableTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When touch is disabled, both methods return false, so the pager neither intercepts nor
        // consumes touches.
        return isDisableTouch() ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isDisableTouch() ? false : super.onTouchEvent(event);
    }
    
    public void setCurrentIndex(int index){
        this.currentIndex = index;
    }

    @Override
    public void setCurrentItem(int item) {
        this.currentIndex = item;
        super.setCurrentItem(item);
    }

    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
    }

    public void setHideFirsPage(boolean hide){
        hideFirstPage = hide;
    }
}
