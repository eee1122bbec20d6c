/*
 * Supplies the pager's pages for the main activity. The content page is a fragment built from the
 * activity's current menu id, plus its pending arguments when there are any. The left sidebar
 * holds a LeftFragment created on the first attach. Both page callbacks return false. onIdle opens
 * the playing feed once when the activity was started from the playing notification, then clears
 * that flag.
 */
package me.papa.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import me.papa.R;
import me.papa.fragment.LeftFragment;
import me.papa.widget.ScrollPageView;
import me.papa.widget.ScrollableView;

final class MainFragmentActivity$MainPageProvider implements ScrollableView.PageProvider {
    final MainFragmentActivity activity;
    
    MainFragmentActivity$MainPageProvider(MainFragmentActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean loadMainPage() {
        Fragment fragment;
        
        if (activity.pendingArguments != null)
            fragment = MainFragmentActivity.createFragment(activity.currentMenuId, activity.pendingArguments);
        else
            fragment = MainFragmentActivity.createFragment(activity.currentMenuId);
        if (fragment != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_fragment, fragment, fragment.getClass().getName());
            ft.commitAllowingStateLoss();
            // Executing the transaction at once makes the new fragment findable by id before
            // refreshCurrentPage and handleShareAction look it up.
            activity.getSupportFragmentManager().executePendingTransactions();
            activity.refreshCurrentPage();

            // 处理分享
            activity.handleShareAction();
        }
        return false;
    }
    
    @Override
    public final boolean attachLeftSideBar(ScrollPageView pageView) {
        // A populated page view that already has a sidebar only needs a relayout. Otherwise a new
        // sidebar is built from the literal menu id 6 and placed in the left slot.
        if (pageView.getChildCount() != 0 && activity.leftFragment != null) {
            // 重置左边页面宽度保证右边页面能铺满全屏
            pageView.requestLayout();
        } else {
            activity.leftFragment = (LeftFragment) MainFragmentActivity.createFragment(6);
            LeftFragment sidebarFragment = activity.leftFragment;
            if (sidebarFragment != null) {
                try {
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_fragment, sidebarFragment);
                    transaction.commit();
                } catch (Exception exception) {
                    // A failed commit, such as one after the state is saved, is only logged, and
                    // leftFragment keeps the new instance.
                    exception.printStackTrace();
                }
            }
        }
        return false;
    }
    
    @Override
    public final void onIdle() {
        if (activity.playingNotification) {
            activity.openPlayingFeed();
            activity.playingNotification = false;
        }
    }
}
