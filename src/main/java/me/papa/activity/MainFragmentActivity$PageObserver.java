/*
 * When the pager settles on the main page, the sidebar fragment's user, message and draft displays
 * refresh, every fragment is marked visible, and the menu refreshes. When the sidebar shows, its
 * version text is hidden and every fragment is marked not visible.
 */
package me.papa.activity;

import me.papa.utils.ViewUtils;
import me.papa.widget.ScrollableView;

/**
 * Pager callbacks: fragments are marked visible only while the main page shows, and hidden while
 * the left sidebar shows.
 */
final class MainFragmentActivity$PageObserver implements ScrollableView.PageEventObserver {
    final MainFragmentActivity activity;
    
    MainFragmentActivity$PageObserver(MainFragmentActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onMainPageShown() {
        // leftFragment is null until MainPageProvider.attachLeftSideBar creates it, so both
        // callbacks skip the sidebar work before then.
        if (activity.leftFragment != null) {
            activity.leftFragment.refreshUserAndMessages();
            activity.leftFragment.refreshDraftCount();
        }
        ViewUtils.setFragmentsVisible(activity.getSupportFragmentManager(), true);
        activity.refreshMenu();
    }
    
    @Override
    public final void onLeftSideBarShown() {
        if (activity.leftFragment != null)
            activity.leftFragment.hideVersionText();
        ViewUtils.setFragmentsVisible(activity.getSupportFragmentManager(), false);
    }
}
