/*
 * bindViewPager adds the tab views as equal-width children. It wires their clicks and installs its
 * own page-change listener on the pager, which forwards every callback to the listener set on the
 * strip. Scroll callbacks keep scrollPosition and scrollOffset up to date. onDraw uses those two
 * values to place the line between the current tab and the next. bindViewPager must run before
 * taps or drawing do anything.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import me.papa.R;
import me.papa.listener.OnCurrentTabClickListener;
import me.papa.listener.OnOtherTabClickListener;

/**
 * Row of equal-width tabs bound to a ViewPager. A line under the current tab follows the pager
 * while it scrolls, and the current tab view is selected. Tapping the current tab reports it to
 * the current-tab listener; tapping another tab reports it to the other-tab listener and moves the
 * pager there.
 */
public class PagerSlidingTabStrip extends LinearLayout {

	private ViewPager viewPager;
	/**
	 * The same views that are added as children, so an index into the array matches the child
	 * index.
	 */
	private View[] tabViews;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private OnCurrentTabClickListener currentTabClickListener;
	private OnOtherTabClickListener otherTabClickListener;
	private final Paint linePaint = new Paint();
	/**
	 * Two density-independent pixels, rounded to whole pixels; at a density of 3 that is 6px.
	 */
	private final int lineHeight;
	private int linePadding;
	/**
	 * The page at the left of the current scroll; scrollOffset is how far, from 0 to 1, the pager
	 * has moved toward the next page.
	 */
	private int scrollPosition;
	private float scrollOffset;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		// LinearLayout skips onDraw by default; without this line the indicator would never be
		// drawn.
		setWillNotDraw(false);
		lineHeight = Math.round(2 * getResources().getDisplayMetrics().density);
		linePaint.setColor(getResources().getColor(R.color.papa_orange));
	}

	public void bindViewPager(ViewPager pager, View[] tabs) {
		this.viewPager = pager;
		this.tabViews = tabs;
		// Rebinding removes the old tabs before the new ones are added.
		removeAllViews();
		for (int i = 0; i < tabs.length; i++) {
			final int position = i;
			// Zero width with weight 1 gives every tab an equal share of the strip's width.
			addView(tabs[i], new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pager's current page is read at click time, so the tap goes to the right
					// listener even after a swipe.
					if (viewPager.getCurrentItem() == position) {
						if (currentTabClickListener != null) {
							currentTabClickListener.onCurrentTabClick(position);
						}
					} else {
						if (otherTabClickListener != null) {
							otherTabClickListener.onOtherTabClick(position);
						}
						viewPager.setCurrentItem(position);
					}
				}
			});
		}
		// This replaces any listener already on the pager; other code should register through
		// setOnPageChangeListener on the strip to keep getting page events.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				scrollPosition = position;
				scrollOffset = positionOffset;
				invalidate();
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// the line goes to the selected tab at once; a scroll still under way moves it on
				scrollPosition = position;
				scrollOffset = 0;
				invalidate();
				selectTab(position);
				if (pageChangeListener != null) {
					pageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// Once scrolling stops, the line snaps to the settled page with no offset left
					// over.
					scrollPosition = viewPager.getCurrentItem();
					scrollOffset = 0;
					invalidate();
				}
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
		// Puts the line under the pager's current page and selects that tab before any scroll
		// event arrives.
		scrollPosition = pager.getCurrentItem();
		scrollOffset = 0;
		selectTab(scrollPosition);
	}

	private void selectTab(int position) {
		if (tabViews == null) {
			return;
		}
		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setSelected(i == position);
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setOnCurrentTabClickListener(OnCurrentTabClickListener listener) {
		this.currentTabClickListener = listener;
	}

	public void setOnOtherTabClickListener(OnOtherTabClickListener listener) {
		this.otherTabClickListener = listener;
	}

	/**
	 * Horizontal inset of the line inside its tab, in pixels.
	 */
	public void setLinePadding(int linePadding) {
		this.linePadding = linePadding;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn before binding, or while the position points past the last child.
		if (tabViews == null || tabViews.length == 0 || scrollPosition >= getChildCount()) {
			return;
		}
		View current = getChildAt(scrollPosition);
		float left = current.getLeft();
		float right = current.getRight();
		if (scrollOffset > 0 && scrollPosition + 1 < getChildCount()) {
			View next = getChildAt(scrollPosition + 1);
			// The line is interpolated toward the next tab. If the current tab spans 0..100, the
			// next spans 100..200 and the offset is 0.25, the line spans 25..125.
			left += (next.getLeft() - left) * scrollOffset;
			right += (next.getRight() - right) * scrollOffset;
		}
		// The bar fills the bottom lineHeight pixels and is inset by linePadding at each end.
		canvas.drawRect(left + linePadding, getHeight() - lineHeight, right - linePadding, getHeight(), linePaint);
	}
}
