package me.papa.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Tag editor: tags are separated by commas (full-width or ASCII) and each finished tag is drawn
 * as a tag block. The text after the last comma is the tag being typed; every change reports it
 * to the text callback (e.g. to search matching channels).
 */
public class SpannableTagEditText extends EditText {

	private TextCallBack textCallBack;
	private int maxTagWidth;

	public SpannableTagEditText(Context context) {
		super(context);
		init();
	}

	public SpannableTagEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SpannableTagEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		maxTagWidth = getResources().getDisplayMetrics().widthPixels;
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (textCallBack != null) {
					textCallBack.onTextChanged(s.toString().substring(lastSegmentStart(s)).trim());
				}
			}
		});
	}

	private static boolean isSeparator(char c) {
		return c == ',' || c == '\uff0c';
	}

	private static int lastSegmentStart(CharSequence s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			if (isSeparator(s.charAt(i))) {
				return i + 1;
			}
		}
		return 0;
	}

	public void setMaxTagWidht(int maxTagWidth) {
		this.maxTagWidth = maxTagWidth;
	}

	public void setTextCallBack(TextCallBack textCallBack) {
		this.textCallBack = textCallBack;
	}

	/**
	 * Draws every tag of the text as a tag block.
	 */
	public void checkChannel() {
		Editable text = getText();
		for (PublisherTagSpan span : text.getSpans(0, text.length(), PublisherTagSpan.class)) {
			text.removeSpan(span);
		}
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || isSeparator(text.charAt(i))) {
				if (i > start && text.subSequence(start, i).toString().trim().length() > 0) {
					String tag = text.subSequence(start, i).toString();
					text.setSpan(new PublisherTagSpan(getContext(), tag, tag, maxTagWidth), start, i,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				start = i + 1;
			}
		}
	}

	/**
	 * Replaces the tag being typed with a chosen one.
	 */
	public void replaceChannel(String tag) {
		Editable text = getText();
		text.replace(lastSegmentStart(text), text.length(), tag);
		checkChannel();
		setSelection(getText().length());
	}

	public interface TextCallBack {
		void onTextChanged(String text);
	}
}
