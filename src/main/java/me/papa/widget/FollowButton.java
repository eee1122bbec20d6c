/*
 * Shows an icon that swaps to a progress spinner when a touch ends on it, while loading is
 * enabled. initView inflates the icon and progress bar. onTouchEvent makes the swap on ACTION_UP,
 * and only setImageResource swaps back. needLoading starts true, and setNeedLoading turns the swap
 * off or on.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import me.papa.R;

public class FollowButton extends FrameLayout {

	private ImageView icon;
	private ProgressBar progressBar;

	private boolean needLoading;

	public FollowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	public FollowButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public FollowButton(Context context) {
		super(context);

		initView(context);
	}

	private void initView(Context context) {
		// Inflating with a null parent drops the root's XML layout params, so addView gives the
		// content FrameLayout's default params.
		View container = LayoutInflater.from(context).inflate(R.layout.follow_button_content, null, false);
		icon = (ImageView) container.findViewById(R.id.follow_button_icon);
		progressBar = (ProgressBar) container.findViewById(R.id.follow_button_progress_bar);

		this.needLoading = true;

		addView(container);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:

			if(needLoading){
				// The spinner stays visible until a caller sets a new image, typically after the
				// request finishes.
				progressBar.setVisibility(View.VISIBLE);
				icon.setVisibility(View.INVISIBLE);
			}			
			break;
		}
		// The superclass still handles the event, so click listeners fire after the spinner is
		// shown.
		return super.onTouchEvent(ev);
	}

	public void setImageResource(int resId) {

		icon.setImageResource(resId);
		icon.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 로딩이 필요한 지 체크
	 * @param progress
	 */
	public void setNeedLoading(boolean progress) {
		this.needLoading = progress;
	}
}
