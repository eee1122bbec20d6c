/*
 * Builds an icon followed by a label in a centered horizontal row, then applies the android:src
 * and android:text attributes. Two flags shape its behavior: grayed together with the enabled
 * state picks the label color in updateTextColor, while disabled only blocks performClick. The
 * three alias pairs setMuted/setActive, setLocked/setClickEnabled and setResource all route into
 * those flags and into setText.
 */
package me.papa.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;

/**
 * The action bar's button: an optional icon (android:src) followed by a label (android:text).
 * Grayed or muted shows the label in gray; disabled or locked ignores clicks.
 */
public class ActionbarButton extends LinearLayout {

	/**
	 * The order sets the TypedArray indexes: 0 reads src and 1 reads text.
	 */
	private static final int[] ATTRS = new int[] {android.R.attr.src, android.R.attr.text};

	private ImageView iconView;
	private TextView textView;
	/**
	 * Only affects the label color; clicks still work.
	 */
	private boolean grayed;
	/**
	 * Kept apart from View's enabled state: it blocks clicks but leaves the look and touch
	 * feedback alone.
	 */
	private boolean disabled;

	public ActionbarButton(Context context) {
		this(context, null);
	}

	public ActionbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Clickable by default, so performClick runs on taps even before any listener is set.
		setClickable(true);
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics()));
		setPadding(padding, 0, padding, 0);

		iconView = new ImageView(context);
		iconView.setVisibility(View.GONE);
		addView(iconView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setGravity(Gravity.CENTER);
		textView.setVisibility(View.GONE);
		addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		// A missing src attribute yields 0, which leaves the icon hidden.
		int src = a.getResourceId(0, 0);
		CharSequence text = a.getText(1);
		a.recycle();
		if (src != 0) {
			setImageResource(src);
		}
		if (text != null) {
			setText(text);
		}
		// Sets the first color from the current flags: white, since the button starts not grayed
		// and enabled.
		updateTextColor();
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		// Null or empty text hides the label, so an icon-only button takes no label space.
		textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setText(int resId) {
		setText(getResources().getText(resId));
	}

	public CharSequence getText() {
		return textView.getText();
	}

	/**
	 * Sets the label from a string resource.
	 */
	public void setResource(int resId) {
		setText(resId);
	}

	public void setImageResource(int resId) {
		iconView.setImageResource(resId);
		// A resource id of 0 clears and hides the icon.
		iconView.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
	}

	public void setGrayed(boolean grayed) {
		this.grayed = grayed;
		updateTextColor();
	}

	public void setMuted(boolean muted) {
		setGrayed(muted);
	}

	public void setActive(boolean active) {
		setGrayed(!active);
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setLocked(boolean locked) {
		setDisabled(locked);
	}

	public void setClickEnabled(boolean clickEnabled) {
		setDisabled(!clickEnabled);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Passes the state to both children and recolors the label, so a disabled button reads
		// gray even when not grayed.
		super.setEnabled(enabled);
		iconView.setEnabled(enabled);
		textView.setEnabled(enabled);
		updateTextColor();
	}

	@Override
	public boolean performClick() {
		if (disabled) {
			// The click listener is not called and the click counts as unhandled.
			return false;
		}
		return super.performClick();
	}

	private void updateTextColor() {
		// Gray when either flag calls for it. A button that is enabled and not grayed is white.
		textView.setTextColor(getResources().getColor(grayed || !isEnabled() ? R.color.gray_enable : R.color.white));
	}
}
