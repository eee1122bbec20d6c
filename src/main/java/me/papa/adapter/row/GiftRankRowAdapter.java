/*
 * Inflates the gift ranking row once through create(), caching rank, photo, price and name views
 * in a holder set as the tag. bindView casts the tag back, so it needs a view from create(). A
 * bind works out the shown rank, colors rank and name, sets the avatar and the PaBi amount. It
 * also sets a click that passes the user to the fragment's user link listener when a fragment was
 * given.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.GiftIndexInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.image.CircleImageView;

/**
 * Row of the gift ranking: rank, avatar, name and the PaBi spent. The first three ranks are red;
 * with highlightSelf the signed-in user's name is red too. A tap opens the user.
 */
public class GiftRankRowAdapter {

    private static class GiftRankViewHolder {
        public TextView index;
        public CircleImageView photo;
        public TextView giftPrice;
        public TextView username;
    }

    public static View create(ViewGroup parent) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_gift_giver_item, null);
        GiftRankViewHolder holder = new GiftRankViewHolder();
        holder.index = (TextView) convertView.findViewById(R.id.index);
        holder.photo = (CircleImageView) convertView.findViewById(R.id.photo);
        holder.giftPrice = (TextView) convertView.findViewById(R.id.gift_price);
        holder.username = (TextView) convertView.findViewById(R.id.username);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * A null item or user leaves the row as it was.
     */
    public static void bindView(Context context, View convertView, int position, final GiftIndexInfo info,
            final BaseListFragment fragment, boolean highlightSelf) {
        if (info == null || info.getUser() == null) {
            return;
        }
        GiftRankViewHolder holder = (GiftRankViewHolder) convertView.getTag();
        // A rank of 0 or below falls back to position + 1: rank 0 at position 4 shows 5.
        int rank = info.getRank() > 0 ? info.getRank() : position + 1;
        holder.index.setText(Integer.toString(rank));
        // The shown rank decides the color, so ranks 1 to 3 are red, fallback ranks included.
        holder.index.setTextColor(AppContext.getColor(rank <= 3 ? R.color.red : R.color.dark_gray));
        holder.username.setText(info.getUser().getName());
        // Compares the row's user id with the signed-in user's id.
        boolean self = StringUtils.equals(info.getUser().getId(), AuthHelper.getInstance().getUserId());
        // Without highlightSelf every name is dark gray; the color is set each time, so recycled
        // rows do not keep red.
        holder.username.setTextColor(AppContext.getColor(highlightSelf && self ? R.color.red : R.color.dark_gray));
        if (!TextUtils.isEmpty(info.getUser().avatarSmall())) {
            holder.photo.setUrl(info.getUser().avatarSmall());
        } else {
            holder.photo.initOriginalDrawable();
        }
        // The price is turned into a PaBi string by Utils.convertToPabiStr and placed into the
        // gift_consumption text.
        holder.giftPrice.setText(context.getString(R.string.gift_consumption, Utils.convertToPabiStr(info.getPrice())));
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a null fragment the row is still clickable but a tap does nothing.
                if (fragment != null) {
                    fragment.getUserLinkClickListener().onClick(info.getUser());
                }
            }
        });
    }
}
