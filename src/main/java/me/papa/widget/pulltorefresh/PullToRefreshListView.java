package me.papa.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh ListView. It adds a load-more footer (a spinner shown by showLoadMoreView), a
 * last-item-visible callback on top of the scroll listener, and keeps the bottom row in view
 * when the list is resized (keyboard or input panel) while one of the size flags is set.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private FrameLayout loadMoreContainer;
	private View loadMoreView;
	private AbsListView.OnScrollListener scrollListener;
	private OnLastItemVisibleListener lastItemVisibleListener;
	private boolean lastItemVisible;
	private boolean needRefreshOnSizeChanged;
	private boolean needFixSizeChanged;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context, attrs);
		lv.setId(android.R.id.list);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && lastItemVisibleListener != null && lastItemVisible) {
					lastItemVisibleListener.onLastItemVisible();
				}
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row counts as visible one row early, so loading more starts before the
				// list hits its end.
				lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});

		loadMoreContainer = new FrameLayout(context);
		ProgressBar progressBar = new ProgressBar(context);
		int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
		progressBar.setPadding(padding, padding, padding, padding);
		loadMoreContainer.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		loadMoreView = progressBar;
		loadMoreView.setVisibility(View.GONE);
		lv.addFooterView(loadMoreContainer, null, false);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		final ListView lv = getRefreshableView();
		final ListAdapter adapter = lv.getAdapter();
		if (adapter == null || adapter.isEmpty() || lv.getChildCount() == 0) {
			return true;
		}
		return lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= 0;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void addHeaderView(View v) {
		getRefreshableView().addHeaderView(v);
	}

	public void addHeaderView(View v, Object data, boolean isSelectable) {
		getRefreshableView().addHeaderView(v, data, isSelectable);
	}

	public void addFooterView(View v, Object data, boolean isSelectable) {
		getRefreshableView().addFooterView(v, data, isSelectable);
	}

	public final void scrollToTop() {
		getRefreshableView().setSelection(0);
	}

	public final void smoothScrollToTop() {
		getRefreshableView().smoothScrollToPosition(0);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		this.lastItemVisibleListener = listener;
	}

	/**
	 * Shows or hides the spinner row at the end of the list.
	 */
	public final void showLoadMoreView(boolean show) {
		loadMoreView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public final void setNeedRefreshOnSizeChanged(boolean needRefreshOnSizeChanged) {
		this.needRefreshOnSizeChanged = needRefreshOnSizeChanged;
	}

	public final void setNeedFixSizeChanged(boolean needFixSizeChanged) {
		this.needFixSizeChanged = needFixSizeChanged;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!needRefreshOnSizeChanged && !needFixSizeChanged) {
			return;
		}
		// Children are still laid out for the old size here. If the last row was in view, it is
		// brought back into view once the list has its new height.
		final ListView lv = getRefreshableView();
		final int count = lv.getCount();
		if (count > 0 && lv.getLastVisiblePosition() >= count - 1) {
			post(new Runnable() {
				@Override
				public void run() {
					lv.setSelection(lv.getCount() - 1);
				}
			});
		}
	}
}
