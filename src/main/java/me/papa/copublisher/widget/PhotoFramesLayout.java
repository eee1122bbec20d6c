/*
 * Shows a horizontally scrolling row of tappable frame thumbnails and tracks which one is
 * selected. The constructor reads the small flag before init() builds the single inner
 * LinearLayout, so the container height is fixed by that flag. updateFrames() replaces every
 * thumbnail, gives each one a click listener that holds its position, and selects the first.
 * selectFrame() tells the listener, marks the chosen child selected and clears the rest.
 * getCurrentFrame() reads the list at the current index.
 */
package me.papa.copublisher.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

import me.papa.R;
import me.papa.model.ImageSize;
import me.papa.model.PhotoFrameInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;

public class PhotoFramesLayout extends HorizontalScrollView {

	// HorizontalScrollView contains one "frameContainer"
	private LinearLayout frameContainer;

	private List<PhotoFrameInfo> frames;
	/**
	 * -1 means nothing is selected yet; selectFrame returns early when asked for the index it
	 * already holds.
	 */
	private int currentIndex = -1;
	/**
	 * The listener is told of changes only while this is true, and it starts true.
	 */
	private boolean notifyOnChange = true;
	// Whether the frame is small size
	private boolean small;

	private OnFrameChangedListener frameChangedListener;

	public PhotoFramesLayout(Context context) {
		this(context, null);
	}

	public PhotoFramesLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoFramesLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PhotoFramesLayout);

		// Index 0 is the first attribute of the PhotoFramesLayout styleable. It is read before
		// init(), so the container height follows the small or large size.
		setSmall(a.getBoolean(0, false));

		a.recycle();

		init(context);
	}

	public boolean isSmall() {
		return small;
	}

	public void setSmall(boolean isSmall) {
		this.small = isSmall;
	}

	public boolean haveDataList() {
		return !CollectionUtils.isEmpty(frames);
	}

	public void init(Context context) {
		frameContainer = new LinearLayout(context);
		int height = ViewUtils.getDimenPx(isSmall() ? R.dimen.frame_small_height : R.dimen.frame_large_height);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height,
				Gravity.LEFT | Gravity.CENTER_VERTICAL);
		frameContainer.setLayoutParams(lp);
		frameContainer.setOrientation(LinearLayout.HORIZONTAL);
		frameContainer.setGravity(Gravity.CENTER_VERTICAL);

		addView(frameContainer);
	}

	public void setFilterlistGone() {
		frameContainer.setVisibility(View.GONE);
	}

	public void updateFrames(List<PhotoFrameInfo> frames) {
		// A null or empty list is ignored, so the previous thumbnails and list stay in place.
		if (CollectionUtils.isEmpty(frames)) {
			return;
		}

		this.frames = frames;

		frameContainer.removeAllViews();

		// One params object is shared by every row, so all rows get the same width and height.
		final LinearLayout.LayoutParams filterItemLayoutParams = getFrameLayoutParams();
		filterItemLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		int index = 0;
		for (PhotoFrameInfo frame : frames) {
			final View frameView = View.inflate(getContext(), isSmall() ? R.layout.row_co_publisher_frame_small : R.layout.row_co_publisher_frame_large, null);
			PaImageView imageView = (PaImageView) frameView.findViewById(R.id.image);
			imageView.setUrl(frame.getBtnImage().createImageUrlSize(ImageSize.Image_100));
			// index++ hands positions 0, 1, 2... to the listeners in list order, and selectFrame
			// uses each one to look up frames.
			frameView.setOnClickListener(new FrameClickListener(index++));
			frameContainer.addView(frameView, filterItemLayoutParams);
		}

		// Reset so selectFrame(0) is not skipped. For example, if the old list had index 0
		// selected, the new first frame would otherwise never be selected or reported.
		currentIndex = -1;
		selectFrame(0);
	}

	public class FrameClickListener implements OnClickListener {

		private int index;

		public FrameClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			selectFrame(index);
		}
	}

	/**
	 * Select the frame indicated by index.
	 */
	private void selectFrame(int index) {
		if (index == currentIndex) {
			return;
		}

		// The listener gets frames.get(index) before the views are marked, so index must be within
		// the list.
		if (frameChangedListener != null && notifyOnChange) {
			frameChangedListener.onPhotoFrameChanged(frames.get(index));
		}

		for (int i = 0; i < frameContainer.getChildCount(); i++) {
			View view = frameContainer.getChildAt(i);
			// currentIndex is set only when index matches a child, so an index past the last child
			// leaves it unchanged.
			if (i == index) {
				currentIndex = index;
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}
		}
	}

	/**
	 * When nothing has been selected, this falls back to 0 and stores it. getCurrentFrame then
	 * needs a non-empty list.
	 */
	private int getCurrentIndex() {
		if (currentIndex == -1) {
			currentIndex = 0;
		}
		return currentIndex;
	}

	private LinearLayout.LayoutParams getFrameLayoutParams() {
		// These hold dimen resource ids rather than dp numbers. getDimenPx turns them into pixels.
		final int FRAME_WIDTH_DP = isSmall() ? R.dimen.publisher_small_frame_width : R.dimen.publisher_large_frame_width;
		final int FRAME_HEIGHT_DP = isSmall() ? R.dimen.publisher_small_frame_height : R.dimen.publisher_large_frame_height;

		int framePx = ViewUtils.getDimenPx(FRAME_WIDTH_DP);
		int frameHeightPx = ViewUtils.getDimenPx(FRAME_HEIGHT_DP);

		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.height = frameHeightPx;
		lp.width = framePx;
		return lp;
	}

	public void setOnFrameChangedListener(OnFrameChangedListener frameChangedListener) {
		this.frameChangedListener = frameChangedListener;
	}

	public interface OnFrameChangedListener {
		void onPhotoFrameChanged(PhotoFrameInfo photoFrame);
	}

	public PhotoFrameInfo getCurrentFrame() {
		return frames.get(getCurrentIndex());
	}
}
