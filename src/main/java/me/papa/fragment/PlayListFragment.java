package me.papa.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PlayListAdapter;
import me.papa.imagecache.PapaImageCache;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * The play queue of PlayListController, opened from the player. Choosing a row ends the activity
 * with the chosen index (see PlaylistRowAdapter). The player leaves its blurred background in the
 * image cache under "play_list_background_uri", which this page shows behind the list.
 */
public class PlayListFragment extends BaseListFragment {

    private PlayListAdapter adapter;

    @Override
    protected AbstractAdapter getAdapter() {
        if (adapter == null) {
            adapter = new PlayListAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getString(R.string.play_list);
            }
        };
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.empty_play_list;
    }

    /**
     * The queue is held in memory, so there is nothing to request: the rows are shown again.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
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
        Bitmap background = PapaImageCache.getInstance(getActivity()).getCachedBitmap("play_list_background_uri");
        if (background != null) {
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
}
