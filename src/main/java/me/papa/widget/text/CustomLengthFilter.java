package me.papa.widget.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Length limit that counts an ASCII character as 1 and any other character (e.g. CJK) as 2.
 * Input that would pass the limit is cut, and the full listener is told.
 */
public class CustomLengthFilter implements InputFilter {

	private final int max;
	private onFullListener fullListener;

	public CustomLengthFilter(int max) {
		this.max = max;
	}

	public void setOnFullListener(onFullListener listener) {
		this.fullListener = listener;
	}

	private static int weight(char c) {
		return c < 0x80 ? 1 : 2;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int kept = 0;
		for (int i = 0; i < dest.length(); i++) {
			if (i < dstart || i >= dend) {
				kept += weight(dest.charAt(i));
			}
		}
		int available = max - kept;
		int used = 0;
		for (int i = start; i < end; i++) {
			used += weight(source.charAt(i));
			if (used > available) {
				if (fullListener != null) {
					fullListener.isFull();
				}
				return source.subSequence(start, i);
			}
		}
		// null keeps the input as it is.
		return null;
	}

	public interface onFullListener {
		void isFull();
	}
}
