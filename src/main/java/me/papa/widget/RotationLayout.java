package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Photo slot of a co-publish frame, drawn turned by the sticker's angle (View.setRotation, about
 * its center). Its content starts centered at its own size, e.g. the camera placeholder.
 */
public class RotationLayout extends FrameLayout {

	public RotationLayout(Context context) {
		super(context);
	}

	public RotationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sizes the slot to the sticker and centers its content in it.
	 */
	public void init(ViewGroup.MarginLayoutParams params) {
		setMinimumWidth(params.width);
		setMinimumHeight(params.height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}
}
