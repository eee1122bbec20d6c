package me.papa.widget.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.papa.model.PostInfo;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;

/**
 * PhotoPager whose photos are drawn as circles (the disc of the post detail header).
 */
public class CirclePhotoPager extends PhotoPager {

	public CirclePhotoPager(Context context) {
		super(context);
	}

	public CirclePhotoPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataItem(List<PostInfo> posts, int index) {
		setDataItems(posts, index);
	}

	/**
	 * Replaces the post shown without moving the pager.
	 */
	public void updateDataItem(PostInfo post) {
		List<PostInfo> list = new ArrayList<PostInfo>();
		if (post != null) {
			list.add(post);
		}
		updateDataItem(list, 0);
	}

	public void updateDataItem(List<PostInfo> posts, int index) {
		items.clear();
		if (posts != null) {
			items.addAll(posts);
		}
		getAdapter().notifyDataSetChanged();
		if (index >= 0 && index < items.size() && index != getCurrentItem()) {
			setCurrentItem(index, false);
		}
	}

	/**
	 * Loads another image url into the page at index, e.g. the large image once it is known.
	 */
	public void updateImage(int index, String url) {
		ImageView imageView = getCurrentImageView(index);
		if (imageView instanceof PaImageView) {
			((PaImageView) imageView).setUrl(url);
		}
	}

	@Override
	protected PaImageView createPageView(Context context) {
		CircleImageView imageView = new CircleImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}
}
