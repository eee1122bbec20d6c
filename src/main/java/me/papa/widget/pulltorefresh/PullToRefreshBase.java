package me.papa.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import me.papa.R;
import me.papa.widget.LoadingLayout;

/**
 * Vertical layout with a loading header above the refreshable child T. Pulling down while the
 * child is at its top scrolls this layout to negative Y values (half the finger distance). Past
 * the header height the state becomes RELEASE_TO_REFRESH; releasing there starts REFRESHING and
 * calls the refresh listener. Every state change is reported to the pull event listener.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	static final float FRICTION = 2.0f;

	static final int SMOOTH_SCROLL_DURATION_MS = 200;

	public enum Mode {
		/**
		 * 不允许下拉
		 */
		DISABLED,
		/**
		 * 从顶部下拉刷新
		 */
		PULL_FROM_START;

		public static Mode getDefault() {
			return PULL_FROM_START;
		}

		boolean permitsPullToRefresh() {
			return this != DISABLED;
		}
	}

	public enum State {
		RESET,
		PULL_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING,
		MANUAL_REFRESHING
	}

	T refreshableView;
	private LoadingLayout headerLayout;
	private int headerHeight;

	private Mode mode = Mode.getDefault();
	private State state = State.RESET;
	private boolean scrollingWhileRefreshingEnabled = false;

	private OnRefreshListener<T> refreshListener;
	private OnPullEventListener<T> pullEventListener;

	private final int touchSlop;
	private float initialY;
	private float lastX;
	private float lastY;
	private boolean beingDragged;

	private ValueAnimator scrollAnimator;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		headerLayout = new LoadingLayout(context, context.getString(R.string.pull_to_refresh_release_label),
				context.getString(R.string.pull_to_refresh_pull_label),
				context.getString(R.string.pull_to_refresh_refreshing_label));
		addView(headerLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// No layout pass has run yet, so the header is measured by hand; its height is the pull
		// threshold and the negative top padding that keeps it out of sight.
		headerLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerLayout.getMeasuredHeight();
		setPadding(0, -headerHeight, 0, 0);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the child shows its first row at its top, so a downward drag means a pull.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final LoadingLayout getHeaderLayout() {
		return headerLayout;
	}

	public final int getHeaderHeight() {
		return headerHeight;
	}

	public final Mode getMode() {
		return mode;
	}

	public final State getState() {
		return state;
	}

	public final boolean isRefreshing() {
		return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
	}

	public final void setMode(Mode mode) {
		if (mode != this.mode) {
			this.mode = mode;
			// A disabled list drops any pull in progress and hides the header again.
			if (!mode.permitsPullToRefresh() && state != State.RESET) {
				setState(State.RESET);
			}
		}
	}

	public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
		this.scrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.refreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		this.pullEventListener = listener;
	}

	/**
	 * Starts a refresh as if the user had pulled and released: the header slides into view with
	 * its spinner and the refresh listener is called.
	 */
	public final void setRefreshing() {
		if (!isRefreshing()) {
			setState(State.MANUAL_REFRESHING);
		}
	}

	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	/**
	 * Back to RESET from any state, e.g. when a refresh cannot start.
	 */
	public final void reset() {
		setState(State.RESET);
	}

	/**
	 * Stops the header spinner and slides the header away.
	 */
	public final void hideHeaderLoading() {
		reset();
	}

	final void setState(State state) {
		final State previous = this.state;
		this.state = state;
		switch (state) {
			case RESET:
				beingDragged = false;
				headerLayout.showArrow();
				smoothScrollTo(0);
				break;
			case PULL_TO_REFRESH:
				if (previous == State.RELEASE_TO_REFRESH) {
					headerLayout.flipDown();
				}
				break;
			case RELEASE_TO_REFRESH:
				headerLayout.flipUp();
				break;
			case REFRESHING:
			case MANUAL_REFRESHING:
				headerLayout.showProgress();
				smoothScrollTo(-headerHeight);
				break;
			default:
				break;
		}
		if (pullEventListener != null) {
			pullEventListener.onPullEvent(this, state);
		}
		if ((state == State.REFRESHING || state == State.MANUAL_REFRESHING) && refreshListener != null) {
			refreshListener.onRefresh(this);
		}
	}

	protected final void smoothScrollTo(int y) {
		if (scrollAnimator != null) {
			scrollAnimator.cancel();
		}
		if (getScrollY() != y) {
			scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
			scrollAnimator.setDuration(SMOOTH_SCROLL_DURATION_MS);
			scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scrollTo(0, (Integer) animation.getAnimatedValue());
				}
			});
			scrollAnimator.start();
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mode.permitsPullToRefresh()) {
			return false;
		}
		if (isRefreshing() && !scrollingWhileRefreshingEnabled) {
			// Taps still reach the child; only a move past the slop is taken from it.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastY = event.getY();
				lastX = event.getX();
				return false;
			}
			return event.getAction() == MotionEvent.ACTION_MOVE && (Math.abs(event.getY() - lastY) > touchSlop
					|| Math.abs(event.getX() - lastX) > touchSlop);
		}
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			beingDragged = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && beingDragged) {
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (isReadyForPull()) {
					lastY = initialY = event.getY();
					lastX = event.getX();
					beingDragged = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isReadyForPull()) {
					final float y = event.getY();
					final float dy = y - lastY;
					final float dx = Math.abs(event.getX() - lastX);
					// Only a downward move larger than the slop and than the sideways travel
					// starts a pull.
					if (dy > touchSlop && dy > dx) {
						lastY = y;
						lastX = event.getX();
						beingDragged = true;
					}
				}
				break;
			default:
				break;
		}
		return beingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (!mode.permitsPullToRefresh()) {
			return false;
		}
		if (isRefreshing() && !scrollingWhileRefreshingEnabled) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isReadyForPull()) {
					lastY = initialY = event.getY();
					lastX = event.getX();
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (beingDragged) {
					lastY = event.getY();
					lastX = event.getX();
					pullEvent();
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (beingDragged) {
					beingDragged = false;
					if (state == State.RELEASE_TO_REFRESH) {
						setState(State.REFRESHING);
					} else if (!isRefreshing()) {
						setState(State.RESET);
					}
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Scrolls by half the downward finger travel and switches between PULL_TO_REFRESH and
	 * RELEASE_TO_REFRESH at the header height.
	 */
	private void pullEvent() {
		final int newScrollValue = Math.round(Math.min(initialY - lastY, 0) / FRICTION);
		scrollTo(0, newScrollValue);
		if (newScrollValue != 0 && !isRefreshing()) {
			if (headerHeight >= Math.abs(newScrollValue)) {
				if (state != State.PULL_TO_REFRESH) {
					setState(State.PULL_TO_REFRESH);
				}
			} else if (state != State.RELEASE_TO_REFRESH) {
				setState(State.RELEASE_TO_REFRESH);
			}
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}
}
