/*
 * Holds users in a concurrent map keyed by caller-chosen strings, obtained as a named system
 * service with an application-context fallback. Alongside the map it keeps per-instance avatar
 * strings used during registration and static flags for linked account kinds, which are shared
 * across the whole process rather than tied to a store instance.
 */
package me.papa.store;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.model.UserInfo;

public class UserStore extends ConcurrentHashMap<String, UserInfo> {

	private static final long serialVersionUID = 46107613708220330L;

	public static final String TAG = "UserStore";

	public static final String USER_STORE_SERVICE = "me.papa.service.userstore";
	/**
	 * Static, so one set of binding flags serves the whole process whichever store instance is
	 * used; all start false.
	 */
	private static boolean bindSinaWeibo = false;
	private static boolean bindQQweibo = false;
	private static boolean bindWechat = false;
	private static boolean bindRenren = false;
	private static boolean bindMobile = false;

	public static UserStore getInstance() {
		UserStore store = (UserStore) AppContext.getContext()

		.getSystemService(USER_STORE_SERVICE);
		if (store == null) {
			store = (UserStore) AppContext.getContext().getApplicationContext()
					.getSystemService(USER_STORE_SERVICE);
		}
		if (store == null) {
			throw new IllegalStateException("UserStore not available");
		}

		return store;
	}

	/**
	 * The context argument is ignored; lookup always goes through the app context.
	 */
	public static UserStore getInstance(Context context) {
		return getInstance();
	}

	public static boolean isBindMobile() {
		return bindMobile;
	}

	public static boolean isBindQQweibo() {
		return bindQQweibo;
	}

	public static boolean isBindRenren() {
		return bindRenren;
	}

	public static boolean isBindSinaWeibo() {
		return bindSinaWeibo;
	}

	public static boolean isBindWechat() {
		return bindWechat;
	}

	public static void setBindMobile(boolean bindMobile) {
		UserStore.bindMobile = bindMobile;
	}

	public static void setBindQQweibo(boolean bindQQweibo) {
		UserStore.bindQQweibo = bindQQweibo;
	}

	public static void setBindRenren(boolean bindRenren) {
		UserStore.bindRenren = bindRenren;
	}

	public static void setBindSinaWeibo(boolean bindSinaWeibo) {
		UserStore.bindSinaWeibo = bindSinaWeibo;
	}

	public static void setBindWechat(boolean bindWechat) {
		UserStore.bindWechat = bindWechat;
	}

	/**
	 * Instance fields, unlike the bind flags, so they belong to the store returned by getInstance.
	 */
	public String registerChangeAvatar = null;
	public String registerChangeAvatarUri = null;

	public String getRegisterChangeAvatar() {
		return registerChangeAvatar;
	}

	public String getRegisterChangeAvatarUri() {
		return registerChangeAvatarUri;
	}

	@Override
	public UserInfo put(final String key, final UserInfo user) {
		return super.put(key, user);
	}

	/**
	 * Same as put; both go straight to the map, which throws on a null key or user.
	 */
	public UserInfo putUser(final String key, final UserInfo user) {
		return put(key, user);
	}

	public void setRegisterChangeAvatar(String registerChangeAvatar) {
		this.registerChangeAvatar = registerChangeAvatar;
	}

	public void setRegisterChangeAvatarUri(String registerChangeAvatarUri) {
		this.registerChangeAvatarUri = registerChangeAvatarUri;
	}

}
