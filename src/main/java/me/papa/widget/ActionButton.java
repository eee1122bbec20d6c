package me.papa.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small row button (bind, follow, switch-like settings): a label, an icon or both (the icon behind the
 * label), and a checked state.
 * A button that needs loading (setNeedLoading) shows a spinner in place of its content from a tap
 * until its content is set again, and ignores taps meanwhile.
 */
public class ActionButton extends FrameLayout {

	private static final int[] ATTRS = new int[] {android.R.attr.text};

	private TextView textView;
	private ImageView imageView;
	private ProgressBar progressBar;
	private boolean checked;
	private boolean needLoading;
	private boolean loading;

	public ActionButton(Context context) {
		this(context, null);
	}

	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics()));
		textView.setPadding(padding, 0, padding, 0);
		textView.setVisibility(View.GONE);
		// the label draws over the image, which is added after it
		textView.setTranslationZ(1);
		addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		imageView = new ImageView(context);
		imageView.setVisibility(View.GONE);
		addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		CharSequence text = a.getText(0);
		a.recycle();
		if (text != null) {
			setText(text);
		}
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		showContent();
	}

	public void setText(int resId) {
		setText(getResources().getText(resId));
	}

	/**
	 * Label from a string resource, in the color of a color resource.
	 */
	public void setText(int resId, int colorResId) {
		setText(resId);
		textView.setTextColor(getResources().getColor(colorResId));
	}

	public void setLabel(int resId, int colorResId) {
		setText(resId, colorResId);
	}

	public void setTextResource(int resId, int colorResId) {
		setText(resId, colorResId);
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
		showContent();
	}

	public void setBackground(int resId) {
		textView.setBackgroundResource(resId);
	}

	public void setTextButtonHeight(int height) {
		textView.getLayoutParams().height = height;
		textView.requestLayout();
	}

	public void setNeedLoading(boolean needLoading) {
		this.needLoading = needLoading;
		showContent();
	}

	@Override
	public boolean performClick() {
		if (loading) {
			return false;
		}
		if (needLoading && hasOnClickListeners()) {
			loading = true;
			progressBar.setVisibility(View.VISIBLE);
			textView.setVisibility(textView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
			imageView.setVisibility(imageView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
		}
		return super.performClick();
	}

	private void showContent() {
		loading = false;
		progressBar.setVisibility(View.GONE);
		textView.setVisibility(textView.getText().length() > 0 ? View.VISIBLE : View.GONE);
		imageView.setVisibility(imageView.getDrawable() != null ? View.VISIBLE : View.GONE);
		// With a label too, the image fills the button behind it, faded so that the label reads on it
		boolean behind = textView.getVisibility() == View.VISIBLE && imageView.getVisibility() == View.VISIBLE;
		int size = behind ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		textView.getLayoutParams().width = size;
		imageView.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		imageView.setScaleType(behind ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
		imageView.setAlpha(behind ? 0.5f : 1f);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setSelected(checked);
	}
}
