/*
 * Exposes SinaUserInfoUtil under other names: fetchWeiboInfo passes the uid on to fetchSinaInfo,
 * and the listener type adds nothing.
 */
package me.papa.login.utils;

import android.content.Context;

/**
 * SinaUserInfoUtil under the names the bind screen uses.
 */
public class WeiboInfoUtil extends SinaUserInfoUtil {

	public WeiboInfoUtil(Context context, String accessToken, FetchWeiboInfoListener listener) {
		super(context, accessToken, listener);
	}

	public void fetchWeiboInfo(String uid) {
		fetchSinaInfo(uid);
	}

	public interface FetchWeiboInfoListener extends FetchSinaInfoListener {
	}
}
