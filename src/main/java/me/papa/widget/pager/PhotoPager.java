package me.papa.widget.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.listener.PhotoPagerListener;
import me.papa.model.PostInfo;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.PhotoPreviewDialog;
import me.papa.widget.image.ClickableImageView;
import me.papa.widget.image.PaImageView;

/**
 * Pager of post photos, one page per post, each loading the post's large image. The fragment set
 * with setFragment hears about loaded images when it is a PaImageView.OnLoadListener and about
 * taps when it is a PhotoPagerListener.
 */
public class PhotoPager extends BaseViewPager {

	protected final List<PostInfo> items = new ArrayList<PostInfo>();
	protected BaseFragment fragment;
	private boolean firstSetIndex;
	private boolean needResetAdapter;

	public PhotoPager(Context context) {
		super(context);
		setAdapter(new PhotoAdapter());
	}

	public PhotoPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(new PhotoAdapter());
	}

	public void setFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * True from a data change that moved the pager until the pager's page message consumes it.
	 */
	public boolean isFirstSetIndex() {
		return firstSetIndex;
	}

	public void setFirstSetIndex(boolean firstSetIndex) {
		this.firstSetIndex = firstSetIndex;
	}

	/**
	 * With true, the next data change builds the pages anew instead of refreshing them.
	 */
	public void setNeedResetAdapter(boolean needResetAdapter) {
		this.needResetAdapter = needResetAdapter;
	}

	public void setDataItem(PostInfo post) {
		List<PostInfo> list = new ArrayList<PostInfo>();
		if (post != null) {
			list.add(post);
		}
		setDataItems(list, 0);
	}

	public void setDataItems(List<PostInfo> posts, int index) {
		items.clear();
		if (posts != null) {
			items.addAll(posts);
		}
		if (needResetAdapter) {
			needResetAdapter = false;
			setAdapter(new PhotoAdapter());
		} else {
			getAdapter().notifyDataSetChanged();
		}
		if (index >= 0 && index < items.size()) {
			firstSetIndex = index != getCurrentItem();
			setCurrentItem(index, false);
		}
	}

	public PostInfo getItem(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/**
	 * The image view of the page at index while that page exists, else null.
	 */
	public ImageView getCurrentImageView(int index) {
		View page = findViewWithTag(index);
		return page instanceof ImageView ? (ImageView) page : null;
	}

	/**
	 * The bitmap the page at index shows, else null.
	 */
	public Bitmap getCurrentImage(int index) {
		ImageView imageView = getCurrentImageView(index);
		if (imageView == null) {
			return null;
		}
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof LayerDrawable) {
			LayerDrawable layers = (LayerDrawable) drawable;
			drawable = layers.getNumberOfLayers() > 0 ? layers.getDrawable(layers.getNumberOfLayers() - 1) : null;
		}
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/**
	 * Opens the current photo in a full preview that starts from the pager's position.
	 */
	public void showCurrentPhoto(BaseFragment fragment, PostInfo post) {
		if (fragment == null || fragment.getActivity() == null || post == null) {
			return;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		int topMargin = location[1] - ViewUtils.getDimenPx(R.dimen.status_bar_height);
		new PhotoPreviewDialog(fragment.getActivity(), getCurrentImage(getCurrentItem()), post.getImageLarge(),
				topMargin).show();
	}

	/**
	 * The view of one page; it must be a PaImageView.
	 */
	protected PaImageView createPageView(Context context) {
		ClickableImageView imageView = new ClickableImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (fragment instanceof PhotoPagerListener) {
			imageView.setPhotoPagerListener((PhotoPagerListener) fragment);
		}
		return imageView;
	}

	class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PaImageView imageView = createPageView(container.getContext());
			imageView.setTag(position);
			if (fragment instanceof PaImageView.OnLoadListener) {
				imageView.setOnLoadListener((PaImageView.OnLoadListener) fragment);
			}
			imageView.setUrl(items.get(position).getImageLarge());
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Pages are rebuilt on every data change, so each shows the post now at its position.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
