/*
 * Fills a ranked list of users who sent one particular gift. createView inflates the row and
 * caches its views in a holder tag. bindView reads the tag and shows the rank number, the user's
 * name and avatar, the fragment's gift icon and the user's gift count, and opens that user on
 * click.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.fragment.CertainGiftGiverFragment;
import me.papa.model.GiftIndexInfo;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;

public class CertainGiftGiverRowAdapter {

	/**
	 * i is the zero-based rank; a null giftIndex leaves the view untouched.
	 */
	public static void bindView(View v, Context context, final CertainGiftGiverFragment fragment, int i, final GiftIndexInfo giftIndex) {
		if (giftIndex != null) {
			final CertainGiftGiverViewHolder tag = (CertainGiftGiverViewHolder) v.getTag();
			// The first three ranks (i = 0, 1, 2, shown as 1 to 3) use red numbers; the rest use
			// dark gray.
			if (i < 3) {
				tag.index.setTextColor(context.getResources().getColor(R.color.red));
			} else {
				tag.index.setTextColor(context.getResources().getColor(R.color.dark_gray));
			}
			tag.index.setText(Integer.toString(i + 1));
			// The rank text view is hidden on every bind.
			tag.rank.setVisibility(View.GONE);
			final String username = giftIndex.getUser().getName();
			tag.username.setText(username);
			// An empty avatar URL skips loading and resets the photo.
			final String userPhoto = giftIndex.getUser().avatarSmall();
			if (!TextUtils.isEmpty(userPhoto)) {
				tag.photo.setUrl(userPhoto);
			} else {
				tag.photo.initOriginalDrawable();
			}
			final String giftImageUrl = fragment.getGiftImageUrl();
			if (!TextUtils.isEmpty(giftImageUrl)) {
				// A transparent placeholder shows while the gift image loads.
				tag.giftIcon.setOriginalDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				tag.giftIcon.setUrl(giftImageUrl);
			}
			// Formats the count into the fragment's single_gift_count string.
			final String giftCount = String.format(fragment.getString(R.string.single_gift_count), giftIndex.getCount());
			tag.giftCount.setText(giftCount);
			tag.item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (fragment != null) {
						fragment.getUserLinkClickListener().onClick(giftIndex.getUser());
					}
				}
			});
		}
	}

	public static View createView(ViewGroup vg) {
		final Context context = vg.getContext();

		final View v = LayoutInflater.from(context).inflate(R.layout.row_certain_gift_giver_item, null);
		final CertainGiftGiverViewHolder tag = new CertainGiftGiverViewHolder();
		tag.item = (ViewGroup) v.findViewById(R.id.item);
		tag.index = (TextView) v.findViewById(R.id.index);
		tag.photo = (CircleImageView) v.findViewById(R.id.photo);
		tag.username = (TextView) v.findViewById(R.id.username);
		tag.rank = (TextView) v.findViewById(R.id.rank);
		tag.giftIcon = (PaImageView) v.findViewById(R.id.gift_icon);
		tag.giftCount = (TextView) v.findViewById(R.id.gift_count);
		v.setTag(tag);
		return v;
	}

	private static class CertainGiftGiverViewHolder {
		ViewGroup item;
		TextView index;
		CircleImageView photo;
		TextView username;
		TextView rank;
		PaImageView giftIcon;
		TextView giftCount;
	}

}
