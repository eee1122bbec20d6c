/*
 * A landing-page version of the nearby list with no load-more, no header view and no preloading.
 * It wires the activity's login button to swap in LoginFragment. A footer follows the adapter's
 * contents: when items exist the footer shows and pull-to-refresh is turned off, and
 * updateLoadMoreView forces that same state.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import me.papa.utils.FragmentUtils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

public class NearbyLandingPageFragment extends NearbyFragment {
    private View footerView;

    public NearbyLandingPageFragment() {
    }

    @Override
    protected final void addFooter(LayoutInflater inflater) {
        // Without a list view no footer is added, and footerView stays null.
        if (refreshListView != null) {
            footerView = inflater.inflate(me.papa.R.layout.view_recommend_landing_page_footer, null, false);
            // Passing false keeps the footer from being selectable as a list item.
            refreshListView.getRefreshableView().addFooterView(footerView, null, false);
            boolean hasItems;
            if (getAdapter().getCount() > 0 && !false)
                hasItems = true;
            else
                hasItems = false;
            View view = footerView;
            int visibility;
            if (hasItems)
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;
            view.setVisibility(visibility);
            // An empty list keeps the default pull mode so the user can still pull to load; once
            // items exist, pulling is disabled.
            refreshListView.setMode(hasItems ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.getDefault());
        }
    }

    @Override
    protected final int getLayoutResource() {
        return me.papa.R.layout.fragment_recommend_landing_page;
    }

    @Override
    protected final boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected final boolean hasHeaderView() {
        return false;
    }

    @Override
    protected final boolean isPreloadEnabled() {
        return false;
    }

    @Override
    protected final void updateLoadMoreView() {
        // Depends on addFooter having created footerView; otherwise this call fails with a null
        // reference.
        footerView.setVisibility(View.VISIBLE);
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The login button is looked up in the activity's layout, so this has to wait until the
        // activity exists.
        getActivity().findViewById(me.papa.R.id.btn_login).setOnClickListener(new LoginClickListener(this));
    }

    static final class LoginClickListener implements android.view.View.OnClickListener {

        final NearbyLandingPageFragment fragment;

        LoginClickListener(NearbyLandingPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            FragmentUtils.replaceFragment(fragment.getFragmentManager(), new LoginFragment());
        }
    }
}
