/*
 * Adapts the pull-to-refresh layout to a ListView. The list gets a second LoadingLayout as a
 * non-selectable header row, plus a "more" footer that is attached when an adapter is first set.
 * When the adapter has data and ignoreScrollWithLoading is off, a refresh shows progress in that
 * in-list header and hides the base header; resetHeader later restores the base header. With no
 * adapter, an empty adapter or the ignore flag set, both methods fall back to the base behaviour.
 * A footer click shows the footer and calls loadMoreListener.
 */
package me.papa.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import me.papa.R;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase {

	/**
	 * Guards against adding the footer a second time when setAdapter is called again.
	 */
	boolean footerAdded = Boolean.FALSE;
	FrameLayout footerContainer;
	public LoadingLayout listHeaderLayout;
	private RelativeLayout footerView;

	public PullToRefreshListView(Context context) {
		super(context);
		// Pulls and touches keep working in the list while a refresh runs.
		setDisableScrollingWhileRefreshing(Boolean.FALSE);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(Boolean.FALSE);
	}

	@Override
	protected final View createRefreshableView(Context context,
			AttributeSet attrs) {
		// Called from the base constructor, so the fields assigned here exist before this class's
		// constructor body runs.
		InternalListView lv = new InternalListView(this, context, attrs);
        lv.setDividerHeight(0);
        // Create Loading Views ready for use later
        String pullLabel = context
                .getString(R.string.pull_to_refresh_pull_label);
        String refreshingLabel = context
                .getString(R.string.pull_to_refresh_refreshing_label);
        String releaseLabel = context
                .getString(R.string.pull_to_refresh_release_label);

        FrameLayout frame = new FrameLayout(context);
        this.listHeaderLayout = new LoadingLayout(context, releaseLabel,
                pullLabel, refreshingLabel);
        frame.addView(listHeaderLayout,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Hidden until setRefreshingInternal shows it for a list that has data.
        this.listHeaderLayout.setVisibility(View.GONE);
        // A non-selectable header row that always occupies list position 0.
        lv.addHeaderView(frame, null, false);

        footerContainer = new FrameLayout(context);

		// The footer background stays 0 unless index 1 of R.styleable.PullToRefreshListView is
		// set.
		int footerBackgroundColor = 0;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshListView);
		// Styleables
		if (a.hasValue(1)) {
			footerBackgroundColor = a.getColor(
					1, 0xefebe7);
		}
		a.recycle();

		footerView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.more_footer_button,null);
		footerView.setBackgroundColor(footerBackgroundColor);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a load-more listener, a click on the footer does nothing.
				if (loadMoreListener != null) {
					showFooter();
					loadMoreListener.onLoadMore();
				}

			}
		});
		footerContainer.addView(footerView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Gives the list the standard list id so that code looking up android.R.id.list finds it.
		lv.setId(android.R.id.list);
		return lv;
	}
	

    public static class InternalListView extends ListView implements EmptyViewMethodAccessor {

        final PullToRefreshListView owner;
		
		public InternalListView(PullToRefreshListView owner,
				Context context, AttributeSet attrs) {
			super(context, attrs);
			this.owner = owner;
		}

		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

        /**
         * 横向滑动或滑块滚动时，不拦截事件
         */
        private float lastX;
        private float lastY;
        private float totalDx;
        private float totalDy;

        /**
         * Absolute movement is summed from the last DOWN. Once the horizontal total exceeds the
         * vertical total, or Slider is scrolling, the list declines to intercept so that a child
         * can handle the swipe. For example, moves of (5,3) then (4,2) give 9 against 5 and return
         * false. MOVE falls through into default, which only breaks.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = ev.getX();
                    lastY = ev.getY();
                    totalDx = 0.0f;
                    totalDy = 0.0f;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = ev.getX();
                    float currentY = ev.getY();
                    float dx = currentX - lastX;
                    float dy = currentY - lastY;
                    totalDx+=Math.abs(dx);
                    totalDy+=Math.abs(dy);
                    lastX = currentX;
                    lastY = currentY;
                    if(totalDx > totalDy || Slider.isSliderScrolling()){
                        return false;
                    }
                default:
                    break;
            }
            return super.onInterceptTouchEvent(ev);
        }

        /**
         * The footer is added before super.setAdapter because older Android versions accept footer
         * views only before an adapter is set.
         */
        @Override
		public void setAdapter(ListAdapter adapter) {

			// Add the footer if we have one
			if (!owner.footerAdded && null != owner.footerContainer) {
				addFooterView(owner.footerContainer, null, Boolean.FALSE);
				owner.footerAdded = Boolean.TRUE;
			}

			super.setAdapter(adapter);

		}

		@Override
		public void setEmptyView(View emptyView) {
			super.setEmptyView(emptyView);
		}

		/**
		 * Goes straight to ListView's own empty-view handling.
		 */
		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}

	public final void setFooterVisible(boolean onable) {
		if (null != footerView) {
			footerView.setVisibility(onable ? View.VISIBLE : View.GONE);
		}

	}
	
	@Override
	protected final void resetHeader() {
		
		// This fallback condition must match the one in setRefreshingInternal, so that a reset
		// undoes the header that was actually shown.
		if(((InternalListView) refreshableView).getAdapter()==null
				||((InternalListView) refreshableView).getAdapter().isEmpty()
				||(isIgnoreScrollWithLoading())) {
			super.resetHeader();
			return;
		}
		
		final int translationY = getHeaderHeight() * -1;
		final LoadingLayout headView = getHeaderLayout();
		final LoadingLayout listHeadView = listHeaderLayout;
		final boolean ready = isReadyForPull();
		// Shows the base header and jumps to -headerHeight (clamped) if the list is at its top.
		// super.resetHeader then animates back to 0, so the header slides away instead of
		// vanishing.
		headView.setVisibility(View.VISIBLE);
        if (ready) {
            scrollWithLimit(translationY, isLimitedHeightScrolling());
        }
        listHeadView.setVisibility(View.GONE);
		super.resetHeader();
	}

	public final void showFooter() {
		footerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 将刷新状态重置
	 */
	public final void resetHeaderState() {
		resetHeader();
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return ((InternalListView) getRefreshableView()).getContextMenuInfo();
	}

	@Override
	public LoadingLayout getLoadingView() {
		return listHeaderLayout;
	}
	
	@Override
	public void setPullLabel(String pullLabel) {
		super.setPullLabel(pullLabel);
		if (null != listHeaderLayout) {
			listHeaderLayout.setPullLabel(pullLabel);
		}
	}

	@Override
	public void setRefreshingInternal(boolean scrollToTop) {
		
		// The same fallback conditions as in resetHeader.
		if(((InternalListView) refreshableView).getAdapter()==null
				||((InternalListView) refreshableView).getAdapter().isEmpty()
				||(isIgnoreScrollWithLoading())) {
			super.setRefreshingInternal(scrollToTop);
			return;
		}
		
		// Passing false puts the base class in state 2 with progress shown, but leaves the scroll
		// to this method.
		super.setRefreshingInternal(Boolean.FALSE);
		final LoadingLayout originalLoadingLayout = getHeaderLayout();
		final LoadingLayout listViewLoadingLayout = listHeaderLayout;
		final int selection, scrollToY;

		// Moves the layout up by one header height from where the pull was released. For example,
		// a release at -90 with a 60px header jumps to -30 before the animation to 0.
		scrollToY = getScrollY() + getHeaderHeight();
		selection = 0;

		if (scrollToTop) {
			scrollWithLimit(scrollToY, isLimitedHeightScrolling());
		}
		// INVISIBLE keeps the base header's space while the in-list header shows the progress
		// instead.
		originalLoadingLayout.setVisibility(View.INVISIBLE);
		listViewLoadingLayout.setVisibility(View.VISIBLE);
		listViewLoadingLayout.showProgress();

		// Jumping to position 0 brings the in-list header into view while the layout animates back
		// to 0.
		if (scrollToTop) {			
			((InternalListView) refreshableView).setSelection(selection);
			smoothScrollTo(0);
		}
	}

	@Override
	public void setRefreshingLabel(String refreshingLabel) {
		super.setRefreshingLabel(refreshingLabel);
		if (null != listHeaderLayout) {
			listHeaderLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	@Override
	public void setReleaseLabel(String releaseLabel) {
		super.setReleaseLabel(releaseLabel);
		if (null != listHeaderLayout) {
			listHeaderLayout.setReleaseLabel(releaseLabel);

		}
	}

}
