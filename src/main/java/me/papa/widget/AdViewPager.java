/*
 * Adds two behaviors to the looping pager. Every touch goes to a gesture detector before the pager
 * handles it, and a single tap calls the item click listener with the current item.
 * setScrollDurationFactor uses reflection to swap the support ViewPager's private scroller for a
 * FactorScroller that stretches each scroll duration.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

import android.support.v4.view.ViewPager;

import me.papa.widget.pager.LoopViewPager;

/**
 * Looping banner pager. A tap on a page reports the page index to the item click listener, and
 * page changes can be slowed down by a duration factor.
 */
public class AdViewPager extends LoopViewPager {

	private OnPagerItemClickListener pagerItemClickListener;
	private GestureDetector tapDetector;
	/**
	 * Stays null until the first setScrollDurationFactor call installs it.
	 */
	private FactorScroller scroller;

	public AdViewPager(Context context) {
		super(context);
		init(context);
	}

	public AdViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// With no listener, no adapter or an empty adapter, the tap is not reported.
				if (pagerItemClickListener != null && getAdapter() != null && getAdapter().getCount() > 0) {
					pagerItemClickListener.onItemClick(getCurrentItem());
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Multiplies the duration of each page scroll, e.g. 2.0 makes page changes twice as slow.
	 */
	public void setScrollDurationFactor(double factor) {
		// The scroller is installed once; later calls only change its factor.
		if (scroller == null) {
			try {
				Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
				scrollerField.setAccessible(true);
				Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
				interpolatorField.setAccessible(true);
				// Reuses the pager's own interpolator, so only the duration changes, not the
				// easing.
				scroller = new FactorScroller(getContext(), (Interpolator) interpolatorField.get(null));
				scrollerField.set(this, scroller);
			} catch (NoSuchFieldException e) {
				// If the private fields cannot be reached, the pager keeps its default scroller
				// and the factor is ignored.
				return;
			} catch (IllegalAccessException e) {
				return;
			}
		}
		scroller.factor = factor;
	}

	public void setOnPagerItemClickListener(OnPagerItemClickListener listener) {
		this.pagerItemClickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only watches: the event always goes on to the pager too, so a tap is
		// noticed even when a child handles it.
		tapDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	static final class FactorScroller extends Scroller {
		double factor = 1.0;

		FactorScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Scales every duration the pager asks for. A factor of 2.0 turns 600 ms into 1200 ms.
			// The cast truncates, so 333 ms at 0.5 gives 166 ms.
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}

	public interface OnPagerItemClickListener {
		void onItemClick(int position);
	}
}
