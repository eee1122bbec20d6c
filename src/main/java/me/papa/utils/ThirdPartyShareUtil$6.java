package me.papa.utils;

import android.content.DialogInterface;

/**
 * Negative button of the Sina sync dialog: dismisses, then reports the cancel.
 */
final class ThirdPartyShareUtil$6 implements DialogInterface.OnClickListener {
	final ThirdPartyShareUtil outer;
	private final ThirdPartyShareUtil$OnSyncDialogClickListener listener;

	ThirdPartyShareUtil$6(ThirdPartyShareUtil thirdpartyshareutil,
			ThirdPartyShareUtil$OnSyncDialogClickListener sync) {
		outer = thirdpartyshareutil;
		listener = sync;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
		if (listener != null)
			listener.onSyncCancelled();
	}
}
