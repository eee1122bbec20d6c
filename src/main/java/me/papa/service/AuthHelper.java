/*
 * Keeps the signed-in user's login state (OAuth token, access-token string, current user and self
 * profile), reading each lazily from Preferences and caching it in a field. Callers get the shared
 * instance through getInstance, which looks it up as a named system service. The save methods
 * write both the field and Preferences. clearLogin wipes the fields, the cookie store, many
 * per-user Preferences and Variables entries, stored social accounts and the cached photo frame
 * file.
 */
package me.papa.service;

import android.content.Context;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.impl.cookie.BasicClientCookie;

import java.io.File;
import java.util.Date;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.Variables;
import me.papa.api.ApiUrlHelper;
import me.papa.api.PersistentCookieStore;
import me.papa.database.MySqlLiteDataBase;
import me.papa.login.utils.QQAccount;
import me.papa.login.utils.SinaAccount;
import me.papa.login.utils.WechatAccount;
import me.papa.model.OAuthToken;
import me.papa.model.ReverseLinkedHashMap;
import me.papa.model.SelfInfo;
import me.papa.model.UserInfo;
import me.papa.store.UserStore;
import me.papa.utils.StringUtils;

public class AuthHelper {

    public static final String AUTH_HELPER_SERVICE = "me.papa.service.AuthHelper";

    private String authorization;
    private Context context;

    private OAuthToken oAuthToken;
    private ReverseLinkedHashMap reverseListMap;
    private SelfInfo self;
    private UserInfo currentUser;

    public AuthHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no serialized token is stored; otherwise returns whatever the OAuthToken
     * parser yields.
     */
    private OAuthToken loadOAuthToken() {
        String tokenJson = Preferences.getInstance().getOAuthToken();
        if (!TextUtils.isEmpty(tokenJson)) {
            return OAuthToken.getOAuthTokenFromSerializedData(tokenJson);
        }

        return null;
    }

    /**
     * Deleting the file that CoPublishFrameFetcher caches makes isPhotoFrameExpired report true,
     * so the next startService call downloads the frames again.
     */
    private void clearPhotoFrameCache() {
        Variables.clearPhotoFrameTimeStamp();
        File file = new File(AppContext.getContext().getFilesDir(), "photo_frame.json");
        if ((file != null) && (file.exists())) {
            file.delete();
        }
    }

    /**
     * Looks up the name held in AUTH_HELPER_SERVICE on the app context, then on its application
     * context, and throws IllegalStateException if neither returns a helper.
     */
    public static AuthHelper getInstance() {
        Context context = AppContext.getContext();
        AuthHelper helper = (AuthHelper) context.getSystemService("me.papa.service.AuthHelper");
        if (helper == null) {
            helper = (AuthHelper) context.getApplicationContext().getSystemService("me.papa.service.AuthHelper");
        }
        if (helper == null) {
            throw new IllegalStateException("AuthHelper not available");
        }
        return helper;
    }

    /**
     * The fields are nulled together with the stored data; a cached authorization string alone
     * would keep isLogined reporting the old session.
     */
    public void clearLogin() {
        this.oAuthToken = null;
        this.authorization = null;
        this.currentUser = null;
        this.self = null;
        PersistentCookieStore.getInstance().clear();
        Preferences preferences = Preferences.getInstance();
        preferences.clearOAuthToken();
        preferences.clearCurrentUser();
        preferences.clearSelf();
        preferences.clearRecentlyAt();
        preferences.clearHandsetMode();
        preferences.clearRecentlySearch();
        preferences.clearLatestFeedId();
        preferences.clearLatestActivityFeedId();
        preferences.clearLastRawContactId();
        preferences.clearUpdateDataLastTime();
        preferences.clearPublishTagGuideCount();
        preferences.clearShowTimelineRecommend();
        preferences.clearLastHomePagerPosition();
        preferences.clearMessagePagerPosition();
        setReverseListMap(null);
        Variables.clearBindMobileStatus();
        Variables.clearBindQQStatus();
        Variables.clearBindWechatStatus();
        Variables.clearBindSinaStatus();
        Variables.clearMessageCount();
        Variables.setRegister(false);
        Variables.clearChannelAuthorities();
        UserStore.getInstance().clear();
        SinaAccount.remove();
        QQAccount.remove();
        WechatAccount.remove();
        clearPhotoFrameCache();
    }

    /**
     * Caches the loaded token in oAuthToken and returns the access token only when both token_type
     * and access_token are non-empty; a token without a type yields null here even though
     * getAuthorization still accepts it.
     */
    public String getAccessToken() {
        if (this.oAuthToken == null) {
            this.oAuthToken = loadOAuthToken();
        }
        if ((this.oAuthToken != null) && (!TextUtils.isEmpty(this.oAuthToken.getToken_type())) && (!TextUtils.isEmpty(this.oAuthToken.getAccess_token()))) {
            return this.oAuthToken.getAccess_token();
        }
        return null;
    }

    /**
     * Unlike getAccessToken, this caches only the access-token string and needs just a non-empty
     * access_token; while the cached string is empty, every call reloads from Preferences.
     */
    public String getAuthorization() {
        if (!TextUtils.isEmpty(this.authorization)) {
            return this.authorization;
        }
        OAuthToken oAuthToken = loadOAuthToken();
        if ((oAuthToken != null) && (!TextUtils.isEmpty(oAuthToken.getAccess_token()))) {
            this.authorization = oAuthToken.getAccess_token();
            return this.authorization;
        }
        return null;
    }

    /**
     * A loaded user is also put into UserStore under its id; any exception while reading or
     * parsing is printed and null is returned.
     */
    public UserInfo getCurrentUser() {
        if (this.currentUser != null) {
            return this.currentUser;
        }
        try {
            String userJson = Preferences.getInstance().getCurrentUser();
            if (!TextUtils.isEmpty(userJson)) {
                this.currentUser = UserInfo.userFromSerializedData(userJson);
                UserStore.getInstance().put(currentUser.getId(), currentUser);
                return this.currentUser;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ReverseLinkedHashMap getReverseListMap() {
        return this.reverseListMap;
    }

    /**
     * Never returns null: when no map is set it hands back a new empty map that is not stored, so
     * changes to it are lost.
     */
    public ReverseLinkedHashMap getReverseMap() {
        if (this.reverseListMap == null) {
            return new ReverseLinkedHashMap();
        }
        return this.reverseListMap;
    }

    public SelfInfo getSelf() {
        if (this.self != null) {
            return this.self;
        }
        try {
            String selfJson = Preferences.getInstance().getSelf();
            if (!TextUtils.isEmpty(selfJson)) {
                this.self = SelfInfo.selfFromSerializedData(selfJson);
                return this.self;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shares the lazily loaded token with getAccessToken, but returns its id without checking
     * token_type or access_token.
     */
    public String getUserId() {
        if (this.oAuthToken == null) {
            this.oAuthToken = loadOAuthToken();
        }
        if (this.oAuthToken != null) {
            return this.oAuthToken.getId();
        }
        return null;
    }

    public boolean isCurrentUser(String userId) {
        UserInfo user = getCurrentUser();
        return (isLogined()) && (user != null) && (StringUtils.equals(userId, user.getId()));
    }

    public boolean isLogined() {
        return !TextUtils.isEmpty(getAuthorization());
    }

    /**
     * True for a signed-in user registered less than 86400000 * 7 = 604,800,000 ms before now; for
     * example, registering six days ago gives 518,400,000 ms, which passes.
     */
    public boolean isNewRegister() {
        UserInfo user = getCurrentUser();
        long currentTime = System.currentTimeMillis();
        return (isLogined()) && (user != null) && (currentTime - user.getRegisterTime() < 86400000 * 7);
    }

    /**
     * Besides caching and persisting the user, it points the database at this user's id and starts
     * ReverseListStatusService with TYPE_READ; any failure becomes a RuntimeException without the
     * original cause.
     */
    public void saveCurrentUser(UserInfo userInfo) {
        try {
            this.currentUser = userInfo;
            Preferences.getInstance().saveCurrentUser(this.currentUser.userSerialized());
            UserStore.getInstance().put(this.currentUser.getId(), this.currentUser);
            MySqlLiteDataBase.getInstance().setUserId(userInfo.getId());
            ReverseListStatusService.startService(ReverseListStatusService.TYPE_READ);
            return;
        } catch (Exception e) {
            throw new RuntimeException("Unable to write current user");
        }
    }

    /**
     * Unlike saveCurrentUser, failures here are only printed, so the field may hold the new value
     * while Preferences still keep the old one.
     */
    public void saveSelf(SelfInfo selfInfo) {
        try {
            this.self = selfInfo;
            Preferences.getInstance().saveSelf(this.self.selfSerialized());
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the access token as cookie "p", wrapped in double quotes, expiring 90 days from now;
     * the 90L keeps the product 7,776,000,000 ms in long arithmetic.
     */
    public void saveTokenCookie(OAuthToken token) {
        BasicClientCookie clientCookie = new BasicClientCookie("p", "\"" + token.getAccess_token() + "\"");
        // The cookie goes to the API host (without its port), so it follows the papa.api.host setting.
        clientCookie.setDomain(ApiUrlHelper.API_HOST.split(":")[0]);
        clientCookie.setExpiryDate(new Date(System.currentTimeMillis() + 90L * 1000 * 60 * 60 * 24));
        PersistentCookieStore.getInstance().addCookie(clientCookie);
    }

    public void setReverseListMap(ReverseLinkedHashMap reverseListMap) {
        this.reverseListMap = reverseListMap;
    }
}
