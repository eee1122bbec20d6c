/*
 * Keeps user records in a concurrent map keyed by user id, reached as a named system service.
 * Beside the map it holds four account-binding flags as static fields, shared across the process
 * and false by default. It also holds two per-instance strings for the avatar chosen during
 * registration.
 */
package me.papa.service;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.model.UserInfo;

public class UserStore extends ConcurrentHashMap<String, UserInfo> {

    public static final String TAG = "UserStore";
    private static final long serialVersionUID = 46107613708220330L;

    public static final String USER_STORE_SERVICE = "me.papa.service.userstore";

    /**
     * Static, so every caller sees the same binding state whichever store instance it uses. The
     * flags are not entries of the map.
     */
    private static boolean bindSinaWeibo = false;

    private static boolean bindQQweibo = false;

    private static boolean bindMobile = false;

    private static boolean bindRenren = false;

    public static UserStore getInstance() {
        return UserStore.getInstance(AppContext.getContext());
    }

    /**
     * Tries the given context, then its application context, and throws when neither returns the
     * store, so callers may pass any context of the app.
     */
    public static UserStore getInstance(final Context context) {
        UserStore userStore = (UserStore) context.getSystemService(UserStore.USER_STORE_SERVICE);

        if (userStore == null) {
            userStore =
                    (UserStore) context.getApplicationContext().getSystemService(
                            UserStore.USER_STORE_SERVICE);
        }

        if (userStore == null) {
            throw new IllegalStateException("UserStore not available");
        }

        return userStore;
    }

    /**
     * @return the bindMobile
     */

    public static boolean isBindMobile() {
        return bindMobile;
    }

    /**
     * @return the bindQQweibo
     */

    public static boolean isBindQQweibo() {
        return bindQQweibo;
    }

    /**
     * @return the bindRenren
     */

    public static boolean isBindRenren() {
        return bindRenren;
    }

    /**
     * @return the bindSinaWeibo
     */

    public static boolean isBindSinaWeibo() {
        return bindSinaWeibo;
    }

    /**
     * @param bindMobile the bindMobile to set
     */

    public static void setBindMobile(final boolean bindMobile) {
        UserStore.bindMobile = bindMobile;
    }

    /**
     * @param bindQQweibo the bindQQweibo to set
     */

    public static void setBindQQweibo(final boolean bindQQweibo) {
        UserStore.bindQQweibo = bindQQweibo;
    }

    /**
     * @param bindRenren the bindRenren to set
     */

    public static void setBindRenren(final boolean bindRenren) {
        UserStore.bindRenren = bindRenren;
    }

    /**
     * @param bindSinaWeibo the bindSinaWeibo to set
     */

    public static void setBindSinaWeibo(final boolean bindSinaWeibo) {
        UserStore.bindSinaWeibo = bindSinaWeibo;
    }

    /**
     * 用户在注册时暂时性的头像
     */
    public String registerChangeAvatar = null;

    /**
     * Held per instance and changed only through this public field or its setter. It stays null
     * until something sets it.
     */
    public String registerChangeAvatarUri = null;

    public String getRegisterChangeAvatar() {
        return registerChangeAvatar;
    }

    public String getRegisterChangeAvatarUri() {
        return registerChangeAvatarUri;
    }

    @Override
    public UserInfo put(final String uid, final UserInfo userInfo) {
        // Plain delegation. As with any ConcurrentHashMap, a null uid or user is rejected with an
        // exception.
        return super.put(uid, userInfo);
    }

    public void setRegisterChangeAvatar(final String registerChangeAvatar) {
        this.registerChangeAvatar = registerChangeAvatar;
    }

    public void setRegisterChangeAvatarUri(final String registerChangeAvatarUri) {
        this.registerChangeAvatarUri = registerChangeAvatarUri;
    }
}
