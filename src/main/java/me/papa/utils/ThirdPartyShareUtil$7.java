package me.papa.utils;

import android.content.DialogInterface;

/**
 * Positive button of the QQ follow dialog.
 */
final class ThirdPartyShareUtil$7 implements DialogInterface.OnClickListener {
	final ThirdPartyShareUtil outer;
	private final boolean followFlag;

	ThirdPartyShareUtil$7(ThirdPartyShareUtil thirdpartyshareutil, boolean flag) {
		outer = thirdpartyshareutil;
		followFlag = flag;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// Token and openId are read at click time from the latest bind or register call.
		if (followFlag)
			outer.followQqUser(outer.qqToken, outer.qqOpenId);
		outer.syncQqSpace(outer.qqToken, outer.qqOpenId);
	}
}
