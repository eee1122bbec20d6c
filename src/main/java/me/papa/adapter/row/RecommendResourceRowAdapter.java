/*
 * Binds a recommended channel into a list row that can also carry a section separator title above
 * it. createView inflates the row and stores a holder of its views as the tag, which bindView then
 * reads back. A tap on the item opens a new activity and logs a "recommend_channel" click with the
 * channel name. Which screen opens depends on whether the channel's id equals "-1".
 */
package me.papa.adapter.row;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseListFragment;
import me.papa.channel.fragment.ChannelDetailFragment;
import me.papa.fragment.DiscoveryViewPagerHolderFragment;
import me.papa.model.ChannelDetailInfo;
import me.papa.model.ChannelInfo;
import me.papa.utils.FragmentUtils;
import me.papa.utils.StringUtils;
import me.papa.widget.image.PaImageView;

public class RecommendResourceRowAdapter extends BaseRowAdapter {

	public RecommendResourceRowAdapter() {
		super();

	}

	private static class RecommendResourceRowViewHolder {
		public TextView title;
		public TextView separator;
		public PaImageView image;
		public LinearLayout item;
	}

	/**
	 * Nothing is bound unless both the channel and its detail info are present; in that case the
	 * row keeps whatever it showed before.
	 */
	public static void bindView(final BaseListFragment fragment, final View view,
			final ChannelInfo channelInfo,  final int position) {
		if (channelInfo != null && channelInfo.getChannelDetailInfo() != null) {
			final ChannelDetailInfo channelDetailInfo = channelInfo.getChannelDetailInfo(); 
			final RecommendResourceRowViewHolder holder = (RecommendResourceRowViewHolder) view
					.getTag();
			
			// The separator text is cleared when hidden, so a recycled row cannot briefly carry
			// another section's title.
			if (channelInfo.isSeperator()){
				holder.separator.setVisibility(View.VISIBLE);
				holder.separator.setText(channelInfo.getSeperatorTitle());
			} else {
				holder.separator.setVisibility(View.GONE);
				holder.separator.setText("");
			}

			holder.title.setText(channelDetailInfo.getName());
			
			// Rows without a cover image hide the image view completely (GONE), so the title takes
			// its space.
			if (!TextUtils.isEmpty(channelDetailInfo.getCoverImage())){
				holder.image.setUrl(channelDetailInfo.getCoverImage());
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setVisibility(View.GONE);
			}
			// The listener is placed on the inner item layout and not on the whole row, so a tap
			// on the separator opens nothing.
			holder.item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final Bundle bundle = new Bundle();
					// The "-1" id opens ChannelDetailFragment, passing the channel's name as the
					// tag argument instead of an id.
					if (StringUtils.equals("-1", channelInfo.getChannelDetailInfo().getId())){
						bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG", channelInfo.getChannelDetailInfo().getName());
						FragmentUtils.navigateToInNewActivity(fragment.getActivity(), new ChannelDetailFragment(), bundle);
						final Map<String, String> params = new HashMap<String, String>();
						params.put("name", channelInfo.getChannelDetailInfo().getName());
						AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "recommend_channel", params);
					} else {
						// Other channels pass the whole ChannelInfo as a Serializable, which the
						// discovery pager screen reads under this key.
						bundle.putSerializable(
								"me.papa.fragment.DiscoveryViewPagerHolderFragment.CHANNEL",
								channelInfo);
						FragmentUtils
								.navigateToInNewActivity(fragment.getActivity(),
										new DiscoveryViewPagerHolderFragment(),
										bundle);
						
						final Map<String, String> params = new HashMap<String, String>();
						params.put("name", channelInfo.getChannelDetailInfo().getName());
						AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "recommend_channel", params);
					}

				}
			});

		}
	}

	public static View createView(ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(parent
				.getContext());
		final View view = inflater.inflate(R.layout.row_recommend_resource, null);
		final RecommendResourceRowViewHolder holder = new RecommendResourceRowViewHolder();
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.separator = (TextView) view.findViewById(R.id.seperator);
		holder.image = (PaImageView) view.findViewById(R.id.image);
		holder.item = (LinearLayout) view.findViewById(R.id.item);
		view.setTag(holder);
		return view;
	}

}
