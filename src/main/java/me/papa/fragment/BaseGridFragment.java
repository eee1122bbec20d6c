package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * A list screen of its own layout (getLayoutResource): it finds the list (R.id.list) and the empty
 * text (R.id.no_result) there before the list setup of BaseListFragment runs, and returns that
 * layout as the fragment's view. Posts show in grid rows, the default adapter of BaseListFragment.
 * Its screens load their pages themselves (loadData), not through the feed request of BaseListFragment.
 */
public abstract class BaseGridFragment extends BaseListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void constructAndPerformRequest(boolean clear, boolean needCache) {
        loadData(clear);
    }

    /**
     * An empty list asks for its first page when the screen shows, after the screen has set up
     * what its request needs (the nearby screens take the known location in onActivityCreated).
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getAdapter().isEmpty()) {
            loadData(true);
        }
    }
}
