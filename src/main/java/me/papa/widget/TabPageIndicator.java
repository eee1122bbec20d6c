/*
 * Strip of tab views kept in step with a ViewPager. It registers itself as the pager's page
 * listener, so a page change from a swipe or a tab click reaches selectTab through onPageSelected.
 * selectTab marks the selected tab and scrolls the strip toward it. The pager must be bound with
 * setViewPager before setTabs, and other listeners get page events through this class.
 */
package me.papa.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import me.papa.R;

public class TabPageIndicator extends HorizontalScrollView implements
		ViewPager.OnPageChangeListener {
	private final View.OnClickListener tabClickListener = new View.OnClickListener() {
		public final void onClick(View view) {
			// The tag set in setTabs holds the tab's position. It is compared with the selected
			// index before the pager moves, to choose the current or the other listener.
			int index = ((Integer) view.getTag()).intValue();
			if (TabPageIndicator.this.selectedIndex == index) {
				if (TabPageIndicator.this.currentTabClickListener != null)
					TabPageIndicator.this.currentTabClickListener.onCurrentTabClicked();
			} else if (TabPageIndicator.this.otherTabClickListener != null) {
				TabPageIndicator.this.otherTabClickListener.onOtherTabClicked();
			}
			// The pager is moved in both cases; an actual page change then comes back through
			// onPageSelected.
			TabPageIndicator.this.viewPager.setCurrentItem(index);
		}
	};
	private final LinearLayout tabContainer;
	private View[] tabs;
	ViewPager viewPager;
	int selectedIndex;
	private ViewPager.OnPageChangeListener pageChangeListener;
	Runnable pendingScroll;
	OnCurrentTabClickListener currentTabClickListener;
	OnOtherTabClickListener otherTabClickListener;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		this.tabContainer = new LinearLayout(context);
		this.tabContainer.setBackgroundResource(R.drawable.selector_tab_item);
		addView(this.tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void selectTab(int position) {
		if (this.viewPager == null)
			throw new IllegalStateException("ViewPager has not been bound.");
		this.selectedIndex = position;
		this.viewPager.setCurrentItem(position);
		int childCount = this.tabContainer.getChildCount();
		for (int j = 0; j < childCount; j++) {
			View child = this.tabContainer.getChildAt(j);
			boolean selected;
			if (j == position)
				selected = true;
			else
				selected = false;
			child.setSelected(selected);
			if (selected) {
				final View tabView = this.tabContainer.getChildAt(position);
				final int tabIndex = position;
				if (this.pendingScroll != null)
					removeCallbacks(this.pendingScroll);
				// The scroll is posted and computed when it runs, so it uses the tab's laid-out
				// width, and a newer selection cancels an older pending scroll. Example: tabs 200
				// px wide at index 3 give 0.5 * 200 * 3 = 300 px.
				this.pendingScroll = new Runnable() {
					public final void run() {
						int scrollX = (int) (1.0 * tabView.getWidth() / 2.0 * tabIndex);
						TabPageIndicator.this.smoothScrollTo(scrollX, 0);
						TabPageIndicator.this.pendingScroll = null;
					}
				};
				post(this.pendingScroll);
			}
		}
	}

	public final void setViewPager(ViewPager pager) {
		if (this.viewPager != pager) {
			// The pager keeps a single page listener, which this class takes over, so other
			// listeners are set through setOnPageChangeListener here.
			if (pager.getAdapter() == null)
				throw new IllegalStateException(
						"ViewPager does not have adapter instance.");
			this.viewPager = pager;
			pager.setOnPageChangeListener(this);
		}
	}

	public final void setTabs(View[] tabViews, int position) {
		this.tabs = tabViews;
		this.tabContainer.removeAllViews();
		// The adapter's count decides how many tabs are added, so tabViews must hold at least that
		// many views and the pager must already be bound.
		int count = this.viewPager.getAdapter().getCount();
		for (int j = 0; j < count; j++) {
			this.tabs[j].setOnClickListener(this.tabClickListener);
			this.tabs[j].setTag(Integer.valueOf(j));
			View tabView = this.tabs[j];
			// Width 0, MATCH_PARENT height and weight 1 give every tab an equal share of the
			// container.
			this.tabContainer.addView(tabView,
					new LinearLayout.LayoutParams(0, -1, 1.0F));
		}
		if (this.selectedIndex > count)
			this.selectedIndex = (count - 1);
		// The earlier selection is applied first, then the requested position after a layout
		// request.
		selectTab(this.selectedIndex);
		requestLayout();
		selectTab(position);
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching cancels the posted scroll but keeps the runnable, so it is posted again on
		// reattach.
		if (this.pendingScroll != null)
			post(this.pendingScroll);
	}

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.pendingScroll != null)
			removeCallbacks(this.pendingScroll);
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean exactWidth;
		// Tabs fill the viewport only when the width is exact.
		if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY)
			exactWidth = true;
		else
			exactWidth = false;
		setFillViewport(exactWidth);
		int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int newWidth = getMeasuredWidth();
		// When an exact width changes, the selection is applied again so the scroll matches the
		// new tab widths.
		if ((exactWidth == true) && (oldWidth != newWidth))
			selectTab(this.selectedIndex);
	}

	/**
	 * These callbacks forward pager events to the listener registered on this class.
	 */
	public void onPageScrollStateChanged(int state) {

		if (this.pageChangeListener != null)
			this.pageChangeListener.onPageScrollStateChanged(state);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (this.pageChangeListener != null)
			this.pageChangeListener.onPageScrolled(position, positionOffset,
					positionOffsetPixels);
	}

	public void onPageSelected(int position) {
		selectTab(position);
		if (this.pageChangeListener != null)
			this.pageChangeListener.onPageSelected(position);
	}

	public void setOnCurrentTabClickListener(
			OnCurrentTabClickListener listener) {
		this.currentTabClickListener = listener;
	}

	public void setOnOtherTabClickListener(
			OnOtherTabClickListener listener) {
		this.otherTabClickListener = listener;
	}

	public void setOnPageChangeListener(
			ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public static abstract interface OnOtherTabClickListener {
		public abstract void onOtherTabClicked();
	}

	public static abstract interface OnCurrentTabClickListener {
		public abstract void onCurrentTabClicked();
	}
}
