/*
 * Reuses GiftReceiveRowAdapter's three-cell view and its GiftRowHolder, filling each cell from row
 * with the gift's picture, name and price. Empty cells are made INVISIBLE. A tap on a filled cell
 * calls the fragment's OnChange with that gift.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.R;
import me.papa.fragment.GiftSendFragment;
import me.papa.model.GiftInfo;
import me.papa.utils.Utils;

/**
 * Row of up to three gifts to choose from: picture, name and price. A tap on a gift opens the
 * fragment's send dialog for it.
 */
public class GiftSendRowAdapter {

	public static View createView(ViewGroup parent) {
		return GiftReceiveRowAdapter.createView(parent.getContext());
	}

	public static void bindView(View root, Context context, final GiftSendFragment fragment, int position,
			List<GiftInfo> row) {
		// The tag is set by GiftReceiveRowAdapter.createView, so the view must come from
		// createView here.
		GiftReceiveRowAdapter.GiftRowHolder holder = (GiftReceiveRowAdapter.GiftRowHolder) root.getTag();
		for (int i = 0; i < GiftReceiveRowAdapter.NUM_GIFTS_PER_ROW; i++) {
			// Cells past the end of row or holding null are INVISIBLE with their listener cleared,
			// so a recycled cell cannot send an old gift.
			final GiftInfo gift = row != null && i < row.size() ? row.get(i) : null;
			if (gift == null) {
				holder.cells[i].setVisibility(View.INVISIBLE);
				holder.cells[i].setOnClickListener(null);
				continue;
			}
			holder.cells[i].setVisibility(View.VISIBLE);
			holder.images[i].setUrl(gift.getImageLarge());
			holder.names[i].setText(gift.getName());
			holder.counts[i].setVisibility(View.VISIBLE);
			// A price above 0 is shown as a PaBi amount; 0 or below shows the free_gift text.
			holder.counts[i].setText(gift.getPrice() > 0 ? context.getString(R.string.n_pabi,
					Utils.convertToPabiStr(gift.getPrice())) : context.getString(R.string.free_gift));
			holder.cells[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The gift itself is passed, so position plays no part in the tap.
					fragment.OnChange(gift);
				}
			});
		}
	}
}
