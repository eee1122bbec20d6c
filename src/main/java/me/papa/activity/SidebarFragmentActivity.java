/*
 * Base for activities whose view is a ScrollableView with a content page and a sidebar page.
 * initPager wraps getLayoutId in that view and registers this activity as its page provider and
 * event observer. The sidebar page is filled lazily with a single reused SidebarFragment.
 * showSidebar and showContent switch pages and refresh the fragment on the page shown, and a Back
 * press on the sidebar returns to content.
 */
package me.papa.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.ViewGroup;

import me.papa.R;
import me.papa.home.fragment.SidebarFragment;
import me.papa.widget.sidebar.ScrollableView;

public abstract class SidebarFragmentActivity extends BaseFragmentActivity implements ScrollableView.PageProvider, ScrollableView.PageEventObserver {

	protected ScrollableView scrollableView;

	protected SidebarFragment sidebarFragment;

    @Override
	protected void initPager() {
		scrollableView = new ScrollableView(this);
		scrollableView.setPageEventObserver(this);
		scrollableView.setPageProvider(this);
		scrollableView.addContentPage(getLayoutId());
		setContentView(scrollableView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume returns to the content page if the sidebar was showing; unlike showContent,
		// it passes false and does not call onUpdate.
		setNeedShowContent();
	}

	public void setNeedShowContent() {
		if (scrollableView != null && !scrollableView.isShowContent()) {
			scrollableView.showContent(false);
		}
	}

	public void showContent() {
		if (scrollableView != null) {
			scrollableView.showContent(true);

			if (contentFragment != null) {
				contentFragment.onUpdate();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After a state restore the content page is shown and the content fragment refreshed.
		showContent();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			// Only ACTION_DOWN of Back on the sidebar page is consumed to switch to content; Back
			// on the content page goes to the default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& scrollableView != null
					&& scrollableView.getCurrentPageIndex() == ScrollableView.PageIndex.Sidebar.getValue()) {
				showContent();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void showSidebar(String clickedPostId, String albumId) {
		if (scrollableView != null) {
			// The clicked post id is recorded before the sidebar opens; the album is passed to the
			// sidebar fragment only if it already exists.
			setClickedPostId(clickedPostId);
			scrollableView.showSidebar(true);
			
			if (sidebarFragment != null) {
				sidebarFragment.setAlbum(albumId);
				sidebarFragment.onUpdate();
			}
		}
	}

	@Override
	public boolean requestContent(ViewGroup pageContainer) {
		// Nothing is loaded into the content page here; it already holds the layout added in
		// initPager.
		return false;
	}

	@Override
	public boolean requestSidebar(ViewGroup pageContainer) {
		// An empty container gets the cached SidebarFragment committed into R.id.sidebar, and any
		// error from the transaction is printed and swallowed. A filled container is only relaid
		// out.
		if (pageContainer.getChildCount() == 0) {
			if (sidebarFragment == null) {
				sidebarFragment = new SidebarFragment();
			}

			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.sidebar, sidebarFragment);
				ft.commit();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			pageContainer.requestLayout();
		}

		return false;
	}

	@Override
	public void onContentPageShown(ViewGroup arg0) {

	}

	@Override
	public void onSidebarPageShown(ViewGroup arg0) {
	}

	@Override
	public void onPageLoaded() {
	}

	/**
	 * Returns false when initPager has not yet created the view.
	 */
	public boolean resetView() {
		return (scrollableView != null) ? scrollableView.reset() : false;
	}

}
