/*
 * Backs a list of nearby users, each row showing a large avatar, a name, an optional signature and
 * a distance. getView inflates or recycles a row with a cached view holder and fills it from the
 * NearbyPersonInfo at that position. It prefers the item's own distance text over a value
 * formatted from the raw distance. Items live in the inherited items list and are added one at a
 * time or per page.
 */
package me.papa.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.adapter.row.NearbyUserRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.NearbyPersonInfo;
import me.papa.model.UserInfo;

public class NearbyPeopleAdapter extends AbstractAdapter {

    protected BaseListFragment fragment;

    public NearbyPeopleAdapter(final Context context, final BaseListFragment fragment) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;

        // The list is made only if the inherited items field is still null.
        if (items == null) {
            items = new ArrayList<NearbyPersonInfo>();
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

        final NearbyPersonInfo rowObject = (NearbyPersonInfo) itemObject;
        items.add(rowObject);
    }

    @Override
    public final void addItem(final List list) {

        // pageSize holds the latest page's size, or 0 when it is empty; a null list throws.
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

        // Inflation and holder setup run only for rows with no recycled view.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nearby_user_layout, null);
            NearbyPeopleViewHolder holder = new NearbyPeopleViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(me.papa.R.id.user_avatar);
            holder.name = (TextView) convertView.findViewById(me.papa.R.id.username);
            holder.signature = (TextView) convertView.findViewById(me.papa.R.id.desc1);
            holder.distance = (TextView) convertView.findViewById(me.papa.R.id.distance1);
            convertView.setTag(holder);
        }

        NearbyPersonInfo info = (NearbyPersonInfo) items.get(position);
        // A null entry or user skips binding, and the row keeps its previous content.
        if (info != null && info.getUser() != null) {
            NearbyPeopleViewHolder holder = (NearbyPeopleViewHolder) convertView.getTag();
            UserInfo user = info.getUser();
            String name = user.getName();
            String avatarLarge = user.avatarLarge();
            if (!TextUtils.isEmpty(name)) {
                holder.name.setText(name);
            } else {
                // The name is blanked rather than skipped so a recycled row does not keep the
                // previous user's name.
                holder.name.setText("");
            }
            if (!TextUtils.isEmpty(user.getSignature())) {
                holder.signature.setVisibility(View.VISIBLE);
                holder.signature.setText(user.getSignature());
            } else {
                // The signature view is hidden when empty and shown again on the next bind that
                // has one.
                holder.signature.setVisibility(View.GONE);
            }
            // prefer the server-formatted distance text when present
            if (!TextUtils.isEmpty(info.getSelfDistance())) {
                holder.distance.setText(info.getSelfDistance());
            } else {
                // Without server text, the raw distance value is formatted by the nearby users'
                // shared helper.
                holder.distance.setText(NearbyUserRowAdapter.distanceInfo(info.getDistance()));
            }
            if (!TextUtils.isEmpty(avatarLarge)) {
                fragment.loadImage(avatarLarge, holder.avatar);
            } else {
                // The avatar is cleared when there is no URL so a recycled row shows no stale
                // image.
                holder.avatar.setImageDrawable(null);
            }
        }
        return convertView;
    }

    /**
     * Holds the row's child views so each bind skips findViewById.
     */
    private static class NearbyPeopleViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView signature;
        public TextView distance;
    }
}
