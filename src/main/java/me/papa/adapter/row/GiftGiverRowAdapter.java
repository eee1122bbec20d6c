/*
 * Builds and fills gift-giver leaderboard rows. createView tags the inflated row with a holder,
 * and bindView shows the giver's index, avatar, name with verified badge, and the amount spent.
 * Tapping a row opens the giver's profile through the fragment's user-link listener.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.GiftIndexInfo;
import me.papa.utils.Utils;
import me.papa.widget.image.CircleImageView;

public class GiftGiverRowAdapter {

    private static class GiftGiverViewHolder {
        public TextView index;
        public CircleImageView photo;
        public TextView giftPrice;
        public TextView username;

    }

    public static View createView(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View convertView = inflater.inflate(R.layout.row_gift_giver_item,
                null);
        final GiftGiverViewHolder holder = new GiftGiverViewHolder();
        holder.index = (TextView) convertView.findViewById(R.id.index);
        holder.photo = (CircleImageView) convertView.findViewById(R.id.photo);
        holder.giftPrice = (TextView) convertView.findViewById(R.id.gift_price);
        holder.username = (TextView) convertView.findViewById(R.id.username);
        convertView.setTag(holder);
        return convertView;
    }

    public static void bindView(View convertView, Context context, final BaseListFragment fragment, int position, final GiftIndexInfo giftIndexInfo) {
        if (giftIndexInfo == null) {
            return;
        }
        final GiftGiverViewHolder holder = (GiftGiverViewHolder) convertView
                .getTag();
        // The position is shown exactly as passed, with no offset, so callers supply the number to
        // display. Positions up to 3 are red and higher ones dark gray; for example, 3 is red and
        // 4 is gray.
        holder.index.setText(Integer.toString(position));
        if (position <= 3) {
            holder.index.setTextColor(AppContext.getColor(R.color.red));
        } else {
            holder.index.setTextColor(AppContext.getColor(R.color.dark_gray));
        }
        // getUser() is dereferenced without a check, so every GiftIndexInfo reaching here needs a
        // user.
        holder.username.setText(giftIndexInfo.getUser().getName());
        holder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, giftIndexInfo.getUser().getVerified() ? R.drawable.verified_papa : 0, 0);
        String avatarSmall = giftIndexInfo.getUser().avatarSmall();

        if (!TextUtils.isEmpty(avatarSmall)) {
            holder.photo.setUrl(avatarSmall);
        } else {
            holder.photo.initOriginalDrawable();
        }
        // The price goes through Utils.convertToPabiStr before being placed into the
        // gift_consumption format string.
        holder.giftPrice.setText(AppContext.getString(R.string.gift_consumption, Utils.convertToPabiStr(giftIndexInfo.getPrice())));
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null fragment, the tap does nothing.
                if (fragment != null) {
                    fragment.getUserLinkClickListener().onClick(giftIndexInfo.getUser());
                }
            }
        });
    }
}
