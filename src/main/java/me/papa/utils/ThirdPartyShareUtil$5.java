package me.papa.utils;

import android.content.DialogInterface;

/**
 * Positive button of the Sina sync dialog.
 */
final class ThirdPartyShareUtil$5 implements DialogInterface.OnClickListener {
	final ThirdPartyShareUtil outer;
	private final boolean followFlag;
	private final ThirdPartyShareUtil$OnSyncDialogClickListener listener;

	ThirdPartyShareUtil$5(ThirdPartyShareUtil thirdpartyshareutil, boolean flag,
			ThirdPartyShareUtil$OnSyncDialogClickListener sync) {
		outer = thirdpartyshareutil;
		followFlag = flag;
		listener = sync;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		if (followFlag)
			outer.followSinaUser(outer.sinaToken);
		outer.uploadSinaStatus(outer.sinaToken);
		// Notified only after the requests have been started.
		if (listener != null)
			listener.onSyncConfirmed();
	}
}
