package me.papa.utils;

import me.papa.thirdparty.HttpManager;

/**
 * Error reporter for the Qzone post in syncQqSpace; success is ignored.
 */
final class ThirdPartyShareUtil$2 implements HttpManager.ThirdPartyListener {

	final ThirdPartyShareUtil outer;

	private final String token;
	private final String openId;

	ThirdPartyShareUtil$2(ThirdPartyShareUtil thirdpartyshareutil, String s, String s1) {
		outer = thirdpartyshareutil;
		token = s;
		openId = s1;
	}

	@Override
	public final void onError(Exception e) {
		// Sends token and openId with the report.
		SendReport.loginErrReport(e, token, openId, outer.context
				.getResources().getString(
						2131558773));
	}

	@Override
	public final void onSuccess(String s) {

	}
}
