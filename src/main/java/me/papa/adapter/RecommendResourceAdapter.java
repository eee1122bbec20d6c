/*
 * Flattens grouped recommendation data into a single list of channel entries for a list view. The
 * first entry of each group is flagged as a separator and given the group's name, so the row
 * helper can draw a header for it. A group contributes its own channels when it has any; otherwise
 * it contributes entries built from its tag names, with icons looked up by tag name. Rows reuse
 * recycled views and are bound with the fragment, the entry and the position.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.papa.adapter.row.RecommendResourceRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.ChannelDetailInfo;
import me.papa.model.ChannelInfo;
import me.papa.model.ChannelItemInfo;
import me.papa.model.StagInfo;
import me.papa.utils.CollectionUtils;

public class RecommendResourceAdapter extends AbstractAdapter<ChannelInfo> {
    protected BaseListFragment fragment;

    public RecommendResourceAdapter(Context context, BaseListFragment fragment) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        if (items == null) {
            items = new ArrayList<ChannelInfo>();
        }
    }

    /**
     * Example: groups A with channels [c1, c2] and B with no channels but tags ["x", "y"] append
     * c1 (header "A"), c2, x (header "B") and y. A group with neither channels nor tags adds
     * nothing.
     */
    public void add(List<ChannelItemInfo> values, HashMap<String, StagInfo> hashMap) {
        for (ChannelItemInfo channelItemInfo : values) {
            if (!CollectionUtils.isEmpty(channelItemInfo.getChannels())) {
                ChannelInfo tmpChannelInfo = (ChannelInfo) channelItemInfo.getChannels().get(0);
                if (tmpChannelInfo != null) {
                    // This changes the group's own channel object, which is then appended as it
                    // is.
                    tmpChannelInfo.setSeperator(true);
                    tmpChannelInfo.setSeperatorTitle(channelItemInfo.getName());
                }
                // Runs even when the first channel is null, so that null entry is appended too,
                // with no header.
                this.items.addAll(channelItemInfo.getChannels());
            } else if (!CollectionUtils.isEmpty(channelItemInfo.getTags())) {
                List<String> tags = channelItemInfo.getTags();
                for (int i = 0; i < tags.size(); i++) {
                    ChannelInfo channel = new ChannelInfo();
                    ChannelDetailInfo channelDetail = new ChannelDetailInfo();
                    // Every tag-built entry gets the same id "-1"; only the name and the icon
                    // differ.
                    channelDetail.setId("-1");
                    channelDetail.setName(tags.get(i));
                    StagInfo stag = hashMap.get(tags.get(i));
                    // A tag missing from the map leaves the icon unset.
                    if (stag != null) {
                        channelDetail.setIcon(stag.getIcon());
                    }
                    channel.setChannelDetailInfo(channelDetail);
                    // Only the first tag of a group carries the group's header.
                    if (i == 0) {
                        channel.setSeperator(true);
                        channel.setSeperatorTitle(channelItemInfo.getName());
                    }
                    this.items.add(channel);
                }
            }
        }
    }

    @Override
    public void addItem(List<ChannelInfo> items) {
        this.items.addAll(items);
    }

    @Override
    public void addItem(ChannelInfo item) {
        this.items.add(item);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    public void deleteItem(int position) {
        // Later entries shift down one place, so their positions, and therefore their ids, change.
        items.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChannelInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = RecommendResourceRowAdapter.createView(parent);
        }
        RecommendResourceRowAdapter.bindView(fragment, view, items.get(position), position);
        return view;
    }

}
