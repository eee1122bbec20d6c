/*
 * Lists daily spank entries using two row layouts. Position 0 is a banner with a square big image,
 * a count text and a button; every later position is a strip image with the count text. Each
 * layout is inflated only when no recycled view is given, and its parts are kept in a ViewHolder
 * tag. Sizes are worked out from screen width when a row is created. Each bind sets the image URL,
 * the count text and a fresh click listener that hands the entry at that position to the
 * fragment's openDetail.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.fragment.DailySpankListFragment;
import me.papa.model.DailySpankInfo;
import me.papa.utils.CollectionUtils;
import me.papa.widget.image.PaImageView;

/**
 * 每日推荐列表
 */
public class DailySpankListAdapter extends AbstractAdapter {

	private Context context;

	DailySpankListFragment fragment;

	public DailySpankListAdapter(Context context, DailySpankListFragment fragment) {
		this.context = context;
		this.fragment = fragment;
		items = new ArrayList();
	}

	@Override
	public final void clearItem() {
		items.clear();
	}

	@Override
	public final void addItem(Object obj) {
		DailySpankInfo v = (DailySpankInfo) obj;
		items.add(v);
	}

	@Override
	public final void addItem(List list) {
		// Null or empty lists are ignored.
		if (!CollectionUtils.isEmpty(list)) {
			items.addAll(list);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end instead of throwing; getView reads items directly and has no
		// such guard.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Only the first entry uses the banner layout. Because the view types match, the list hands
	 * back a recycled view of the same layout, so the ViewHolder fields read during binding exist
	 * on that view.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// 优化ListView
		if (convertView == null) {

			if (getItemViewType(position) == 0) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.filp_banner_layout, null);

				viewHolder = new ViewHolder(this);
				viewHolder.image = (PaImageView) convertView
						.findViewById(R.id.image);
				viewHolder.text = (TextView) convertView.findViewById(R.id.text);
				viewHolder.button = (Button) convertView.findViewById(R.id.button);
				
				viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.container);

				int width = PapaApplication.getScreenWidth()
						- context.getResources().getDimensionPixelSize(
								R.dimen.daily_spank_margin) * 2;
				LayoutParams lp = new LayoutParams(width, width);

				viewHolder.image.setLayoutParams(lp);
				convertView.setTag(viewHolder);

				// The container's top offset scales on a 640-wide basis. For a content width of
				// 720, the banner image is 720 by 720 and the container sits 720*340/640 = 382
				// pixels down after integer division.
				int top = width * 340 / 640;
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				lp.setMargins(0, top, 0, 0);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				viewHolder.container.setLayoutParams(lp);

			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.daily_spank_layout, null);
				viewHolder = new ViewHolder(this);
				viewHolder.image = (PaImageView) convertView
						.findViewById(R.id.image);
				viewHolder.text = (TextView) convertView
						.findViewById(R.id.text);
				convertView.setTag(viewHolder);

				int width = PapaApplication.getScreenWidth()
						- context.getResources().getDimensionPixelSize(
								R.dimen.daily_spank_margin) * 2;
				// Strip images are a third as tall as they are wide; a width of 720 gives a 720 by
				// 240 image.
				LayoutParams lp = new LayoutParams(width, width / 3);
				viewHolder.image.setLayoutParams(lp);

				// Text offsets scale on a 600-wide basis: width 720 gives left 720*40/600 = 48 and
				// top 720*46/600 = 55.
				int left = width * 40 / 600;
				int top = width * 46 / 600;

				lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				lp.setMargins(left, top, 0, 0);
				viewHolder.text.setLayoutParams(lp);
			}

		}

		// Binding runs for new and recycled rows alike, so every field set here overwrites the
		// values from the row's previous use.
		if (getItemViewType(position) == 0) {
			viewHolder = (ViewHolder) convertView.getTag();
			DailySpankInfo info = (DailySpankInfo) items.get(position);

			// The banner shows the big image URL, while the other rows show the daily spank image
			// URL.
			viewHolder.image.setUrl(info.getBigImageUrl());
			viewHolder.text.setText(String.format(
					context.getResources().getString(R.string.spank_count),
					info.getCount()));

			// A new listener is made on each bind so a recycled row opens the entry at its current
			// position. The same listener serves both the button and the whole row.
			BannerClickListener li = new BannerClickListener(this, position);
			viewHolder.button.setOnClickListener(li);
			convertView.setOnClickListener(li);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();

			DailySpankInfo info = (DailySpankInfo) items.get(position);

			viewHolder.image.setUrl(info.getDailySpankImageUrl());
			viewHolder.text.setText(String.format(
					context.getResources().getString(R.string.spank_count),
					info.getCount()));

			convertView.setOnClickListener(new ItemClickListener(this, position));
		}

		return convertView;
	}

	/**
	 * Views of one row; the button and container are only on the banner row.
	 */
	static class ViewHolder {
		final DailySpankListAdapter adapter;
		PaImageView image;
		TextView text;
		Button button;
		RelativeLayout container;

		ViewHolder(DailySpankListAdapter adapter) {
			this.adapter = adapter;
		}
	}

	/**
	 * Reads adapter.items when clicked, so it opens whatever entry sits at the stored position at
	 * that moment. Nothing happens while the fragment is null.
	 */
	static final class BannerClickListener implements android.view.View.OnClickListener
	{

	    final DailySpankListAdapter adapter;
	    private final int position;

	    BannerClickListener(DailySpankListAdapter owner, int position)
	    {
	        adapter = owner;
	        this.position = position;
	    }

	    public final void onClick(View view)
	    {
	        if(adapter.fragment != null)
	            adapter.fragment.openDetail((DailySpankInfo)adapter.items.get(position));
	    }
	}

	/**
	 * Same behavior as BannerClickListener, used for the rows after the banner.
	 */
	static final class ItemClickListener implements android.view.View.OnClickListener
	{

	    final DailySpankListAdapter adapter;
	    private final int position;

	    ItemClickListener(DailySpankListAdapter owner, int position)
	    {
	        adapter = owner;
	        this.position = position;
	    }

	    public final void onClick(View view)
	    {
	        if(adapter.fragment != null)
	            adapter.fragment.openDetail((DailySpankInfo)adapter.items.get(position));
	    }
	}
}
