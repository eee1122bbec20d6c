/*
 * Builds the toaster's content in code: a vertical, centered box holding the icon and a white 15
 * sp text. Every overload ends in the String version, which shows nothing when the fragment is
 * null or detached, or its activity is finishing. After show, a main-looper Handler dismisses the
 * dialog after a fixed delay. A tap outside can close it sooner, and either way the given dismiss
 * listener runs.
 */
package me.papa.widget.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;
import me.papa.fragment.BaseFragment;

/**
 * Toast-like dialog: an icon (success or failure) over a short message on a dark rounded box. It
 * closes itself after a moment and then calls the dismiss listener, if any.
 */
public class ToasterDialog {

	/**
	 * Time in milliseconds from show to the automatic dismiss.
	 */
	private static final long SHOW_DURATION_MS = 1500;

	public static void showToasterDialog(BaseFragment fragment, int messageResId, int iconResId) {
		showToasterDialog(fragment, messageResId, iconResId, null);
	}

	public static void showToasterDialog(BaseFragment fragment, int messageResId, int iconResId,
			DialogInterface.OnDismissListener dismissListener) {
		// Checked here too because getString needs an attached fragment.
		if (fragment == null || fragment.getActivity() == null) {
			return;
		}
		showToasterDialog(fragment, fragment.getString(messageResId), iconResId, dismissListener);
	}

	public static void showToasterDialog(BaseFragment fragment, String message, int iconResId) {
		showToasterDialog(fragment, message, iconResId, null);
	}

	public static void showToasterDialog(BaseFragment fragment, String message, int iconResId,
			DialogInterface.OnDismissListener dismissListener) {
		if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(fragment.getActivity(), R.style.papaInfoDialog);
		float density = fragment.getResources().getDisplayMetrics().density;
		// Converts dp to px. At density 3.0 the padding is 48 px, and the text sits half that, 24
		// px, below the icon.
		int padding = Math.round(16 * density);

		LinearLayout content = new LinearLayout(fragment.getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		// Alpha 0xCC makes the black box about 80 percent opaque.
		background.setColor(0xCC000000);
		background.setCornerRadius(8 * density);
		content.setBackgroundDrawable(background);

		ImageView icon = new ImageView(fragment.getActivity());
		icon.setImageResource(iconResId);
		content.addView(icon);

		TextView text = new TextView(fragment.getActivity());
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, padding / 2, 0, 0);
		text.setText(message);
		content.addView(text);

		dialog.setContentView(content);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		// Posting to the main looper runs the dismiss on the UI thread, whichever thread called
		// this. If the dialog was already closed, isShowing is false and nothing happens.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
						// The window of a finished activity is already gone.
					}
				}
			}
		}, SHOW_DURATION_MS);
	}
}
