package me.papa.utils;

import android.content.DialogInterface;

/**
 * Negative button of the QQ follow dialog; only dismisses.
 */
final class ThirdPartyShareUtil$8 implements DialogInterface.OnClickListener {
	final ThirdPartyShareUtil outer;

	ThirdPartyShareUtil$8(ThirdPartyShareUtil thirdpartyshareutil) {
		outer = thirdpartyshareutil;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
	}
}
