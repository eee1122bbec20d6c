package me.papa.utils;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Positive button of the Renren sync dialog.
 */
final class ThirdPartyShareUtil$1 implements DialogInterface.OnClickListener {
	final ThirdPartyShareUtil outer;
	private final Activity activity;
	private final RenrenApiUtils utils;
	private final ThirdPartyShareUtil$OnSyncDialogClickListener listener;

	ThirdPartyShareUtil$1(ThirdPartyShareUtil thirdpartyshareutil,
			Activity activity, RenrenApiUtils client) {
		outer = thirdpartyshareutil;
		this.activity = activity;
		utils = client;
		// Always null here, so onClick only runs the sync.
		listener = null;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// Goes through the accessor because syncRenren is private to the outer class.
		ThirdPartyShareUtil.access$900(outer, activity, utils);
		if (listener != null)
			listener.onSyncConfirmed();
	}
}
