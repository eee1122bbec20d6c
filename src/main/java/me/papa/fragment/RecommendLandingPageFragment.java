/*
 * Landing-page form of the recommendation list, with preloading, paging and pull refresh turned
 * off, a footer below the list and a login button. addFooter adds the footer and shows it only
 * when the adapter already has items, showing the load-more view in the opposite case.
 * updateLoadMoreView shows the footer unconditionally and keeps load-more hidden. The login button
 * is looked up in the Activity's view tree and opens LoginConnectFragment.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import me.papa.R;
import me.papa.utils.FragmentUtils;
import me.papa.widget.PullToRefreshListView;

/**
 * 推荐Landing page
 */
public class RecommendLandingPageFragment extends RecommendFragment {
    private View footerView;
    @Override
    protected final void addFooter(final LayoutInflater inflater) {
        if (listView != null) {
            footerView = inflater.inflate(R.layout.view_recommend_landing_page_footer, null, false);

            this.listView.getRefreshableView().addFooterView(footerView,
                    null, false);

            // !Boolean.FALSE is true, so this depends only on whether the adapter already holds
            // items.
            boolean isDefaultMode = (this.getRecommendAdapter().getCount() > 0) && !Boolean.FALSE;

            footerView.setVisibility(isDefaultMode ? View.VISIBLE : View.GONE);

            this.listView.showLoadMoreView(!isDefaultMode);
        }
    }
    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_recommend_landing_page;
    }
    @Override
    protected final boolean isPreloadEnabled() {
        return Boolean.FALSE;
    }
    @Override
    protected final boolean isLoadMoreEnabled() {
        return Boolean.FALSE;
    }
    @Override
    protected final boolean isRefreshEnabled() {
        return Boolean.FALSE;
    }
    @Override
    protected final void updateLoadMoreView() {
        footerView.setVisibility(View.VISIBLE);
        listView.showLoadMoreView(Boolean.FALSE);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button is found through getActivity(), so it has to be in the Activity's layout by
        // the time onActivityCreated runs.
        getActivity().findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentUtils.showFragment(getFragmentManager(), new LoginConnectFragment());

            }
        });

    }
}
