/*
 * Auto-complete text field that, before KitKat, uses a font loaded from the app's assets, and that
 * offers suggestions for any input length.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import me.papa.utils.Utils;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {
	public CustomAutoCompleteTextView(Context context) {
		// The shorter constructors chain down to the three-argument one with null attributes and
		// style 0, so the font setup runs however the view is created.
		this(context, null);
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		if (!Utils.hasKitkat()) {
			// fall back to the bundled emoji font
			try {
				Typeface type = Typeface.createFromAsset(context.getResources().getAssets(),
						"fonts/AndroidEmoji.ttf");
				this.setTypeface(type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
    public boolean enoughToFilter() {
        return true;
    }
}
