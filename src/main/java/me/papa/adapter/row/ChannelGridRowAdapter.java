package me.papa.adapter.row;

import android.view.View;
import android.view.ViewGroup;

import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.model.RowInfo;

/**
 * Grid row of a channel's feeds, two side by side, drawn like GridFeedRowAdapter's rows. A tap
 * opens the post. tag names the channel the row belongs to; showCounts adds the play and like
 * counts under each picture.
 */
public class ChannelGridRowAdapter extends BaseRowAdapter {

    public static View createView(ViewGroup parent) {
        return GridFeedRowAdapter.createView(parent);
    }

    public static void bindView(final int position, final BaseListFragment fragment, View root,
            RowInfo<FeedInfo> row, final String tag, final boolean showCounts) {
        GridFeedRowAdapter.bindView(position, fragment, root, row == null ? null : row.getList(), !showCounts);
    }
}
