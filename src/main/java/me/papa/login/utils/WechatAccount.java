/*
 * Keeps one WeChat sign-in in a private preferences file under three keys. store writes all three
 * keys at once and reads the account back through get, and remove clears them. get gives an
 * account only while a non-empty access token is stored. Instances hold a snapshot of the values
 * and are built only by get, so later writes do not change an account already handed out.
 */
package me.papa.login.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import me.papa.AppContext;

/**
 * The WeChat account signed in through the WeChat app: its access token, openid and refresh
 * token, kept in the app's preferences.
 */
public class WechatAccount {
	private String accessToken;
	private String openId;
	private String refreshToken;

	private static SharedPreferences getPreferences() {
		return AppContext.getContext().getSharedPreferences("wechat_Preferences",
				Context.MODE_PRIVATE);
	}

	public static WechatAccount get() {
		SharedPreferences preferences = getPreferences();
		String accessToken = preferences.getString("wechat_access_token", null);
		String openId = preferences.getString("wechat_open_id", null);
		String refreshToken = preferences.getString("wechat_refresh_token", null);
		// A missing or empty token gives null even when the openid and refresh token are still
		// stored; those two may be null in a returned account.
		return !TextUtils.isEmpty(accessToken) ? new WechatAccount(accessToken,
				openId, refreshToken) : null;
	}

	public static void remove() {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove("wechat_access_token");
		editor.remove("wechat_open_id");
		editor.remove("wechat_refresh_token");
		// commit writes synchronously, so a get right after this sees the cleared keys.
		editor.commit();
	}

	public static WechatAccount store(String accessToken, String openId, String refreshToken) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("wechat_access_token", accessToken);
		editor.putString("wechat_open_id", openId);
		editor.putString("wechat_refresh_token", refreshToken);
		editor.commit();
		// Reading back through get means that storing an empty access token returns null instead
		// of an account.
		return get();
	}

	private WechatAccount(String accessToken, String openId, String refreshToken) {
		this.accessToken = accessToken;
		this.openId = openId;
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
