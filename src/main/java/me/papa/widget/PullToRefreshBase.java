/*
 * Stacks a LoadingLayout header above a scrollable view that the subclass supplies, and hides the
 * header with a negative top padding equal to its measured height. onInterceptTouchEvent takes a
 * gesture from the child only when isReadyForPull holds and the finger moves downward past the
 * touch slop. onTouchEvent then scrolls this layout by half the finger distance and arms a refresh
 * once the header is fully exposed. On release it either starts a refresh and calls
 * OnRefreshListener, or scrolls back and reports a cancel. refreshState, refreshMode, effectMode
 * and dragging are shared by the touch handlers, setRefreshing/setRefreshingInternal and
 * onRefreshComplete. Callers end a refresh with onRefreshComplete, which resets the header and can
 * play a sound.
 */
package me.papa.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import me.papa.AppContext;
import me.papa.R;
import me.papa.service.AudioPlayControler;
import me.papa.utils.SmoothScrollRunnable;

public abstract class PullToRefreshBase extends LinearLayout {
	
	/**
	 * Protected so that subclasses can call it, for example from a footer click; this class only
	 * stores it.
	 */
	protected OnLoadMoreListener loadMoreListener;

	/**
	 * When true, scrollWithLimit keeps the scroll position from going below limitedHeight.
	 */
	private boolean limitedHeightScrolling;

	private int limitedHeight;

	/**
	 * refreshMode moves from LoadAndRefresh to PullToRefresh when a drag starts a refresh, and
	 * onRefreshComplete moves it back. Only that switch plays the cut sound.
	 */
	public enum RefreshMode {

		SoundEffectDelayed,
		/**
		 * 加载更多+下拉刷新
		 */
		LoadAndRefresh,
		/**
		 * 正在进行由下拉触发的刷新
		 */
		PullToRefresh
	}

	/**
	 * Only Unlocked lets a sound play. Arming a pull switches it to Locked, and lifting the finger
	 * unlocks it again, so each pull plays the hook sound at most once. NoEffect stays put and
	 * keeps both sounds silent.
	 */
	public enum EffectMode {
		/**
		 * 不使用任何音效
		 */
		NoEffect,
		/**
		 * 下拉音效已经演奏，松手后解除锁定
		 */
		Locked,
		/**
		 * 允许演奏音效
		 */
		Unlocked

	}

	/**
	 * lastY is the latest tracked finger Y; initialY and initialX are the touch-down point that
	 * pull distances are measured from.
	 */
	private float lastY;
	private float initialX;
	private float initialY;
	/**
	 * Set by onInterceptTouchEvent once a pull starts, then read by onTouchEvent to decide whether
	 * moves and the release belong to the pull.
	 */
	private boolean dragging = false;

	/**
	 * 0 初始状态 准备滚动
	 * 1 下拉状态 准备刷新
	 * 2 正在刷新状态
	 * 3 编程式刷新状态
	 */
	private int refreshState = 0;
	
	private OnRefreshListener refreshListener;
	/**
	 * When true and a refresh is running, both touch handlers swallow gestures instead of
	 * scrolling.
	 */
	private boolean disableScrollingWhileRefreshing = true;
	/**
	 * When true, both handlers return true for every event, so the child view never receives
	 * touches.
	 */
	private boolean disableScrolling = false;
	private boolean pullToRefreshEnabled = true;
	/**
	 * Measured once in init. It is both the scroll distance a pull must pass to arm a refresh and
	 * the negative scroll target that shows the header while refreshing.
	 */
	private int headerHeight;
	private LoadingLayout headerLayout;
	private int touchSlop;
	private final Handler handler = new Handler();
	private OnPullListener pullListener;
	private OnPullCancelListener pullCancelListener;
	/**
	 * Kept so that a new animation can stop the one still running.
	 */
	private SmoothScrollRunnable smoothScrollRunnable;
	private EffectMode effectMode = EffectMode.Unlocked;
	/**
	 * 不是音效模式！
	 */
	private RefreshMode refreshMode = RefreshMode.LoadAndRefresh;

    /**
     * Not read in this class; subclasses query it through isIgnoreScrollWithLoading.
     */
    private boolean ignoreScrollWithLoading;

    public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

    public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

    /**
     * The order matters. The refreshable view is added first, then the header is inserted at index
     * 0 so that it sits above it. The header is measured by hand here because its height is needed
     * for the padding before any layout pass.
     */
    private void init(Context context, AttributeSet attrs) {

		setOrientation(LinearLayout.VERTICAL);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Attributes are read by index in R.styleable.PullToRefresh: index 2 is the header text
        // colour, 1 is this layout's background resource, 0 is the refreshable view's background
        // resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);

		// The subclass implementation runs inside this constructor, before the subclass's own
		// constructor body and field initializers.
		this.refreshableView = createRefreshableView(context, attrs);
		addRefreshableView(context, this.refreshableView);

		String pullLabel = context
				.getString(R.string.pull_to_refresh_pull_label);
		String refreshingLabel = context
				.getString(R.string.pull_to_refresh_refreshing_label);
		String releaseLabel = context
				.getString(R.string.pull_to_refresh_release_label);

		this.headerLayout = new LoadingLayout(context, releaseLabel, pullLabel,
				refreshingLabel);
		addView(this.headerLayout, 0, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// 测量头部高度
		View header = this.headerLayout;
		ViewGroup.LayoutParams headerParams = header.getLayoutParams();
		if (headerParams == null) {
			headerParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The height is measured unconstrained unless the layout params give a fixed height, so
		// the header reports its natural wrap_content height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, headerParams.width);
		int paramsHeight = headerParams.height;
		header.measure(childWidthSpec,
				paramsHeight > 0 ? View.MeasureSpec.makeMeasureSpec(paramsHeight, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		this.headerHeight = this.headerLayout.getMeasuredHeight();

		// Styleables from XML
        if (a.hasValue(2)) {
                int colour = a.getColor(2, Color.BLACK);
                if (null != headerLayout) {
                        this.headerLayout.setTextColor(colour);
                }
        }

		if (a.hasValue(1)) {
			this.setBackgroundResource(a.getResourceId(
					1, Color.WHITE));
		}

		if (a.hasValue(0)) {
			this.refreshableView.setBackgroundResource(a.getResourceId(
					0, Color.WHITE));
		}

		// The TypedArray must be recycled after the last read.
		a.recycle();

		// Hides the header above the top edge. A scroll Y of -headerHeight (for example -60 for a
		// 60px header) brings it fully into view.
		setPadding(0, -this.headerHeight, 0, 0);

	}

	protected abstract View createRefreshableView(Context context,
			AttributeSet attrs);
	
	/**
	 * 滚动到指定位置
	 */
	protected final void smoothScrollTo(int scrollValue) {

		if (null != this.smoothScrollRunnable) {
			this.smoothScrollRunnable.stop();
		}

		if (getScrollY() != scrollValue) {

			this.smoothScrollRunnable = new SmoothScrollRunnable(this.handler,
					this, getScrollY(), scrollValue);
			this.handler.post(this.smoothScrollRunnable);
		}

	}

	/**
	 * 带最小位置限制的滚动
	 */
	protected final void scrollWithLimit(final int scrollValue,
								  final boolean limitFlag) {
		if (limitFlag) {
			if (scrollValue > limitedHeight) {
				scrollTo(0, scrollValue);
			} else {
				scrollTo(0, limitedHeight);
			}
		} else {
			scrollTo(0, scrollValue);
		}
	}

	/**
	 * Height 0 with weight 1 makes the child take all the height left under the header.
	 */
	protected void addRefreshableView(Context context, View refreshableView) {
		addView(refreshableView, new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/**
	 * Consulted on every DOWN and MOVE; a pull can only begin while it returns true, normally when
	 * the content is scrolled to its top.
	 */
	protected abstract boolean isReadyForPull();

	/**
	 * The header is reset only if a refresh or an armed pull is active. The cut sound needs
	 * refreshMode PullToRefresh, which only a drag-started refresh sets, an Unlocked effect mode
	 * and no audio already playing. A programmatic setRefreshing therefore stays silent unless the
	 * mode was set elsewhere.
	 */
	public final void onRefreshComplete() {
		if (this.refreshState != 0) {
			resetHeader();
		}
		if (refreshMode == RefreshMode.PullToRefresh) {
			refreshMode = RefreshMode.LoadAndRefresh;
			// 已经在播放的情况下，再一次播放剪切效果，这明显是个BUG
			if (effectMode == EffectMode.Unlocked) {
				if (!AudioPlayControler.fromContext(AppContext.getContext()).isPlaying()) {
					AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().playSound(R.raw.sound_cut);
				}
			}
		}
	}

	/**
	 * 重置状态 重置为初始状态
	 */
	protected void resetHeader() {
		this.refreshState = 0;
		this.dragging = false;
		if (null != this.headerLayout) {
			headerLayout.showArrow();
		}
		smoothScrollTo(0);
	}
	
	/**
	 * 声音效果的状态
	 */
	public EffectMode getEffectMode() {
		return this.effectMode;
	}

	public final int getHeaderHeight() {
		return this.headerHeight;
	}

	public final LoadingLayout getHeaderLayout() {
		return this.headerLayout;
	}

    public int getLimitedHeight() {
        return limitedHeight;
    }

    /**
     * The base class has no second loading view; the list subclass returns its in-list header.
     */
    public LoadingLayout getLoadingView() {
        return null;
    }

    public RefreshMode getRefreshMode() {
		return this.refreshMode;
	}

	public final View getRefreshableView() {
		return this.refreshableView;
	}

    /**
     * Package-visible and assigned in init, so that subclasses can cast it to their concrete view
     * type.
     */
    View refreshableView;

	public final boolean isDisableScrolling() {
		return this.disableScrolling;
	}

	public final boolean isDisableScrollingWhileRefreshing() {
		return this.disableScrollingWhileRefreshing;
	}

    public boolean isIgnoreScrollWithLoading() {
        return ignoreScrollWithLoading;
    }

    public boolean isLimitedHeightScrolling() {
        return limitedHeightScrolling;
    }

    public final boolean isPullToRefreshEnabled() {
		return this.pullToRefreshEnabled;
	}

	/**
	 * State 2 comes from setRefreshingInternal, state 3 from setRefreshing; 0 and 1 are idle and
	 * armed pulls.
	 */
	public final boolean isRefreshing() {
		return this.refreshState == 2 || this.refreshState == 3;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = true;

        if (this.disableScrolling) {
            intercept = true;
        } else if (!this.pullToRefreshEnabled) {
            intercept = false;
        } else if (isRefreshing() && this.disableScrollingWhileRefreshing) {
            // Taps still reach the child; only a move past the slop is taken from it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.lastY = this.initialY = event.getY();
                this.initialX = event.getX();
            }
            intercept = event.getAction() == MotionEvent.ACTION_MOVE
                    && (Math.abs(event.getY() - this.initialY) > this.touchSlop
                    || Math.abs(event.getX() - this.initialX) > this.touchSlop);
        } else {
            // In the normal path, UP or CANCEL always ends a drag and hands events back.
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    this.dragging = false;
                    intercept = false;
                    break;
                default:
                    if (event.getAction() != MotionEvent.ACTION_DOWN && this.dragging) {
                        break;
                    } else {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            {
                                // The touch-down point is recorded only when a pull is possible.
                                if (isReadyForPull()) {
                                    this.lastY = this.initialY = event.getY();
                                    this.initialX = event.getX();
                                    this.dragging = false;
                                }
                                break;
                            }
                            case MotionEvent.ACTION_MOVE:
                                if (isReadyForPull()) {
                                    final float y = event.getY();
                                    final float dy = y - this.lastY;
                                    final float absDiff = Math.abs(dy);
                                    final float xdiff = Math.abs(event.getX()
                                            - this.initialX);
                                    // 当选择区域滚动的时候，不进行拉动事件
                                    // diff > this.touchSlop 的原因是，当没有动的时候也触发了这里的判断
                                    if (absDiff > this.touchSlop && absDiff > xdiff
                                            && dy >= 0.0001f && this.isReadyForPull() && Slider.isSliderSettled()) {
                                        this.lastY = y;
                                        this.dragging = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        intercept = this.dragging;
                    }
            }
        }
        return intercept;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {

        boolean handle = true;

        // Uses the same gating order as onInterceptTouchEvent; while refreshing with scrolling
        // disabled, events are consumed and ignored.
        if (this.disableScrolling) {
            handle = true;
        } else if (!this.pullToRefreshEnabled) {
            handle = false;
        } else if (isRefreshing() && this.disableScrollingWhileRefreshing) {
            handle = true;
        } else {
            // A touch-down that starts on a screen edge is left unhandled.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && event.getEdgeFlags() != 0) {
                handle = false;
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (isReadyForPull()) {
                            this.lastY = this.initialY = event.getY();
                        } else {
                            handle = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // On release the effect lock is lifted. A refresh starts only if the pull
                        // was armed and a listener exists; otherwise the layout animates back and
                        // the cancel listener is told.
                        if (this.dragging) {
                            this.dragging = false;
                            if (this.effectMode == EffectMode.Locked) {
                                this.effectMode = EffectMode.Unlocked;
                            }
                            /**
                             * 这里进入刷新状态
                             */
                            if (this.refreshState == 1
                                    && null != this.refreshListener) {
                                // Sets state 2 and scrolls to show the header before the listener
                                // runs, so onRefresh sees isRefreshing true.
                                setRefreshingInternal(true);
                                if (refreshMode == RefreshMode.LoadAndRefresh) {
                                    refreshMode = RefreshMode.PullToRefresh;
                                }
                                this.refreshListener.onRefresh();
                            } else {
                                smoothScrollTo(0);
                                if (null != this.pullCancelListener) {
                                    this.pullCancelListener.onPullCancel();
                                }
                            }
                        } else {
                            handle = false;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (this.dragging) {
                            this.lastY = event.getY();
                            getScrollY();
                            // Pulling below the start point gives a negative distance, which is
                            // halved. Starting at y=100 and moving to y=260 gives -160, so the
                            // scroll is -80; with a 60px header, 80 > 60 arms the refresh. Moving
                            // back to y=200 gives -50, which disarms it. Moving above the start
                            // clamps to 0.
                            final float d = Math.min(this.initialY - this.lastY, 0.0f);
                            int newScrollValue = Math.round(d / 2.0f);

                            scrollWithLimit(newScrollValue, isLimitedHeightScrolling());
                            // The listener gets the unclamped value even when scrollWithLimit
                            // clamped the actual scroll.
                            if(pullListener != null){
                                pullListener.onPull(newScrollValue, isLimitedHeightScrolling());
                            }
                            if (newScrollValue != 0) {
                                if (refreshState == 0 && headerHeight < Math.abs(newScrollValue)) {
                                    refreshState = 1;
                                    headerLayout.flipUp();
                                    /*
                                     * 当开始下拉刷新的时候，播放音效
                                     */
                                    if (effectMode == EffectMode.Unlocked) {
                                        effectMode = EffectMode.Locked;
                                        if (!AudioPlayControler.fromContext(AppContext.getContext()).isPlaying()) {
                                            AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().playSound(R.raw.sound_hook);
                                        }
                                    }
                                } else if (refreshState == 1
                                        && headerHeight >= Math.abs(newScrollValue)) {
                                    // 处于下拉刷新状态，但是不满足下拉刷新要求
                                    refreshState = 0;
                                    headerLayout.flipDown();
                                }
                            }
                        } else {
                            handle = false;
                        }
                        break;

                    default:
                        handle = false;
                        break;
                }
            }
        }
        return handle;
	}

	public final void setDisableScrolling(final boolean disableScrolling) {
		this.disableScrolling = disableScrolling;
	}

	public final void setDisableScrollingWhileRefreshing(
			final boolean disableScrollingWhileRefreshing) {
		this.disableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
	}

	/**
	 * 设置声音效果的状态
	 */
	public void setEffectMode(final EffectMode effectMode) {
		this.effectMode = effectMode;
	}

	public void setIgnoreScrollWithLoading(boolean val){
		this.ignoreScrollWithLoading = val;
	}

    /**
     * 设置默认时滚动的最小位置
     */
    public void setLimitedHeight(final int limitedHeight) {
        this.limitedHeight = limitedHeight;
    }

    public void setLimitedHeightScrolling(boolean val){
        this.limitedHeightScrolling = val;
    }
	
	@Override
	public void setLongClickable(boolean longClickable) {
		getRefreshableView().setLongClickable(longClickable);
	}

	public final void setOnLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public final void setOnPullCancelListener(
			final OnPullCancelListener onPullCancelListener) {
		this.pullCancelListener = onPullCancelListener;
	}

	public final void setOnPullListener(final OnPullListener onPullListener) {
		this.pullListener = onPullListener;
	}

	public final void setOnRefreshListener(
			final OnRefreshListener onRefreshListener) {
		this.refreshListener = onRefreshListener;
	}

	public void setPullLabel(String pullLabel) {
		if (null != this.headerLayout) {
			headerLayout.setPullLabel(pullLabel);
		}
	}

	public final void setPullToRefreshEnabled(
			final boolean pullToRefreshEnabled) {
		this.pullToRefreshEnabled = pullToRefreshEnabled;
	}

	/**
	 * 设置刷新模式
	 */
	public void setRefreshMode(RefreshMode mode) {
		this.refreshMode = mode;
	}

	/**
	 * 设置页面处于刷新状态
	 */
	public final void setRefreshing(final boolean doScroll) {
		if (!isRefreshing()) {
			setRefreshingInternal(doScroll);
			refreshState = 3;
		}
	}

	/**
	 * Public and overridden by the list subclass, which also reaches this through setRefreshing
	 * and the release path.
	 */
	public void setRefreshingInternal(boolean scrollToRefresh) {
		refreshState = 2;

		if (null != this.headerLayout) {
			headerLayout.showProgress();
		}

		if (scrollToRefresh) {
			smoothScrollTo(-headerHeight);
		}
	}

	/**
	 * 添加刷新label，用于在刷新事件触发时显示在头部
	 */
	public void setRefreshingLabel(String refreshingLabel) {
		if (null != this.headerLayout) {
			headerLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	/**
	 * 添加Release的label，用于在下拉操作继续的时候显示在头部
	 */
	public void setReleaseLabel(String pullLabel) {
		if (null != this.headerLayout) {
			headerLayout.setReleaseLabel(pullLabel);
		}
	}

	public interface OnLastItemVisibleListener {

		/**
		 * Called when the last item of the list is visible.
		 */
		public void onLastItemVisible();
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	public interface OnPullCancelListener {
		void onPullCancel();
	}

	public interface OnPullListener {
		void onPull(final int newScrollValue, final boolean limitFlag);
	}

	public static interface OnRefreshListener {
		void onRefresh();
	}

}
