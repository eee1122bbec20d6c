/*
 * Binds one nearby-user cell: the avatar, a short distance label, the signature when present, and
 * the name. Clicks open the user's profile or a new inbox screen addressed to that user.
 * createView inflates the cell and keeps its view holder in the tag for bindView. buildRows and
 * countRows group a feed list into rows of two items, and distanceInfo turns a distance into a
 * label in m or km.
 */
package me.papa.adapter.row;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.InboxFragment;
import me.papa.model.FeedInfo;
import me.papa.model.NearbyUserInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.widget.image.CircleImageView;

@SuppressLint("InflateParams")
public class NearbyUserRowAdapter {

	private static class NearbyUserViewHolder {
		public View item;
		public CircleImageView avatar;
		public TextView distance;
		public TextView desc;
		public TextView username;
		public ImageView inboxIcon;
	}

	/**
	 * Rows needed for two items per row, rounding up: 5 items give ceil(2.5) = 3.
	 */
	protected static int countRows(int count) {
		return (int) Math.ceil(count / 2.0);
	}

	public static void bindView(int position, final BaseListFragment fragment, View convertView, final NearbyUserInfo nearbyUser) {
		final NearbyUserViewHolder holder = (NearbyUserViewHolder) convertView.getTag();

		// Binding is skipped when the tag, the entry or its user is missing.
		if (holder != null && nearbyUser != null && nearbyUser.getUser() != null) {
			holder.item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.getUserLinkClickListener().onClick(nearbyUser.getUser());
					AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_user_nearby");
				}
			});

			String url = nearbyUser.getUser().avatarSmall();
			holder.avatar.setUrl(url);

			int distance = nearbyUser.getDistance();
			// A negative distance hides the label.
			if (distance < 0) {
				holder.distance.setVisibility(View.GONE);
			} else {
				holder.distance.setVisibility(View.VISIBLE);
				holder.distance.setText(distanceInfo(distance));
			}

			if (TextUtils.isEmpty(nearbyUser.getUser().getSignature())) {
				holder.desc.setVisibility(View.GONE);
			} else {
				holder.desc.setVisibility(View.VISIBLE);
				holder.desc.setText(nearbyUser.getUser().getSignature());
			}

			holder.username.setText(nearbyUser.getUser().getName());

			holder.inboxIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_inbox_nearby");
					// The inbox screen receives the user id and name under these fully qualified
					// keys and opens in a new activity.
					Bundle arguments = new Bundle();
					arguments.putString("me.papa.fragment.InboxFragment.EXTRA_USER_ID", nearbyUser.getUser().getId());
					arguments.putString("me.papa.fragment.InboxFragment.EXTRA_USER_NAME", nearbyUser.getUser().getName());
					FragmentUtils.navigateToInNewActivity(fragment.getActivity(), new InboxFragment(), arguments);
				}
			});
		}

	}

	/**
	 * Returns null, not an empty list, for a null or empty input.
	 */
	public static List<List<FeedInfo>> buildRows(List<FeedInfo> mList) {
		List<List<FeedInfo>> rows = null;

		if (!CollectionUtils.isEmpty(mList)) {
			rows = new ArrayList<List<FeedInfo>>(countRows(mList.size()));

			List<FeedInfo> currentRow = null;
			for (int i = 0; i < mList.size(); i++) {
				// A new row starts at each even index, and the finished row is added first. Five
				// items give [0,1], [2,3], [4].
				if (currentRow == null || i % 2 == 0) {
					if (currentRow != null) {
						rows.add(currentRow);
					}

					currentRow = new ArrayList<FeedInfo>(2);
				}

				currentRow.add(mList.get(i));
			}
			// Adds the last row, whether it holds two items or one.
			rows.add(currentRow);
		}

		return rows;
	}

	public static View createView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View convertView = inflater.inflate(R.layout.row_nearby_user_layout, null);
		NearbyUserViewHolder holder = new NearbyUserViewHolder();
		holder.item = convertView.findViewById(R.id.item);
		holder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
		holder.distance = (TextView) convertView.findViewById(R.id.distance1);
		holder.desc = (TextView) convertView.findViewById(R.id.desc1);
		holder.inboxIcon = (ImageView) convertView.findViewById(R.id.inbox_icon);
		holder.username = (TextView) convertView.findViewById(R.id.username);

		convertView.setTag(holder);

		return convertView;
	}

	public static String distanceInfo(int distance) {
		String distanceStr = null;
		// Every int falls into one of the branches, so the result is never null. Values under 100,
		// negatives included, give "<100m", and 100 to 999 give the value itself, as in "450m".
		if (distance < 100) {
			distanceStr = "<100m";
		} else if (distance < 1000) {
			distanceStr = distance + "m";
		} else if (distance >= 1000) {
			// At 1000 and above the last three digits are split off. All digits before them form
			// the whole part and the first two of them become the decimals, truncating rather than
			// rounding: 12345 gives "12" + "." + "34" = "12.34km", and 1000 gives "1.00km".
			String tmp = distance + "";
			distanceStr = tmp.substring(0, tmp.length() - 4 + 1) + "." + tmp.substring(tmp.length() - 4 + 1, tmp.length() - 4 + 3) + "km";
		}

		return distanceStr;
	}
}
