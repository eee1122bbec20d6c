/*
 * Two-state horizontal container whose scrolling layout holds the left side bar page and the main
 * page. Scroll offset 0 is the main-page state, and an offset equal to the side bar width is the
 * side bar state. Touches are never intercepted here. On release, the distance the layout moved
 * decides which state to snap to, and showMainPage or showLeftSideBar scroll there and switch the
 * drag and touch-consumption flags. A PageProvider must be set before layout or any show call, and
 * an optional PageEventObserver is told of each switch.
 */
package me.papa.widget;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import me.papa.R;
import me.papa.utils.DisplayManager;
import me.papa.utils.MotionDetector;
import me.papa.utils.ViewUtils;

public class ScrollableView extends FrameLayout {
    protected MotionDetector motionDetector;
    private FrameLayout contentView;
    ScrollableLinearLayout scrollLayout;
    ScrollPageView leftSideBarPageView;
    private PageEventObserver pageEventObserver;

    private int leftSideBarWidth;
    private int mainPageIndex = 0;
    private int leftPageIndex = 1;
    /**
     * Pixel tolerance on release: a scroll that ends within 10 px of the current state's offset
     * keeps that state.
     */
    private int switchThreshold = 10;
    /**
     * Starts on the side bar index, matching the first layout's jump to the side bar offset.
     */
    private int currentPageIndex = leftPageIndex;

    private int downScrollX = 0;
    private int downScrollY = 0;
    private int upScrollX = 0;
    private int upScrollY = 0;

    private boolean needsInitialScroll = true;
    boolean idleScrollPending = true;
    PageProvider pageProvider;

    public ScrollableView(Context context) {
        super(context);
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.scrollable_view, this);
        this.contentView = ((FrameLayout) inflatedView.findViewById(R.id.scrollable_view_content));
        this.scrollLayout = ((ScrollableLinearLayout) findViewById(R.id.scrollable_layout));
        this.leftSideBarPageView = ((ScrollPageView) findViewById(R.id.left_side_bar_page));
        this.motionDetector = new MotionDetector();
    }

    private int getCachedLeftSideBarWidth() {
        // Computed lazily, and computed again while the cached value is still zero or negative.
        if (this.leftSideBarWidth <= 0)
            this.leftSideBarWidth = ViewUtils.getLeftSideBarWidth();
        return this.leftSideBarWidth;
    }

    final ScrollPageView prepareLeftSideBarPage() {
        ScrollPageView sideBarPage = getLeftSideBarPageView();
        // Needs pageProvider to be set; the provider's boolean result is not used.
        this.pageProvider.attachLeftSideBar(sideBarPage);
        return sideBarPage;
    }

    public final void showMainPage() {
        this.currentPageIndex = this.mainPageIndex;
        prepareLeftSideBarPage();
        ScrollPageView mainPageView = getMainPageView();
        // Before the first measure nothing is animated; the idle handler posted in onLayout
        // reapplies the page afterwards.
        if (getMeasuredWidth() != 0)
            this.scrollLayout.smoothScrollTo(0);
        // Flags change only when an observer is set. On the main page, the layout may take
        // horizontal drags, and the main page swallows touches below its top margin.
        if (this.pageEventObserver != null) {
            this.pageEventObserver.onMainPageShown();
            this.scrollLayout.setEdgeDragEnable(false);
            this.scrollLayout.setDragEnable(true);
            mainPageView.setConsumeEvent(true);
        }
    }

    public final void showLeftSideBar(boolean animate) {
        this.currentPageIndex = this.leftPageIndex;
        ScrollPageView mainPageView = getMainPageView();
        // With an empty main page, the provider is asked to load it and no scroll happens on this
        // call.
        if (mainPageView.getChildCount() == 0) {
            this.pageProvider.loadMainPage();
        } else if (getMeasuredWidth() != 0) {
            int sideBarWidth = getCachedLeftSideBarWidth();
            if (animate) {
                this.scrollLayout.smoothScrollTo(sideBarWidth);
            } else {
                this.scrollLayout.scrollTo(sideBarWidth, 0);
            }
        }
        if (this.pageEventObserver != null) {
            this.pageEventObserver.onLeftSideBarShown();
            this.scrollLayout.setEdgeDragEnable(true);
            this.scrollLayout.setDragEnable(false);
            mainPageView.setConsumeEvent(false);
        }
    }

    public int getCurrentPageIndex() {
        return this.currentPageIndex;
    }

    public ScrollPageView getLeftSideBarPageView() {
        return this.leftSideBarPageView;
    }

    public ScrollPageView getMainPageView() {
        return this.scrollLayout.getMainPageView();
    }

    protected void onAttachedToWindow() {
        View mainPage = findViewById(R.id.main_page);
        // The main page gets exactly the screen width, so it fills the screen while the side bar
        // sits beside it.
        if (mainPage != null)
            mainPage.getLayoutParams().width = DisplayManager.getScreenWidth(getContext());
        super.onAttachedToWindow();
    }

    protected void onFinishInflate() {
        this.scrollLayout.setAlwaysDrawnWithCacheEnabled(Boolean.TRUE);
        this.scrollLayout.setAnimationCacheEnabled(Boolean.TRUE);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Offsets are sampled at down and at up so the release can be compared with where the
        // gesture began.
        if (action== MotionEvent.ACTION_DOWN) {
            this.downScrollX = this.scrollLayout.getScrollX();
            this.downScrollY = this.scrollLayout.getScrollY();
        } else if (MotionEvent.ACTION_UP == action) {
            this.upScrollX = this.scrollLayout.getScrollX();
            this.upScrollY = this.scrollLayout.getScrollY();
            float distanceX = Math.abs(this.downScrollX - this.upScrollX);
            float distanceY = Math.abs(this.downScrollY - this.upScrollY);
            int minDistance = DisplayManager.dipToPixel(1);
            // the page is only switched when the layout actually moved
            if (!(distanceX < minDistance) || !(distanceY < minDistance)) {
                int sideBarWidth = getCachedLeftSideBarWidth();
                // Example with a 300 px side bar. In the side bar state, a release at 295 gives 5
                // ≤ 10 and stays, while a release at 250 switches to main. In the main state, a
                // release at 11 or more switches to the side bar.
                if (this.currentPageIndex == this.leftPageIndex) {
                    if (sideBarWidth - this.upScrollX <= this.switchThreshold) {
                        this.currentPageIndex = this.leftPageIndex;
                    } else {
                        this.currentPageIndex = mainPageIndex;
                    }
                } else if (this.upScrollX > this.switchThreshold) {
                    this.currentPageIndex = this.leftPageIndex;
                } else {
                    this.currentPageIndex = mainPageIndex;
                }
                // Either show method snaps the layout to the chosen offset, even when the state
                // did not change.
                if (this.currentPageIndex == mainPageIndex) {
                    showMainPage();
                } else if (this.currentPageIndex == this.leftPageIndex) {
                    showLeftSideBar(true);
                }
            }
        }
        // Always false, so children keep receiving every event; this view only watches the
        // gesture.
        return false;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.contentView.layout(0, 0, right - left, bottom - top);
        // Only the first layout jumps straight to the side bar offset, without animation.
        if (this.needsInitialScroll) {
            this.needsInitialScroll = false;
            this.scrollLayout.scrollTo(getCachedLeftSideBarWidth(), 0);
        }
        // When the bounds change, the current state is reapplied without animation once the queue
        // is idle, and the handler returns false so it runs once.
        if (changed)
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public final boolean queueIdle() {
                    if (ScrollableView.this.currentPageIndex == ScrollableView.this.mainPageIndex)
                        ScrollableView.this.showMainPage();
                    else
                        ScrollableView.this.showLeftSideBar(false);
                    ScrollableView.this.prepareLeftSideBarPage();
                    // The provider's onIdle runs only on the first idle pass.
                    if (ScrollableView.this.idleScrollPending) {
                        ScrollableView.this.idleScrollPending = false;
                        ScrollableView.this.pageProvider.onIdle();
                    }
                    return false;
                }
            });
    }

    public void setPageEventObserver(PageEventObserver observer) {
        this.pageEventObserver = observer;
    }

    public void setPageProvider(PageProvider provider) {
        this.pageProvider = provider;
    }

    public static abstract interface PageProvider {
        public abstract boolean attachLeftSideBar(ScrollPageView page);

        public abstract boolean loadMainPage();

        public abstract void onIdle();
    }

    public static abstract interface PageEventObserver {
        public abstract void onLeftSideBarShown();

        public abstract void onMainPageShown();
    }
}
