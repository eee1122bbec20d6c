/*
 * A profile button with an icon, a badge and a label that switches to a progress bar when
 * released. showEmpty and showStatus set what it displays. The touch handler then replaces that
 * content with the spinner and clears the background, which both display methods restore.
 * setNeedLoading turns the spinner switch on or off; it starts on.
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
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;

public class ProfileButton extends FrameLayout {

	private ImageView iconView;
	private ImageView badgeView;
	private TextView labelView;

	private ProgressBar progressBar;

	private boolean needLoading;


	public ProfileButton(Context context) {
		super(context);
		initView(context);
	}

	public ProfileButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ProfileButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.component_profile_button, this);
		iconView = (ImageView) v.findViewById(R.id.iconView);
		badgeView = (ImageView) v.findViewById(R.id.maskImageView);
		labelView = (TextView) v.findViewById(R.id.labelView);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		needLoading = true;
		setBackgroundResource(R.drawable.profile_btn_bg);
	}


	/**
	 * Leaves the label alone; each caller decides whether it is shown.
	 */
	private void hideIndicators()
	{
		progressBar.setVisibility(View.GONE);
		iconView.setVisibility(View.GONE);
		badgeView.setVisibility(View.GONE);
	}


	public final void showEmpty() {
		setBackgroundResource(R.drawable.profile_btn_bg);
		labelView.setVisibility(View.VISIBLE);
		this.hideIndicators();
		labelView.setText(R.string.btn_none);
		labelView.setTextColor(AppContext.getContext().getResources()
				.getColor(R.color.gray_text_black_color));

	}

	
	/**
	 * image, text and colors are resource ids. The badge is shown again, but its image is not
	 * changed here.
	 */
	public final void showStatus(int image, int text, int colors) {

		// Restores the background cleared by the touch handler after a release.
		setBackgroundResource(R.drawable.profile_btn_bg);
		iconView.setImageResource(image);
		labelView.setVisibility(View.VISIBLE);
		labelView.setText(text);
		labelView.setTextColor(AppContext.getContext().getResources()
				.getColor(colors));
		progressBar.setVisibility(View.GONE);
		iconView.setVisibility(View.VISIBLE);
		badgeView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				// On release, show the progress bar in place of the content
				if (needLoading)
				{
					hideIndicators();
					progressBar.setVisibility(View.VISIBLE);
					labelView.setVisibility(View.GONE);
					// Only showEmpty or showStatus put the background back.
					this.setBackgroundDrawable(null);
				}
				break;

		}
		// Passing the event on keeps normal click handling, so listeners still fire after the
		// spinner is shown.
		return super.onTouchEvent(event);
	}

	public void setNeedLoading(boolean needLoading) {
		this.needLoading = needLoading;
	}

}
