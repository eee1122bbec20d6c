/*
 * PaImageView subclass that adds no behaviour; it only forwards the constructors, so it loads by
 * URL exactly like PaImageView.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;

import me.papa.widget.image.PaImageView;

public class MaskImageView extends PaImageView{
	protected MaskImageView() {
		super(null);
	}

	public MaskImageView(Context context) {
		super(context);
	}

	public MaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
