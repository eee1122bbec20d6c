package me.papa.login.utils;

import android.content.Context;

/**
 * The stored Sina Weibo account, kept by SinaAccount; this class gives it the names the screens
 * use. load and get give null when no token is stored, getInstance an empty account.
 */
public class SinaWeiboAccount {
	private final SinaAccount account;

	private SinaWeiboAccount(SinaAccount account) {
		this.account = account;
	}

	public static String getSinaAuthorizeUrl() {
		return SinaAccount.getSinaAuthorizeUrl();
	}

	public static void store(Context context, String accessToken, String refreshToken, long expiresIn) {
		SinaAccount.store(accessToken, refreshToken, expiresIn);
	}

	public static void save(Context context, String accessToken, long expiresIn) {
		SinaAccount.store(accessToken, null, expiresIn);
	}

	public static void saveUid(Context context, String uid) {
		SinaAccount.store(uid);
	}

	public static SinaWeiboAccount load(Context context) {
		SinaAccount account = SinaAccount.get();
		return account != null ? new SinaWeiboAccount(account) : null;
	}

	public static SinaWeiboAccount get(Context context) {
		return load(context);
	}

	public static SinaWeiboAccount getInstance(Context context) {
		return new SinaWeiboAccount(SinaAccount.get());
	}

	public static void reset(Context context) {
		SinaAccount.remove();
	}

	public String getAccessToken() {
		return account != null ? account.getAccessToken() : null;
	}

	public long getExpireIn() {
		return account != null ? account.getExpireIn() : 0L;
	}
}
