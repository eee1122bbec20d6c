package me.papa.utils;

import me.papa.thirdparty.HttpManager;

/**
 * Error reporter for the Sina follow request; success is ignored.
 */
final class ThirdPartyShareUtil$9 implements HttpManager.ThirdPartyListener {

	final ThirdPartyShareUtil outer;
	private final String token;

	ThirdPartyShareUtil$9(ThirdPartyShareUtil thirdpartyshareutil, String s) {
		outer = thirdpartyshareutil;
		token = s;
	}

	@Override
	public final void onError(Exception e) {
		// context is non-null because followSinaUser set it before sending.
		SendReport.loginErrReport(e, token,
				outer.context.getResources()
						.getString(2131558770));
	}

	@Override
	public final void onSuccess(String s) {

	}
}
