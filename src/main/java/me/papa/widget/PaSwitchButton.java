package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch of the settings rows. A tap toggles the checked state; the background drawable
 * shows it through its checked state.
 */
public class PaSwitchButton extends CompoundButton {

	public PaSwitchButton(Context context) {
		super(context);
	}

	public PaSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
