/*
 * Asks the WeChat userinfo endpoint for a user's nickname and avatar with a GET that carries the
 * access token and openid, then reports to the FetchRegisterInfoListener given at construction.
 * userInfo keeps the token and openid in fields so that both callbacks can add them to error
 * reports. A second call before the first reply overwrites those fields.
 */
package me.papa.login.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import me.papa.listener.FetchRegisterInfoListener;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;
import me.papa.utils.SendReport;

/**
 * Fetches the nickname and avatar of a WeChat user for registration. The listener is called on
 * the request's thread.
 */
public class WechatUserInfoUtil {
	public static final String WECHAT_USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo";

	private Context context;
	private FetchRegisterInfoListener listener;
	private String accessToken, openId;

	public WechatUserInfoUtil(Context context, FetchRegisterInfoListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void userInfo(String accessToken, String openId) {
		this.accessToken = accessToken;
		this.openId = openId;
		ThirdParams params = new ThirdParams();
		params.add("access_token", accessToken);
		params.add("openid", openId);
		HttpManager.request(context, WECHAT_USER_INFO_URL, params, null, "GET",
				new HttpManager.ThirdPartyListener() {

					@Override
					public void onComplete(String response) {
						String nickname = null;
						String avatar = null;
						try {
							JSONObject json = new JSONObject(response);
							// WeChat reports failures as errcode in a 200 reply.
							if (!json.has("errcode")) {
								nickname = json.optString("nickname", null);
								avatar = json.optString("headimgurl", null);
							}
						} catch (JSONException e) {
							SendReport.loginErrReport(e, WechatUserInfoUtil.this.accessToken,
									WechatUserInfoUtil.this.openId, "wechat userinfo: " + response);
						}
						// Success needs a non-empty nickname. An errcode reply, JSON that cannot
						// be read or a missing nickname all end in onFail, while a missing avatar
						// still succeeds with a null avatar.
						if (TextUtils.isEmpty(nickname)) {
							listener.onFail();
						} else {
							listener.onSuccess(nickname, avatar);
						}
					}

					@Override
					public void onError(Exception e) {
						// A failed request is reported with the token and openid, then ends in
						// onFail like a bad reply.
						SendReport.loginErrReport(e, WechatUserInfoUtil.this.accessToken,
								WechatUserInfoUtil.this.openId, "wechat userinfo");
						listener.onFail();
					}
				});
	}
}
