/*
 * Two-page view, sidebar and content, switched by moving a ScrollableLayout's horizontal scroll,
 * with SIDEBAR_WIDTH as the content position. A PageProvider fills the pages on demand, and a
 * PageEventObserver is told which page was shown. The view watches, without consuming, the
 * layout's scroll at each touch down and up. If the scroll moved by at least 1 dip, it picks a
 * page from where the scroll ended. Layout does the one-time scroll to the content position,
 * forces the content page once, and registers an idle-time sidebar load.
 */
package me.papa.widget.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.utils.DisplayManager;

/**
 * <p>
 * 通过 addContentPage 添加页面。
 * </p>
 */
public class ScrollableView extends FrameLayout {

    /**
     * Called at the end of each showContent or showSidebar, with the container of the page just
     * shown.
     */
    public interface PageEventObserver {
        public void onContentPageShown(final ViewGroup fragmentContainer);

        public void onSidebarPageShown(final ViewGroup fragmentContainer);
    }

    /**
     * The provider must be set before the first layout or page switch, because showContent,
     * loadSidebar and the idle loader call it without a null check.
     */
    public interface PageProvider {
        public void onPageLoaded();

        public boolean requestContent(final ViewGroup fragmentContainer);

        public boolean requestSidebar(final ViewGroup fragmentContainer);
    }

    /**
     * Values match currentPageIndex: 0 is the sidebar and 1 is the content.
     */
    public enum PageIndex {
        Sidebar(0), Content(1);

        private int value;

        PageIndex(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Half the screen width, read once when the class loads. The side gap, sidebar and sidebar
     * mask are all given this width.
     */
    public static int SIDEBAR_WIDTH = PapaApplication.getScreenWidth() / 2;

    /**
     * Pixels of scroll that resolvePageIndex requires before it changes page.
     */
    private int pageSwitchThreshold = 10;

    private PageEventObserver eventObserver;
    /**
     * Makes onPageLoaded fire only on the first idle load.
     */
    private boolean pageLoadPending;
    private PageProvider pageProvider;
    /**
     * One-shot flag: the first onLayout scrolls the layout to SIDEBAR_WIDTH and clears it.
     */
    private boolean pendingInitialScroll;
    private ViewGroup contentView;
    private View contentMask;
    private FrameLayout pageContainer;

    private int currentPageIndex = PageIndex.Content.getValue();

    /**
     * 防抖使用
     */
    private int downScrollX = 0;
    private int downScrollY = 0;

    /**
     * Scroll of the layout at touch up. If it differs from the down values by under 1 dip on both
     * axes, the touch counts as a tap and the page is kept.
     */
    private int upScrollX = 0;
    private int upScrollY = 0;

    private ViewGroup sidebarView;

    private ViewGroup sideGap;
    private View sidebarMask;
    private ScrollableLayout scrollLayout;
    /**
     * One-shot flag: true until the first onLayout forces the content page.
     */
    private boolean showingContent;

    public ScrollableView(Context context) {
        super(context);

        this.initViews(context);
    }

    public ScrollableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initViews(context);
    }

    public ScrollableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initViews(context);
    }

    /**
     * Runs once, the next time the main thread's queue has nothing to do; returning false removes
     * the handler. This keeps the sidebar fill out of onLayout itself. Each changed layout
     * registers another handler and reloads the sidebar, but onPageLoaded is delivered only the
     * first time.
     */
    private void registerIdleLoader() {

        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

            @Override
            public boolean queueIdle() {

                ScrollableView.this.loadSidebar();

                if (ScrollableView.this.pageLoadPending) {
                    ScrollableView.this.pageLoadPending = false;
                    ScrollableView.this.pageProvider.onPageLoaded();
                }

                return false;
            }
        });
    }

    /**
     * offset is the layout's scroll x when the finger lifted.
     */
    private void switchPage(final int offset) {

        this.currentPageIndex = this.resolvePageIndex(offset);

        this.showPage(this.currentPageIndex, true);
    }

    private void showPage(final int page, final boolean isAnim) {

        if (page == PageIndex.Sidebar.getValue()) {
            this.showSidebar(isAnim);
        } else if (page == PageIndex.Content.getValue()) {
            this.showContent(isAnim);
        }
    }

    private void initViews(Context context) {

        this.pendingInitialScroll = true;
        this.pageLoadPending = true;
        this.showingContent = true;

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.main_frame, this);

        this.pageContainer = (FrameLayout) root.findViewById(R.id.page_container);

        this.scrollLayout = (ScrollableLayout) this.findViewById(R.id.scroll_layout);

        this.sidebarView = (ViewGroup) this.findViewById(R.id.sidebar);

        this.sidebarMask = this.findViewById(R.id.mask_sidebar);
        // An empty listener still makes the mask clickable, so it swallows taps instead of letting
        // them reach views under it.
        this.sidebarMask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing~
            }
        });

        this.sideGap = (ViewGroup) this.findViewById(R.id.side_gap);

        ViewGroup.LayoutParams sidebarParams = this.sidebarView.getLayoutParams();
        ViewGroup.LayoutParams maskParams = this.sidebarMask.getLayoutParams();
        ViewGroup.LayoutParams gapParams = this.sideGap.getLayoutParams();

        gapParams.width = SIDEBAR_WIDTH;
        maskParams.width = SIDEBAR_WIDTH;
        sidebarParams.width = SIDEBAR_WIDTH;
    }

    /**
     * Decides relative to the current page, so the same offset can lead to different pages.
     */
    private int resolvePageIndex(int offset) {
        final int sidebarWidth = SIDEBAR_WIDTH;

        if (this.currentPageIndex == PageIndex.Content.getValue()) {
            // From content, the scroll must sit more than pageSwitchThreshold below SIDEBAR_WIDTH.
            // With a width of 540, an offset of 520 gives 20 > 10 and switches to the sidebar,
            // while 535 gives 5 and stays on content. Offsets above 540 give a negative increment
            // and stay on content.
            int increment = sidebarWidth - offset;

            return increment > this.pageSwitchThreshold ? PageIndex.Sidebar
                    .getValue() : PageIndex.Content.getValue();
        } else {
            // From the sidebar, any offset over 10 px goes to content, so only a scroll ending at
            // 0..10 stays on the sidebar.
            return offset > this.pageSwitchThreshold ? PageIndex.Content.getValue() : PageIndex.Sidebar
                    .getValue();
        }
    }

    private void showContentMask() {
        if (null != this.contentMask) {
            this.contentMask.setVisibility(View.VISIBLE);
        }
    }

    private void hideContentMask() {
        if (null != this.contentMask) {
            this.contentMask.setVisibility(View.GONE);
        }
    }

    private void showSidebarMask() {
        if (null != this.sidebarMask) {
            this.sidebarMask.setVisibility(View.VISIBLE);
        }
    }

    private void hideSidebarMask() {
        if (null != this.sidebarMask) {
            this.sidebarMask.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the provider every time it is called; the provider's return value is not used.
     */
    private ViewGroup loadSidebar() {
        this.pageProvider.requestSidebar(this.sidebarView);
        return this.sidebarView;
    }

    /**
     * Inflated without a parent, then given the id that ScrollableLayout.getContentLayout searches
     * for, and appended full-size to the scroll layout.
     */
    public void addContentPage(int layoutResId) {
        View contentView = LayoutInflater.from(this.getContext()).inflate(layoutResId, null);
        contentView.setId(R.id.content_layout);

        this.scrollLayout.addView(contentView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        // Looked up only after adding, because the mask may come from the page just added. Tapping
        // it returns to the content page.
        this.contentMask = this.findViewById(R.id.mask_content);

        if (null != this.contentMask) {
            this.contentMask.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScrollableView.this.showContent(true);
                }
            });
        }
    }

    public ViewGroup getContentPage() {

        return this.scrollLayout.getContentLayout();
    }

    public int getCurrentPageIndex() {
        return this.currentPageIndex;
    }

    public ViewGroup getSidebar() {
        return this.sidebarView;
    }

    public boolean isShowContent() {
        return this.currentPageIndex == PageIndex.Content.getValue();
    }

    /**
     * Widens the content page to the full screen width. The params change before the first layout
     * pass reads them.
     */
    @Override
    protected void onAttachedToWindow() {

        this.contentView = (ViewGroup) this.findViewById(R.id.content_layout);

        if (null != this.contentView) {
            ViewGroup.LayoutParams params = this.contentView.getLayoutParams();
            params.width = PapaApplication.getScreenWidth();
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {

        this.scrollLayout.setAlwaysDrawnWithCacheEnabled(Boolean.TRUE);
        this.scrollLayout.setAnimationCacheEnabled(Boolean.TRUE);
    }

    /**
     * Always returns false: this only records scroll positions and never takes events from the
     * children.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {

        int action = event.getAction();

        if (MotionEvent.ACTION_DOWN == action) {
            this.downScrollX = this.scrollLayout.getScrollX();
            this.downScrollY = this.scrollLayout.getScrollY();
        } else if (MotionEvent.ACTION_UP == action) {
            this.upScrollX = this.scrollLayout.getScrollX();
            this.upScrollY = this.scrollLayout.getScrollY();

            // For example, a down at 540 and an up at 300 differ by 240 px, at least 1 dip, so
            // switchPage(300) runs. A plain tap leaves both offsets at 0 and the page unchanged.
            float absOffsetX = Math.abs(this.downScrollX - this.upScrollX);
            float absOffsetY = Math.abs(this.downScrollY - this.upScrollY);
            int loosedTouchRange = DisplayManager.dipToPixel(1);

            if (!(absOffsetX < loosedTouchRange && absOffsetY < loosedTouchRange)) {
                this.switchPage(this.upScrollX);
            }
        }

        return false;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Positions pageContainer at the full size of this view, instead of calling super.
        this.pageContainer.layout(0, 0, r - l, b - t);

        if (this.pendingInitialScroll) {
            this.pendingInitialScroll = false; // 确保只执行一次
            // Puts the content page in place before anything is drawn.
            this.scrollLayout.scrollTo(SIDEBAR_WIDTH, 0);
        }

        // The code here is used for forcing ScrollableView to show Content page.
        if (showingContent) {
            showingContent = false;
            // Forces the content page once, after the view has been measured, so showContent can
            // scroll rather than skip.
            showContent(true);
        }

        if (changed) {
            // Registers only when the size or position changed, which avoids adding an idle
            // handler on every layout pass.
            this.registerIdleLoader();
        }
    }

    /**
     * Returns true when it had to switch back to content, and false when content was already the
     * current page.
     */
    public boolean reset() {
        if (currentPageIndex != PageIndex.Content.getValue()) {
            showContent(true);
            return true;
        }
        return false;
    }

    public void setPageEventObserver(final PageEventObserver observer) {
        this.eventObserver = observer;
    }

    public void setPageProvider(final PageProvider provider) {
        this.pageProvider = provider;
    }

    /**
     * Sets the index first, so isShowContent holds before any scroll. An empty content panel is
     * handed to the provider to fill and is not scrolled; otherwise the layout is flung or jumped
     * to SIDEBAR_WIDTH. Dragging is turned off, so ScrollableLayout stops intercepting horizontal
     * swipes.
     */
    public void showContent(boolean isAnim) {
        this.currentPageIndex = PageIndex.Content.getValue();

        ViewGroup contentPanel = this.getContentPage();

        if (0 == contentPanel.getChildCount()) {
            this.pageProvider.requestContent(contentPanel);
        } else {
            // A measured width of 0 means there has been no layout yet; the first onLayout scrolls
            // to SIDEBAR_WIDTH anyway.
            if (this.getMeasuredWidth() != 0) {
                if (isAnim) {
                    this.scrollLayout.flingTo(
                            ScrollableView.SIDEBAR_WIDTH, false);
                } else {
                    this.scrollLayout.slideTo(ScrollableView.SIDEBAR_WIDTH, 0);
                }
            }
        }

        this.scrollLayout.setDragEnable(false);

        if (this.eventObserver != null) {
            this.eventObserver.onContentPageShown(contentPanel);
        }

        this.hideContentMask();
        this.showSidebarMask();
    }

    /**
     * Reloads the sidebar through the provider each time, then, once measured, flings with reverse
     * set or jumps to 0. Dragging is enabled, so the scroll layout intercepts horizontal swipes,
     * and the content mask is shown so a tap on it calls showContent.
     */
    public void showSidebar(boolean isAnim) {
        this.currentPageIndex = PageIndex.Sidebar.getValue();

        ViewGroup tileContainer = this.loadSidebar();

        if (this.getMeasuredWidth() != 0) {
            if (isAnim) {
                this.scrollLayout.flingTo(0, true);
            } else {
                this.scrollLayout.slideTo(0, 0);
            }
        }

        this.scrollLayout.setDragEnable(true);

        if (this.eventObserver != null) {
            this.eventObserver.onSidebarPageShown(tileContainer);
        }

        this.showContentMask();
        this.hideSidebarMask();
    }
}
