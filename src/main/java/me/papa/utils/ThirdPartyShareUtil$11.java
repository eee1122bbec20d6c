package me.papa.utils;

import me.papa.thirdparty.HttpManager;

/**
 * Error reporter for the Sina status upload; success is ignored.
 */
final class ThirdPartyShareUtil$11 implements HttpManager.ThirdPartyListener {

	final ThirdPartyShareUtil outer;
	private final String token;

	ThirdPartyShareUtil$11(ThirdPartyShareUtil thirdpartyshareutil, String s) {
		outer = thirdpartyshareutil;
		token = s;
	}

	@Override
	public final void onError(Exception e) {
		// context is non-null because uploadSinaStatus set it before sending.
		SendReport.loginErrReport(e, token, outer.context.getResources()
				.getString(2131558772));
	}

	@Override
	public final void onSuccess(String s) {

	}
}
