/*
 * Builds a dialog with a four-option radio group and done and cancel buttons, and records which
 * option is checked as a position from 1 to 4. The constructor inflates the layout and tracks
 * radio changes. Callers attach button listeners and an optional show listener through the
 * chaining setters, call create() to size the panel and get the dialog, show it themselves, and
 * read getCheckedPosition() and call dismiss() from their listeners.
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import me.papa.PapaApplication;
import me.papa.R;

public class PositionDialogBuilder {
	
	private BaseDialog dialog;

	private Button doneButton;
	
	private Button cancelButton;
	
	private RadioGroup radioGroup;
	
	private ViewGroup rootPanel;
	
	/**
	 * Stays 1 until a radio change arrives.
	 */
	private int checkedPosition = 1;
	
	public PositionDialogBuilder(Context context) {
		dialog = new BaseDialog(context, R.style.papaDialog);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		dialog.setContentView(inflater.inflate(R.layout.layout_position_dialog, null));
		
		rootPanel = (ViewGroup) dialog.findViewById(R.id.root_panel);
		doneButton = (Button) dialog.findViewById(R.id.done);
		cancelButton = (Button) dialog.findViewById(R.id.cancel);
		radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id other than the four buttons leaves checkedPosition unchanged.
				switch (checkedId) {
				case R.id.button1:
					checkedPosition = 1;
					break;
				case R.id.button2:
					checkedPosition = 2;
					break;
				case R.id.button3:
					checkedPosition = 3;
					break;
				case R.id.button4:
					checkedPosition = 4;
					break;
				}
			}
		});
	}
	
	public BaseDialog create() {
		// 设置对话框整体的宽度为占屏幕宽度的八分之七
		rootPanel.getLayoutParams().width = PapaApplication.getScreenWidth() * 7 / 8;
		rootPanel.requestLayout();
		
		return dialog;
	}
	
	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	public int getCheckedPosition() {
		return checkedPosition;
	}

	/**
	 * The buttons have no click handling besides the listener set here, so it must call dismiss()
	 * if the dialog should close.
	 */
	public PositionDialogBuilder setNegativeClickListener(final View.OnClickListener listener) {
		if (cancelButton != null) {
			cancelButton.setOnClickListener(listener);
		}
		return this;
	}
	
	public PositionDialogBuilder setOnShowListener(final DialogInterface.OnShowListener listener) {
		if (dialog != null) {
			dialog.setOnShowListener(listener);
		}
        return this;
    }
	
	public PositionDialogBuilder setPositiveClickListener(final View.OnClickListener listener) {
		if (doneButton != null) {
			doneButton.setOnClickListener(listener);
		}
		return this;
	}
	
	public PositionDialogBuilder setTitle(final int resId) {
		if (dialog != null) {
			dialog.setTitle(resId);
		}
		return this;
	}
}
