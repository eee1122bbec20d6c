/*
 * Text button whose background and text colour show the liked state: pink text on the like
 * background when liked, and white text on the unselected function background otherwise.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import me.papa.R;

public class LikeButton extends TextView {
	/**
	 * Kept so setLikeButtonStyle can look up colour resources.
	 */
	private Context context;

	public LikeButton(Context context, AttributeSet set) {
		super(context, set);
		this.context = context;
	}

	public LikeButton(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		this.context = context;
	}

	public LikeButton(Context context) {
		super(context);
		this.context = context;
	}

	public void setLikeButtonStyle(boolean liked) {
		if (liked) {
			setBackgroundResource(R.drawable.btn_like);
			setTextColor(context.getResources().getColor(R.color.fg_pink));
		} else {
			setBackgroundResource(liked ? R.drawable.btn_like
					: R.drawable.function_btn_unselect);
			setTextColor(context.getResources().getColor(R.color.fg_white));
		}
	}
}
