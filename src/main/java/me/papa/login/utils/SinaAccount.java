/*
 * Holds the Weibo app constants and keeps the access token, refresh token, expiry and uid in a
 * private SharedPreferences file. get returns null when no token is stored. Two store overloads
 * write either the uid alone or the token triple, then read back through get. The token and uid
 * getters reread preferences when their field is empty, so an instance can pick up values stored
 * after it was built.
 */
package me.papa.login.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.api.RequestParams;

public class SinaAccount {
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	public static final String SINA_RedirectURI = "http://app.example/user/connect/sina/token";

	public static final String URL_GET_USER_INFO = "https://api.weibo.com/2/users/show.json";
	public static final String URL_GET_UID = "https://api.weibo.com/2/account/get_uid.json";
	public static final String URL_UPLOAD = "https://upload.api.weibo.com/2/statuses/upload.json";
	public static final String URL_UPLOAD_URL_TEXT = "https://api.weibo.com/2/statuses/upload_url_text.json";
	public static final String URL_FOLLOW_USER = "https://api.weibo.com/2/friendships/create.json";
	public static final String SINA_SCOPE = "all,invitation_write";
	private String accessToken;
	private String refreshToken;
	private long expireIn;
	private String uid;
	
	/**
	 * Builds the authorization URL for the code flow. The base has no '?', so the separator is
	 * always '?', followed by the parameter string from RequestParams.
	 */
	public static String getSinaAuthorizeUrl() {
		RequestParams params = new RequestParams();
		params.put("client_id", SINA_APP_KEY);
		params.put("redirect_uri", SinaAccount.SINA_RedirectURI);
		params.put("response_type", "code");
		params.put("display", "mobile");
		params.put("scope", SinaAccount.SINA_SCOPE);
		
		String url = "https://open.weibo.cn/oauth2/authorize";
		if (params != null) {
			String paramString = params.getParamString();
			url += url.indexOf("?") == -1 ? "?" : "&";
			url += paramString;
		}
		return url;
	}

	private static SharedPreferences getPreferences() {
		return AppContext.getContext().getSharedPreferences("sinaweiobPreferences",
				Context.MODE_PRIVATE);
	}

	public static SinaAccount get() {
		SharedPreferences preferences = getPreferences();
		String accessToken = preferences.getString("access_token", null);
		String refreshToken = preferences.getString("refresh_token", null);
		// The expiry is 0 when it was never stored.
		long expireIn = preferences.getLong("expires_in", 0);
		String uid = preferences.getString("uid", null);
		return !TextUtils.isEmpty(accessToken) ? new SinaAccount(accessToken,
				refreshToken, expireIn, uid) : null;
	}

	public static void remove() {
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("access_token");
		editor.remove("refresh_token");
		editor.remove("expires_in");
		editor.remove("uid");
		editor.commit();
	}

	/**
	 * 仅移除uid
	 */
	public static void removeUid(Context context) {
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("uid");
		editor.commit();
	}

	/**
	 * Writes only the uid. It returns null when no token is stored yet, even though the uid is now
	 * saved.
	 */
	public static SinaAccount store(String uid) {
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("uid", uid);
		editor.commit();
		return get();
	}

	/**
	 * Overwrites all three token values and leaves the uid untouched. Passing null for a string
	 * writes null rather than skipping the key.
	 */
	public static SinaAccount store(String accessToken, String refreshToken,
			long expireIn) {
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("access_token", accessToken);
		editor.putString("refresh_token", refreshToken);
		editor.putLong("expires_in", expireIn);
		editor.commit();
		return get();
	}

	private SinaAccount(String accessToken, String refreshToken, long expireIn,
			String uid) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expireIn = expireIn;
		this.uid = uid;
	}

	/**
	 * If the field is null or empty it falls back to the stored value and caches it, so a later
	 * store is seen here.
	 */
	public String getAccessToken() {
		if (TextUtils.isEmpty(accessToken)) {
			SharedPreferences preferences = getPreferences();
			this.accessToken = preferences.getString("access_token", null);
		}
		return accessToken;
	}

	public long getExpireIn() {
		return expireIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * Same fallback as getAccessToken: an empty uid is reloaded from preferences and cached.
	 */
	public String getUid() {
		if (TextUtils.isEmpty(uid)) {
			SharedPreferences preferences = getPreferences();
			this.uid = preferences.getString("uid", null);
		}
		return uid;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setExpireIn(long expireIn) {
		this.expireIn = expireIn;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
