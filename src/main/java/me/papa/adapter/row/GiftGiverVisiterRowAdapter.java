/*
 * Builds and fills gift-giver rows that show a rank label instead of an index. createView tags the
 * inflated row with a holder. bindView writes the rank text, name, avatar and an optional price
 * line, then opens the giver's profile on tap. The five-argument bindView delegates with isValues
 * false, so only callers passing true get the gift value wording.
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

public class GiftGiverVisiterRowAdapter {

    private static class GiftGiverVisiterViewHolder {
        public CircleImageView photo;
        public TextView giftPrice;
        public TextView username;
        public TextView rank;
    }

    public static View createView(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View convertView = inflater.inflate(R.layout.row_gift_giver_visiter_item,
                null);
        final GiftGiverVisiterViewHolder holder = new GiftGiverVisiterViewHolder();

        holder.photo = (CircleImageView) convertView.findViewById(R.id.photo);
        holder.giftPrice = (TextView) convertView.findViewById(R.id.gift_price);
        holder.username = (TextView) convertView.findViewById(R.id.username);
        holder.rank = (TextView) convertView.findViewById(R.id.rank);
        convertView.setTag(holder);
        return convertView;
    }

    public static void bindView(View convertView, Context context, final BaseListFragment fragment, int position, final GiftIndexInfo giftIndexInfo) {
        bindView(convertView, context, fragment, position, giftIndexInfo, false);
    }

    /**
     * isValues picks the wording of the price line: gift_value when true, gift_consumption when
     * false.
     */
    public static void bindView(View convertView, Context context, final BaseListFragment fragment, int position, final GiftIndexInfo giftIndexInfo, boolean isValues) {
        if (giftIndexInfo == null) {
            return;
        }
        final GiftGiverVisiterViewHolder holder = (GiftGiverVisiterViewHolder) convertView
                .getTag();
        // Only ranks 1 through 100 are formatted as a number. Zero, negative values and anything
        // above 100 show the out-of-range text; for example, rank 101 falls to
        // user_rank_out_of_range.
        if (giftIndexInfo.getRank() <= 100 && giftIndexInfo.getRank() > 0) {
            holder.rank.setText(AppContext.getString(R.string.post_gift_price_rank, giftIndexInfo.getRank()));
        } else {
            holder.rank.setText(R.string.user_rank_out_of_range);
        }

        // The user must be non-null, since its name, badge and avatar are all read without a
        // check.
        holder.username.setText(giftIndexInfo.getUser().getName());
        holder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, giftIndexInfo.getUser().getVerified() ? R.drawable.verified_papa : 0, 0);
        String avatarSmall = giftIndexInfo.getUser().avatarSmall();

        if (!TextUtils.isEmpty(avatarSmall)) {
            holder.photo.setUrl(avatarSmall);
        } else {
            holder.photo.initOriginalDrawable();
        }
        long price = giftIndexInfo.getPrice();
        // A zero price hides the line entirely rather than showing a zero amount. Visibility is
        // set in both branches so recycled rows stay correct.
        if (price != 0) {
            holder.giftPrice.setVisibility(View.VISIBLE);
            holder.giftPrice.setText(AppContext.getString(isValues ? R.string.gift_value : R.string.gift_consumption, Utils.convertToPabiStr(price)));
        } else {
            holder.giftPrice.setVisibility(View.GONE);
        }
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null fragment the tap does nothing; otherwise the user is read from the
                // model at tap time.
                if (fragment != null) {
                    fragment.getUserLinkClickListener().onClick(giftIndexInfo.getUser());
                }
            }
        });
    }
}
