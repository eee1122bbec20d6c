/*
 * Holds the QQ OAuth constants and keeps the access token and open id in a private
 * SharedPreferences file. The static get builds an instance from those two keys. store writes only
 * its non-null arguments and then reads back through get, and remove deletes both keys. An
 * instance is a snapshot: its setters change only the object, never the stored values.
 */
package me.papa.login.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import me.papa.AppContext;

public class QQAccount {
	public static final String SCOPE_ALL = "all";
	// QQ AppId
	public static final String CLIENT_ID = "YOUR_QQ_APP_ID";
	// QQ授权页面
	public static final String QQ_AUTHORIZE_URL = "https://graph.qq.com/oauth2.0/authorize",
			QQ_OPEN_ID_URL = "https://graph.qq.com/oauth2.0/me",
			QQ_GET_SIMPLE_INFO_URL = "https://graph.qq.com/user/get_simple_userinfo",
			QQ_GET_USER_INFO_URL = "https://graph.qq.com/user/get_user_info",
			QQ_ADD_TOPIC_URL = "https://graph.qq.com/shuoshuo/add_topic",
			QQ_ADD_PIC_T_URL = "https://graph.qq.com/t/add_pic_t",
			QQ_ADD_IDOL_URL = "https://graph.qq.com/relation/add_idol",
			QQ_GET_INFO_URL = "https://graph.qq.com/user/get_info",
			QQ_CONNECT_CALLBACK_URL = "http://app.example";
	// QQ授权页面相关参数
	public static final String PARAM_RESPONSE_TYPE = "response_type=token",
			PARAM_CLIENT_ID = "client_id=" + CLIENT_ID, PARAM_REDIRECT_URL = "redirect_uri=http%3a%2f%2fapp.example",
			PARAM_SCOPE = "scope=get_simple_userinfo,get_info,add_topic,add_pic_t,add_share,add_idol,upload_pic",
			PARAM_DISPLAY = "display=mobile";

	/**
	 * Values as they were read when the instance was built; they are not refreshed from
	 * preferences.
	 */
	private String accessToken, openId;

	private static SharedPreferences getPreferences() {
		return AppContext.getContext().getSharedPreferences("qq_Preferences",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the stored token is null or empty, even if an open id is stored. With a
	 * token present, the open id may still be null.
	 */
	public static QQAccount get() {
		SharedPreferences preferences = getPreferences();
		String accessToken = preferences.getString("qq_access_token", null);
		String openId = preferences.getString("qq_open_id", null);
		return !TextUtils.isEmpty(accessToken) ? new QQAccount(accessToken,
				openId) : null;
	}

	public static void remove() {
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("qq_access_token");
		editor.remove("qq_open_id");
		// commit writes synchronously, so a get right after it sees the removal.
		editor.commit();
	}

	/**
	 * A null argument leaves that key unchanged. For example, store(null, "abc") keeps any earlier
	 * token and sets only the open id. It returns null if no token was ever stored.
	 */
	public static QQAccount store(String accessToken, String openId) {
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		if (accessToken != null)
			editor.putString("qq_access_token", accessToken);
		if (openId != null)
			editor.putString("qq_open_id", openId);
		editor.commit();
		return get();
	}

	private QQAccount(String accessToken, String openId) {
		this.accessToken = accessToken;
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	/**
	 * The context argument is not used; this gives the same result as get().
	 */
	public static QQAccount get(Context context) {
		return get();
	}
}
