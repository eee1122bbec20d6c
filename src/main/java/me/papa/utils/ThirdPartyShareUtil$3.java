package me.papa.utils;

import me.papa.thirdparty.HttpManager;

/**
 * Error reporter for the QQ picture post in syncQqSpace; success is ignored.
 */
final class ThirdPartyShareUtil$3 implements HttpManager.ThirdPartyListener {

	final ThirdPartyShareUtil outer;

	private final String token;
	private final String openId;

	ThirdPartyShareUtil$3(ThirdPartyShareUtil thirdpartyshareutil, String s, String s1) {
		outer = thirdpartyshareutil;
		token = s;
		openId = s1;
	}

	@Override
	public final void onError(Exception e) {
		// Sends token and openId with the report.
		SendReport.loginErrReport(e, token, openId, outer.context
				.getResources().getString(
						2131558774));
	}

	@Override
	public final void onSuccess(String s) {

	}
}
