package me.papa.widget;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Post caption editor. Mentions are inserted as spans that draw "@name" as one block and carry
 * their user as tag. Typing a single '@' is reported as an at-input (to open the picker); every
 * other change as normal input.
 */
public class SpannableEditText extends EditText {

	private InputListener inputListener;

	public SpannableEditText(Context context) {
		super(context);
		init();
	}

	public SpannableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SpannableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (inputListener == null) {
					return;
				}
				if (before == 0 && count == 1 && s.charAt(start) == '@') {
					inputListener.onAtInput();
				} else {
					inputListener.onNormalInput(start, before, count);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setInputListener(InputListener inputListener) {
		this.inputListener = inputListener;
	}

	private int getSpanMaxWidth() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Inserts a mention at the cursor.
	 */
	public void addSpan(String text, Object tag) {
		int position = Math.max(getSelectionEnd(), 0);
		insertSpan(text, position, position,
				new PublisherAtTextSpan(getContext(), text, tag, DynamicDrawableSpan.ALIGN_BOTTOM, getSpanMaxWidth()));
	}

	/**
	 * Turns the text between start and end into a mention.
	 */
	public void replaceSpan(String text, int start, int end, Object tag) {
		insertSpan(text, start, end,
				new PublisherAtTextSpan(getContext(), text, tag, DynamicDrawableSpan.ALIGN_BOTTOM, getSpanMaxWidth()));
	}

	/**
	 * Appends a mention drawn as a TextSpan at the end of the text.
	 */
	public void appendAtSpan(String text, Object tag) {
		int end = getText().length();
		insertSpan(text, end, end, new TextSpan(getContext(), text, tag, getSpanMaxWidth()));
	}

	public void replaceWithAtSpan(String text, int start, int end, Object tag) {
		insertSpan(text, start, end, new TextSpan(getContext(), text, tag, getSpanMaxWidth()));
	}

	private void insertSpan(String text, int start, int end, Object span) {
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		getText().replace(start, end, spannable);
		setSelection(Math.min(start + text.length(), getText().length()));
	}

	public interface InputListener {
		void onAtInput();

		void onNormalInput(int start, int before, int count);
	}
}
