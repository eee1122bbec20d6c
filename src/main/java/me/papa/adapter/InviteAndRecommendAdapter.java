package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.fragment.BaseListFragment;
import me.papa.model.InviteAndRecommendInfo;
import me.papa.widget.FollowButton;

/**
 * List of invite and recommendation rows, using the same row layout and view ids as the follow
 * list.
 */
public class InviteAndRecommendAdapter extends AbstractAdapter {

    protected BaseListFragment fragment;

    public InviteAndRecommendAdapter(final Context context, final BaseListFragment fragment) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;

        if (items == null) {
            items = new ArrayList<InviteAndRecommendInfo>();
        }
    }

    // 加载头像
    protected static void loadAvatar(String url, ImageView imageView, BaseListFragment fragment) {

        fragment.loadImage(url, imageView);
    }

    @Override
    public final Object removeItemAt(final int index) {

        final Object removedObject = items.remove(index);
        return removedObject;
    }

    @Override
    public final void clearItems() {

        items.clear();
    }

    @Override
    public final void addItem(final Object itemObject) {

        final InviteAndRecommendInfo rowObject = (InviteAndRecommendInfo) itemObject;
        items.add(rowObject);
    }

    @Override
    public final void addItems(final List list) {

        // Records the size of the most recent page; an empty page gives 0.
        pageSize = list.isEmpty() ? 0 : list.size();
        // Elements are added unchecked, so each one must be an InviteAndRecommendInfo or the cast
        // in getView throws.
        items.addAll(list);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The holder is created once per inflated view and kept as its tag for reuse.
            convertView = LayoutInflater.from(parent.getContext()).inflate(2130903151, null);
            InviteViewHolder holder = new InviteViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(me.papa.R.id.user_avatar);
            holder.name = (TextView) convertView.findViewById(me.papa.R.id.username);
            holder.subtitle = (TextView) convertView.findViewById(me.papa.R.id.sub_title);
            holder.followButton = (FollowButton) convertView.findViewById(me.papa.R.id.follow_button);
            holder.detail = (TextView) convertView.findViewById(me.papa.R.id.detail);
            convertView.setTag(holder);
        }
        // Binding is delegated to InviteRowBinder with this row's item and the owning fragment.
        InviteRowBinder.bindView(convertView, (InviteAndRecommendInfo) items.get(position), fragment);
        return convertView;
    }
}
