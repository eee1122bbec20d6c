/*
 * Rebuilds the tile by hand instead of with Object.clone. It makes a new layout, copies the
 * layout's own state, then copies each child in order through copyView with a copy of its layout
 * params. Drawables are duplicated through their constant state, so the copy and the original can
 * change separately. An unsupported child aborts the whole clone with an exception, so no partial
 * tile is returned.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.papa.widget.image.PaImageView;

/**
 * Filter tile that can be copied: clone() builds a new tile with copies of its icon, label and
 * stubs, in the same places. A tile holding any other kind of view cannot be cloned.
 */
public class CloneableRelativeLayout extends RelativeLayout implements Cloneable {

	public CloneableRelativeLayout(Context context) {
		super(context);
	}

	public CloneableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance with the same context; no child or listener is shared with the
		// original.
		CloneableRelativeLayout copy = new CloneableRelativeLayout(getContext());
		copy.setId(getId());
		copy.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		copy.setBackgroundDrawable(copyOf(getBackground()));
		copy.setClickable(isClickable());
		copy.setSelected(isSelected());
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			View childCopy = copyView(child);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// The RelativeLayout.LayoutParams copy constructor keeps the child's position rules
			// and margins; any other params type keeps only width and height.
			copy.addView(childCopy, params instanceof RelativeLayout.LayoutParams
					? new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) params)
					: new RelativeLayout.LayoutParams(params));
		}
		return copy;
	}

	/**
	 * Returns null for null. With a constant state it returns a new, mutated drawable, so a later
	 * tint or alpha change on one tile leaves the other alone. Without a constant state the same
	 * instance is shared.
	 */
	private static Drawable copyOf(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Drawable.ConstantState state = drawable.getConstantState();
		return state != null ? state.newDrawable().mutate() : drawable;
	}

	private View copyView(View view) throws CloneNotSupportedException {
		View copy;
		if (view instanceof PaImageView) {
			PaImageView source = (PaImageView) view;
			PaImageView imageView = new PaImageView(getContext());
			imageView.setScaleType(source.getScaleType());
			// A URL-backed image gets the URL, so it loads its own bitmap; only without a URL is
			// the current drawable copied.
			if (source.getUrl() != null) {
				imageView.setUrl(source.getUrl());
			} else {
				imageView.setImageDrawable(copyOf(source.getDrawable()));
			}
			copy = imageView;
		} else if (view instanceof ImageView) {
			ImageView source = (ImageView) view;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(source.getScaleType());
			imageView.setImageDrawable(copyOf(source.getDrawable()));
			copy = imageView;
		} else if (view instanceof TextView) {
			TextView source = (TextView) view;
			TextView textView = new TextView(getContext());
			textView.setText(source.getText());
			textView.setTextColor(source.getTextColors());
			// getTextSize is in pixels, so it is set back as pixels; passing it as sp would scale
			// it a second time.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
			textView.setGravity(source.getGravity());
			textView.setMaxLines(source.getMaxLines());
			textView.setEllipsize(source.getEllipsize());
			copy = textView;
		} else if (view instanceof ViewStub) {
			ViewStub source = (ViewStub) view;
			ViewStub stub = new ViewStub(getContext());
			stub.setLayoutResource(source.getLayoutResource());
			// Only what the stub inflates is copied; the stub stays uninflated in the copy.
			stub.setLayoutInflater(source.getLayoutInflater());
			copy = stub;
		} else {
			// The class name in the message tells which child blocked the clone.
			throw new CloneNotSupportedException(view.getClass().getName());
		}
		copy.setId(view.getId());
		copy.setVisibility(view.getVisibility());
		copy.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		copy.setDuplicateParentStateEnabled(view.isDuplicateParentStateEnabled());
		// A ViewStub draws nothing, so its background is not copied.
		if (!(view instanceof ViewStub)) {
			copy.setBackgroundDrawable(copyOf(view.getBackground()));
		}
		return copy;
	}
}
