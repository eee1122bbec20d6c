/*
 * Lays out album grids with two albums per row. createView inflates a row, caches both slots'
 * views in a holder and sizes each slot from the screen width. bindView takes one RowInfo of up to
 * two albums, hides both slots, then binds each album present through bindItem, which shows its
 * slot again. Each album is swapped for AlbumStore's local copy before binding, and an entry
 * marked as create renders as a create-album tile instead of an album. The margins come from
 * BaseRowAdapter's shared values.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.AlbumInfo;
import me.papa.model.RowInfo;
import me.papa.store.AlbumStore;
import me.papa.widget.image.PaImageView;

public class AlbumRowAdapter extends BaseRowAdapter {

	/**
	 * Columns per row, used to split the screen width into slot widths in createView.
	 */
	public static final int NUM_IMAGES_PER_ROW = 2;

	/**
	 * firstItem is the slot index within the row (0 or 1) and i is the row index; tag must be the
	 * holder that createView attached.
	 */
	private static void bindItem(AlbumRowViewHolder tag, final int firstItem, final int i, final BaseListFragment fragment, View v,
			final AlbumInfo album) {
		// Flat list position passed to the album listener: row 3, slot 1 gives 3 * 2 + 1 = 7.
		int position = i * 2 + firstItem;
		// A create entry shows only the create_album border, hides image, title and info, and on
		// click calls the fragment's album-info listener with true and no album data.
		if (album.isCreate()) {
			tag.itemLayouts[firstItem].setVisibility(View.VISIBLE);
			tag.itemLayouts[firstItem].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.getAlbumInfoLinkListener().onShow(true, null, null, null, null);
				}
			});
			tag.images[firstItem].setVisibility(View.GONE);
			tag.titles[firstItem].setVisibility(View.GONE);
			tag.infoLayouts[firstItem].setVisibility(View.GONE);
			tag.borders[firstItem].setImageResource(R.drawable.create_album);
		} else {
			String imageSmall = album.getImageSmall();
			tag.itemLayouts[firstItem].setVisibility(View.VISIBLE);
			tag.itemLayouts[firstItem].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.getAlbumLinkClickListener().onClick(album, position);
				}
			});
			tag.images[firstItem].setVisibility(View.VISIBLE);
			tag.titles[firstItem].setVisibility(View.VISIBLE);
			tag.infoLayouts[firstItem].setVisibility(View.VISIBLE);
			// Regular albums show again the image, title and info views that a create tile may
			// have hidden on this recycled slot, and switch back to the album_bg border.
			tag.borders[firstItem].setImageResource(R.drawable.album_bg);

			if (!TextUtils.isEmpty(imageSmall)) {
				tag.images[firstItem].setUrl(imageSmall);
			} else {
				// With no small image the view is reset to its original drawable, so the previous
				// album's picture does not linger.
				tag.images[firstItem].initOriginalDrawable();
			}
			tag.titles[firstItem].setText(album.getTitle());
			tag.papaCounts[firstItem].setText(AppContext.getString(R.string.album_post_count, album.getPostCount()));
			tag.favorCounts[firstItem].setText(AppContext.getString(R.string.album_favor_count, album.getLikesCount()));
		}
	}

	public static void bindView(int i, final BaseListFragment fragment, View v, RowInfo<AlbumInfo> rowInfo) {
		// A null row hides the whole view.
		if (rowInfo == null) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			final AlbumRowViewHolder tag = (AlbumRowViewHolder) v.getTag();
			final int size = rowInfo.getList().size();

			// Only the first row gets the larger top padding; every row gets a middle-sized bottom
			// padding.
			v.setPadding(0, i == 0 ? getPaddingSuper() : 0, 0, getPaddingMid());
			// Both slots start invisible, so a row with one album keeps the empty slot's space but
			// shows nothing in it. The list may hold at most two albums, matching the holder's
			// two-slot arrays.
			tag.itemLayouts[0].setVisibility(View.INVISIBLE);
			tag.itemLayouts[1].setVisibility(View.INVISIBLE);
			for (int index = 0; index < size; index++) {
				final AlbumInfo album = rowInfo.getList().get(index);
				// Binds the store's local copy of the album rather than the row's own instance.
				final AlbumInfo localAlbum = AlbumStore.getInstance().getLocal(album);
				bindItem(tag, index, i, fragment, v, localAlbum);
			}
		}
	}

	public static View createView(ViewGroup vg) {
		final Context context = vg.getContext();
		final int padding = getPadding();
		final View v = LayoutInflater.from(context).inflate(R.layout.row_album, null);
		final AlbumRowViewHolder tag = new AlbumRowViewHolder();
		tag.itemLayouts[0] = (ViewGroup) v.findViewById(R.id.item1);
		tag.itemLayouts[1] = (ViewGroup) v.findViewById(R.id.item2);
		tag.images[0] = (PaImageView) tag.itemLayouts[0].findViewById(R.id.image);
		tag.images[1] = (PaImageView) tag.itemLayouts[1].findViewById(R.id.image);
		tag.borders[0] = (ImageView) tag.itemLayouts[0].findViewById(R.id.border);
		tag.borders[1] = (ImageView) tag.itemLayouts[1].findViewById(R.id.border);
		tag.titles[0] = (TextView) tag.itemLayouts[0].findViewById(R.id.title);
		tag.titles[1] = (TextView) tag.itemLayouts[1].findViewById(R.id.title);
		tag.infoLayouts[0] = (ViewGroup) tag.itemLayouts[0].findViewById(R.id.info_layout);
		tag.infoLayouts[1] = (ViewGroup) tag.itemLayouts[1].findViewById(R.id.info_layout);
		tag.papaCounts[0] = (TextView) tag.itemLayouts[0].findViewById(R.id.papa_count);
		tag.papaCounts[1] = (TextView) tag.itemLayouts[1].findViewById(R.id.papa_count);
		tag.favorCounts[0] = (TextView) tag.itemLayouts[0].findViewById(R.id.favor_count);
		tag.favorCounts[1] = (TextView) tag.itemLayouts[1].findViewById(R.id.favor_count);
		final int screenWidth = PapaApplication.getScreenWidth();

		// Slot width is the screen width minus three padding widths, split over the columns: a
		// 1080 px screen with 30 px padding gives (1080 - 90) / 2 = 495.
		final int imageWidth = (screenWidth - padding * 3) / NUM_IMAGES_PER_ROW;
		// Height keeps the border's height-to-width ratio from integer resources; multiplying
		// before dividing avoids losing the fraction to integer division.
		final int imageHeight = imageWidth * AppContext.getInteger(R.integer.album_border_height)
				/ AppContext.getInteger(R.integer.album_border_width);

		ViewGroup.LayoutParams params0 = tag.borders[0].getLayoutParams();
		ViewGroup.LayoutParams params1 = tag.borders[1].getLayoutParams();
		ViewGroup.LayoutParams item0 = tag.itemLayouts[0].getLayoutParams();
		ViewGroup.LayoutParams item1 = tag.itemLayouts[1].getLayoutParams();

		item1.width = imageWidth;
		item0.width = imageWidth;
		params1.width = imageWidth;
		params0.width = imageWidth;

		ViewGroup.LayoutParams borderParams0 = tag.borders[0].getLayoutParams();
		ViewGroup.LayoutParams borderParams1 = tag.borders[1].getLayoutParams();
		ViewGroup.LayoutParams imageParams0 = tag.images[0].getLayoutParams();
		ViewGroup.LayoutParams imageParams01 = tag.images[0].getLayoutParams();
		ViewGroup.LayoutParams imageParams1 = tag.images[1].getLayoutParams();
		tag.images[1].getLayoutParams().height = imageHeight;
		imageParams1.width = imageHeight;
		imageParams01.height = imageHeight;
		imageParams0.width = imageHeight;
		borderParams1.height = imageHeight;
		borderParams0.height = imageHeight;

		// requestLayout makes the changed layout params take effect.
		v.requestLayout();
		v.setTag(tag);
		return v;
	}

	/**
	 * Holds each slot's views at index 0 and 1, matching the slot index bindItem receives.
	 */
	private static class AlbumRowViewHolder {
		ViewGroup[] itemLayouts = new ViewGroup[2];
		PaImageView[] images = new PaImageView[2];
		ImageView[] borders = new ImageView[2];
		TextView[] titles = new TextView[2];
		TextView[] papaCounts = new TextView[2];
		TextView[] favorCounts = new TextView[2];
		ViewGroup[] infoLayouts = new ViewGroup[2];
	}
}
