/*
 * Backs a ranked list of popular users: each row shows an avatar, a name, an optional signature, a
 * play count and a rank number taken from the row's position. Items are FollowInfo objects kept in
 * the inherited items list, added one at a time or a page at a time through addItem, and read by
 * getCount, getItem and getView. Rows are recycled through a view holder stored in the row's tag,
 * so getView sets or clears the text fields on each bind.
 */
package me.papa.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.utils.StringUtils;

public class FinderHotAdapter extends AbstractAdapter {

    protected BaseListFragment fragment;

    public FinderHotAdapter(final Context context, final BaseListFragment fragment) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;

        // The list is created only when the inherited field is still null, so a list the
        // superclass already set up is kept.
        if (items == null) {
            items = new ArrayList<FollowInfo>();
        }
    }

    @Override
    public final Object removeItemAt(final int index) {

        final Object removedObject = items.remove(index);
        return removedObject;
    }

    @Override
    public final void clearItem() {

        items.clear();
    }

    @Override
    public final void addItem(final Object itemObject) {

        final FollowInfo rowObject = (FollowInfo) itemObject;
        items.add(rowObject);
    }

    @Override
    public final void addItem(final List list) {

        // pageSize records how many items the latest page held, or 0 for an empty page; a null
        // list throws NullPointerException.
        pageSize = list.isEmpty() ? 0 : list.size();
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

        // A new row is inflated and its child views cached in a holder only when there is no
        // recycled row to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_finder_top, null);
            FinderHotViewHolder holder = new FinderHotViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(me.papa.R.id.user_avatar);
            holder.name = (TextView) convertView.findViewById(me.papa.R.id.username);
            holder.signature = (TextView) convertView.findViewById(me.papa.R.id.description);
            holder.playCount = (TextView) convertView.findViewById(me.papa.R.id.played_count);
            holder.rank = (TextView) convertView.findViewById(me.papa.R.id.played_rank);
            convertView.setTag(holder);
        }

        FollowInfo info = (FollowInfo) items.get(position);
        // A null entry or user skips binding, and the row keeps whatever it showed before.
        if (info != null && info.getUser() != null) {
            FinderHotViewHolder holder = (FinderHotViewHolder) convertView.getTag();
            UserInfo user = info.getUser();
            String name = user.getName();
            String avatarMid = user.avatarMid();
            // Ranks are 1-based: position 0 becomes "1", and position 9 becomes "10".
            String rank = "" + (position + 1);
            if (!TextUtils.isEmpty(name)) {
                holder.name.setText(name);
            } else {
                holder.name.setText("");
            }
            if (!TextUtils.isEmpty(user.getSignature())) {
                holder.signature.setVisibility(View.VISIBLE);
                holder.signature.setText(user.getSignature());
            } else {
                holder.signature.setVisibility(View.GONE);
            }
            // The play count is passed as a Long into the play_count format string.
            holder.playCount.setText(String.format(context.getResources().getString(me.papa.R.string.play_count),
                    Long.valueOf(user.getTotalPlayedCount())));
            if (!TextUtils.isEmpty(avatarMid)) {
                // The fragment's loader fills the avatar; with an empty URL the image view is left
                // unchanged.
                fragment.loadImage(avatarMid, holder.avatar);
            }
            holder.rank.setText(rank);
            // the top three ranks are highlighted with a larger text size
            if (StringUtils.equals(rank, "1")) {
                holder.rank.setTextColor(context.getResources().getColor(me.papa.R.color.red));
                holder.rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0F);
            } else if (StringUtils.equals(rank, "2")) {
                holder.rank.setTextColor(context.getResources().getColor(me.papa.R.color.red));
                holder.rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
            } else if (StringUtils.equals(rank, "3")) {
                holder.rank.setTextColor(context.getResources().getColor(me.papa.R.color.red));
                holder.rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
            } else {
                // Ranks past three are reset to gray at 16sp, so a recycled row that showed a
                // top-three rank loses its red, larger text.
                holder.rank.setTextColor(context.getResources().getColor(me.papa.R.color.dark_gray));
                holder.rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views so getView avoids repeated findViewById lookups.
     */
    private static class FinderHotViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView signature;
        public TextView playCount;
        public TextView rank;
    }
}
