/*
 * Builds on GridFeedAdapter and adds a second view type for recommendation rows. getRecommend
 * decides the type for a position by reading the row's first feed. createView, bindView and
 * getItemViewType all repeat that same check, so a position always gets a recommendation view and
 * binding of the same kind, and recycling stays within type. Any row that fails the check is
 * created and bound by the parent.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.adapter.row.RecommendDiscoverRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.model.RecommendDiscoverInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NumberUtils;
import me.papa.utils.StringUtils;

/**
 * Recommended feeds, two per row, with rows of recommended users among them. The fragment marks
 * such a row by a pair of feeds of type "RecommendType" whose id is the index in recommendList.
 */
public class RecommendDiscoverAdapter extends GridFeedAdapter {

    /**
     * Compared with the first feed's type to detect a recommendation row.
     */
    private static final String TYPE_RECOMMEND = "RecommendType";

    /**
     * Indexed by the marker feed's id. Replacing it changes which recommendation each marker row
     * shows.
     */
    private List recommendList;

    public RecommendDiscoverAdapter(Context context, BaseListFragment fragment) {
        super(context, fragment);
    }

    public void setRecommendList(List recommendList) {
        this.recommendList = recommendList;
    }

    private RecommendDiscoverInfo getRecommend(int position) {
        // Returns null when the row is empty, its first feed is null, or the type does not match.
        List<FeedInfo> row = getItem(position);
        if (CollectionUtils.isEmpty(row) || row.get(0) == null
                || !StringUtils.equals(row.get(0).getType(), TYPE_RECOMMEND)) {
            return null;
        }
        // Example: id "1" with three recommendations gives the second one. An index below 0, at or
        // above the size, or a null list gives null, and the row is treated as a normal feed row.
        int index = NumberUtils.parseInt(row.get(0).getId());
        if (recommendList == null || index < 0 || index >= recommendList.size()) {
            return null;
        }
        return (RecommendDiscoverInfo) recommendList.get(index);
    }

    @Override
    public int getViewTypeCount() {
        // Fixed at two ids. 0 is a feed row and 1 is a recommendation row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getRecommend(position) != null ? 1 : 0;
    }

    @Override
    protected View createView(int position, ViewGroup parent) {
        // Uses the same test as bindView, so a recommendation view is only bound with a
        // recommendation.
        if (getItemViewType(position) == 1) {
            return RecommendDiscoverRowAdapter.createView(parent);
        }
        return super.createView(position, parent);
    }

    @Override
    protected void bindView(int position, View convertView) {
        RecommendDiscoverInfo recommend = getRecommend(position);
        // The fragment is passed along as inherited from the parent.
        if (recommend != null) {
            RecommendDiscoverRowAdapter.bindView(fragment, convertView, recommend);
        } else {
            super.bindView(position, convertView);
        }
    }
}
