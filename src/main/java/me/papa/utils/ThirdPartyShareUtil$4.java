package me.papa.utils;

import android.content.DialogInterface;

/**
 * Negative button of the Renren sync dialog.
 */
final class ThirdPartyShareUtil$4 implements DialogInterface.OnClickListener {
	final ThirdPartyShareUtil outer;
	private final ThirdPartyShareUtil$OnSyncDialogClickListener listener;

	ThirdPartyShareUtil$4(ThirdPartyShareUtil thirdpartyshareutil) {
		outer = thirdpartyshareutil;
		// Always null, so a click here calls no listener.
		listener = null;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		if (listener != null)
			listener.onSyncCancelled();
	}
}
