/*
 * Inflates the row once and caches its separator, clickable item, image and title in a holder set
 * as the view's tag; bindView casts it back, so it needs a view from createView. A bind writes the
 * channel's tag as the title and sets the picture. It also sets a click that passes a new TagInfo
 * built from the tag name, with the row position, to the fragment's channel link listener.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.SubscribedChannelInfo;
import me.papa.model.TagInfo;
import me.papa.widget.image.PaImageView;

/**
 * Row of a subscribed channel: its picture and its name. A tap opens the channel.
 */
public class ChannelSubscribeRowAdapter extends BaseRowAdapter {

	private static class ChannelSubscribeRowHolder {
		public TextView separator;
		public LinearLayout item;
		public PaImageView image;
		public TextView title;
	}

	public static View createView(ViewGroup parent) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recommend_resource, null);
		ChannelSubscribeRowHolder holder = new ChannelSubscribeRowHolder();
		holder.separator = (TextView) root.findViewById(R.id.seperator);
		holder.item = (LinearLayout) root.findViewById(R.id.item);
		holder.image = (PaImageView) root.findViewById(R.id.image);
		holder.title = (TextView) root.findViewById(R.id.title);
		root.setTag(holder);
		return root;
	}

	/**
	 * A null channel leaves the row as it was.
	 */
	public static void bindView(final int position, View root, final SubscribedChannelInfo channel,
			final BaseListFragment fragment) {
		if (channel == null) {
			return;
		}
		ChannelSubscribeRowHolder holder = (ChannelSubscribeRowHolder) root.getTag();
		// The layout's separator is always hidden in this row.
		holder.separator.setVisibility(View.GONE);
		holder.title.setText(channel.getTag());
		// Without a small image URL the image is GONE and the title stands alone.
		if (!TextUtils.isEmpty(channel.getImageSmall())) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setUrl(channel.getImageSmall());
		} else {
			holder.image.setVisibility(View.GONE);
		}
		// The click is set on the inner item view, not on the root.
		holder.item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.getChannelLinkClickListener().onClick(new TagInfo(channel.getTag()), position);
			}
		});
	}
}
