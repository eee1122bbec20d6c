/*
 * Builds and fills rows of device pictures for the picker: createView makes a horizontal
 * LinearLayout of four square ImageViews and keeps them in a PickImageRowHolder tag, and bindView
 * fills them from one RowInfo. Each filled cell loads its file through ShowLocalImageTask and, on
 * a tap, passes the file path to the fragment's navigateToCropImage.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import me.papa.PapaApplication;
import me.papa.model.MultipleImageInfo;
import me.papa.model.RowInfo;
import me.papa.publish.fragment.PublishPickImageFragment;
import me.papa.task.ShowLocalImageTask;

/**
 * Row of up to four square thumbnails of pictures on the device. A tap sends the picture to the
 * fragment's crop step. The row is built in code: four equal cells across the screen.
 */
public class PickImageRowAdapter extends BaseRowAdapter {

	public static final int NUM_IMAGES_PER_ROW = 4;

	private static class PickImageRowHolder {
		public ImageView[] images = new ImageView[NUM_IMAGES_PER_ROW];
	}

	public static View createView(ViewGroup parent) {
		LinearLayout root = new LinearLayout(parent.getContext());
		root.setOrientation(LinearLayout.HORIZONTAL);
		int padding = getPaddingTiny();
		// Each cell has a margin on both sides, so all margins are taken out first; with a
		// 1080-pixel screen and a padding of 4 this gives (1080 - 32) / 4 = 262, and four cells of
		// 262 plus 8 fill the 1080.
		int size = (PapaApplication.getScreenWidth() - padding * 2 * NUM_IMAGES_PER_ROW) / NUM_IMAGES_PER_ROW;
		PickImageRowHolder holder = new PickImageRowHolder();
		for (int i = 0; i < NUM_IMAGES_PER_ROW; i++) {
			ImageView image = new ImageView(parent.getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(padding, padding, padding, padding);
			root.addView(image, params);
			holder.images[i] = image;
		}
		root.setTag(holder);
		return root;
	}

	/**
	 * Cells past the end of the row are INVISIBLE.
	 */
	public static void bindView(int position, final PublishPickImageFragment fragment, View root,
			RowInfo<MultipleImageInfo> row) {
		PickImageRowHolder holder = (PickImageRowHolder) root.getTag();
		List<MultipleImageInfo> list = row == null ? null : row.getList();
		for (int i = 0; i < NUM_IMAGES_PER_ROW; i++) {
			final MultipleImageInfo info = list != null && i < list.size() ? list.get(i) : null;
			// A picture with an empty path is hidden just like a missing one.
			if (info == null || TextUtils.isEmpty(info.getMediaPath())) {
				holder.images[i].setVisibility(View.INVISIBLE);
				holder.images[i].setOnClickListener(null);
				continue;
			}
			holder.images[i].setVisibility(View.VISIBLE);
			// Clears the drawable left from the cell's previous binding before its own file is
			// loaded.
			holder.images[i].setImageDrawable(null);
			ShowLocalImageTask.load(info.getMediaPath(), holder.images[i]);
			holder.images[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.navigateToCropImage(info.getMediaPath());
				}
			});
		}
	}
}
