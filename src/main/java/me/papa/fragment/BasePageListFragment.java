/*
 * Runs an auto-advancing page carousel above a list. A handler message moves the bound pager
 * forward one page every five seconds, and each message schedules the next. Binding a pager
 * restarts the cycle only when it has more than one page, and for AdViewPager a touch pauses the
 * cycle until release.
 */
package me.papa.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import me.papa.listener.BindViewPagerListener;
import me.papa.widget.AdViewPager;
import me.papa.widget.pager.LoopViewPager;

public class BasePageListFragment extends BaseListFragment implements BindViewPagerListener {

    protected LoopViewPager pager;
    protected ViewGroup highlightLayout;

    /**
     * Left empty so that the page id is only updated through setUserVisibleHint when the page
     * becomes visible.
     */
    @Override
    protected void updatePageId() {}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            super.updatePageId();
        }
    }

    public void setHighlightLayout(ViewGroup highlightLayout) {
        this.highlightLayout = highlightLayout;
    }

	@Override
	protected void initHandler() {
		// Every message advances one page and re-posts itself after 5000 ms regardless of its
		// code, so the loop runs until removeCallbacksAndMessages clears it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (pager != null) {
					pager.setCurrentItem(pager.getCurrentItem() + 1);
				}
				sendEmptyMessageDelayed(1100, 5000);
			};
		};
	}


    @Override
    public void bind(AdViewPager pager) {
        this.pager = pager;

        this.pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // pause auto paging while the pager is touched, resume it on release
                if(BasePageListFragment.this.pager.getAdapter() != null && BasePageListFragment.this.pager.getAdapter().getCount() > 1){
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        handler.removeCallbacksAndMessages(null);
                    } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                            && BasePageListFragment.this.pager.getAdapter().getCount() > 1) {
                        handler.sendEmptyMessageDelayed(1100, 5000);
                    }
                }
                // Returning false leaves the event to the pager, so manual swiping still works.
                return false;
            }
        });

        // Clearing first stops a rebind from starting a second parallel loop; a single page gets
        // no timer.
        handler.removeCallbacksAndMessages(null);
        if (pager.getAdapter().getCount() > 1) {
            handler.sendEmptyMessageDelayed(1100, 5000);
        }

    }


    @Override
    public void bind(LoopViewPager pager) {

        this.pager = pager;
        // This overload restarts the timer but does not install the touch pause.
        handler.removeCallbacksAndMessages(null);

        if (pager.getAdapter().getCount() > 1) {
            handler.sendEmptyMessageDelayed(1100, 5000);
        }
    }
}
