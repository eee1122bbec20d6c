/*
 * Shows a progress dialog with the loading message that the user can't dismiss.
 * setCancelable(false) blocks cancelling, and the key listener also consumes the back key.
 */
package me.papa.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import me.papa.R;
import me.papa.widget.DianProgressDialog;

public class ProgressDialogFragment extends DialogFragment {
	private final OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
			// Returning true for BACK consumes it. Every other key returns false and goes on to
			// the dialog's normal handling.
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	};

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final DianProgressDialog dialog = new DianProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.loading_message));
		setCancelable(false);
		dialog.setOnKeyListener(keyListener);
		return dialog;
	}
}
