package me.papa.utils;

import me.papa.thirdparty.HttpManager;

/**
 * Error reporter for the QQ follow request; success is ignored.
 */
final class ThirdPartyShareUtil$10 implements HttpManager.ThirdPartyListener {

	final ThirdPartyShareUtil outer;

	private final String token;
	private final String openId;

	ThirdPartyShareUtil$10(ThirdPartyShareUtil thirdpartyshareutil, String s, String s1) {
		outer = thirdpartyshareutil;
		token = s;
		openId = s1;
	}

	@Override
	public final void onError(Exception e) {
		// context is non-null because followQqUser set it before sending.
		SendReport.loginErrReport(e, token, openId,
				outer.context.getResources()
						.getString(2131558771));
	}

	@Override
	public final void onSuccess(String s) {

	}
}
