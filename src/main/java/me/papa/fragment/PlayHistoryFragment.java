package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PlayHistoryAdapter;
import me.papa.database.MySqlLiteDataBase;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * The posts the user played, newest first, as the player records them in the local database
 * (MySqlLiteDataBase.insertPlayHistory, which keeps the latest rows only).
 */
public class PlayHistoryFragment extends BaseListFragment {

    private PlayHistoryAdapter adapter;

    @Override
    protected AbstractAdapter getAdapter() {
        if (adapter == null) {
            adapter = new PlayHistoryAdapter();
        }
        return adapter;
    }

    /**
     * The history is local and short, so every load reads all of it.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        getAdapter().clearItem();
        getAdapter().addItem(MySqlLiteDataBase.getInstance().queryPlayHistory(null, Integer.MAX_VALUE));
        getAdapter().notifyDataSetChanged();
        setNeedLoadMore(false);
        listView.showLoadMoreView(false);
        updateEmptyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
}
