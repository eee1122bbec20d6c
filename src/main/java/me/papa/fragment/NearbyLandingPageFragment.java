package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import me.papa.widget.PullToRefreshListView;

public class NearbyLandingPageFragment extends NearbyFragment {
    private View footerView;

    public NearbyLandingPageFragment() {
    }

    @Override
    protected final void addLandingFooter(LayoutInflater layoutinflater) {
        if (refreshListView != null) {
            footerView = layoutinflater.inflate(0x7f030050, null, false);
            ((PullToRefreshListView.InternalListView) refreshListView.getRefreshableView()).addFooterView(footerView, null, false);
            boolean hasItems;
            if (getListAdapter().getCount() > 0 && !Boolean.FALSE)
                hasItems = true;
            else
                hasItems = false;
            View view = footerView;
            int i;
            if (hasItems)
                i = 0;
            else
                i = 8;
            view.setVisibility(i);
            refreshListView.setPullToRefreshEnabled(hasItems ^ true);
        }
    }

    @Override
    protected final int getLayoutId() {
        return 0x7f030020;
    }

    @Override
    protected final boolean isLoadMoreEnabled() {
        return Boolean.FALSE.booleanValue();
    }

    @Override
    protected final boolean isHeaderEnabled() {
        return Boolean.FALSE.booleanValue();
    }

    @Override
    protected final boolean isAutoRefreshEnabled() {
        return Boolean.FALSE.booleanValue();
    }

    @Override
    protected final void showFooter() {
        footerView.setVisibility(0);
        refreshListView.setPullToRefreshEnabled(Boolean.FALSE.booleanValue());
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        getActivity().findViewById(me.papa.R.id.btn_login).setOnClickListener(new NearbyLandingPageFragment$1(this));
    }

}
