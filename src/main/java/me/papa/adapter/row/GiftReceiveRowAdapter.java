package me.papa.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.papa.R;
import me.papa.listener.GiftLinkClickListener;
import me.papa.model.GiftIndexInfo;
import me.papa.widget.image.PaImageView;

/**
 * Row of up to three received gifts: each shows the gift's picture, its name and how many came.
 * A tap on a gift goes to the gift link listener.
 */
public class GiftReceiveRowAdapter {

	public static final int NUM_GIFTS_PER_ROW = 3;

	private static final int[] LAYOUT_IDS = { R.id.layout1, R.id.layout2, R.id.layout3 };
	private static final int[] IMAGE_IDS = { R.id.image1, R.id.image2, R.id.image3 };
	private static final int[] TITLE_IDS = { R.id.title1, R.id.title2, R.id.title3 };
	private static final int[] SUBTITLE_IDS = { R.id.subtitle1, R.id.subtitle2, R.id.subtitle3 };

	/**
	 * Also the holder of GiftSendRowAdapter's rows, which have the same three cells.
	 */
	static class GiftRowHolder {
		public View[] cells = new View[NUM_GIFTS_PER_ROW];
		public PaImageView[] images = new PaImageView[NUM_GIFTS_PER_ROW];
		public TextView[] names = new TextView[NUM_GIFTS_PER_ROW];
		public TextView[] counts = new TextView[NUM_GIFTS_PER_ROW];
	}

	public static View createView(Context context) {
		View root = LayoutInflater.from(context).inflate(R.layout.row_co_publish_discovery, null);
		root.findViewById(R.id.separator).setVisibility(View.GONE);
		root.findViewById(R.id.gap_layout).setVisibility(View.GONE);
		GiftRowHolder holder = new GiftRowHolder();
		for (int i = 0; i < NUM_GIFTS_PER_ROW; i++) {
			holder.cells[i] = root.findViewById(LAYOUT_IDS[i]);
			// the layout's cells each fill the row (CoPublishDiscoveryRowAdapter sizes them): here the three share it
			holder.cells[i].getLayoutParams().width = 0;
			((LinearLayout.LayoutParams) holder.cells[i].getLayoutParams()).weight = 1;
			holder.images[i] = (PaImageView) root.findViewById(IMAGE_IDS[i]);
			holder.names[i] = (TextView) root.findViewById(TITLE_IDS[i]);
			holder.counts[i] = (TextView) root.findViewById(SUBTITLE_IDS[i]);
		}
		root.setTag(holder);
		return root;
	}

	/**
	 * Cells past the end of row are INVISIBLE, so the filled ones keep their places.
	 */
	public static void bindView(View root, Context context, final GiftLinkClickListener listener, final int position,
			List<GiftIndexInfo> row, boolean showCount) {
		GiftRowHolder holder = (GiftRowHolder) root.getTag();
		for (int i = 0; i < NUM_GIFTS_PER_ROW; i++) {
			final GiftIndexInfo info = row != null && i < row.size() ? row.get(i) : null;
			if (info == null || info.getGift() == null) {
				holder.cells[i].setVisibility(View.INVISIBLE);
				holder.cells[i].setOnClickListener(null);
				continue;
			}
			holder.cells[i].setVisibility(View.VISIBLE);
			holder.images[i].setUrl(info.getGift().getImageLarge());
			holder.names[i].setText(info.getGift().getName());
			if (showCount) {
				holder.counts[i].setVisibility(View.VISIBLE);
				holder.counts[i].setText(context.getString(R.string.single_gift_count, String.valueOf(info.getCount())));
			} else {
				holder.counts[i].setVisibility(View.GONE);
			}
			final int index = position * NUM_GIFTS_PER_ROW + i;
			holder.cells[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(info.getGift(), index);
					}
				}
			});
		}
	}
}
