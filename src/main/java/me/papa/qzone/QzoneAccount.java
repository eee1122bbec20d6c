/*
 * Keeps an access token and an open id in a private preferences file. load builds an account from
 * the stored values, save writes new values and then reloads them, and clear removes both keys.
 */
package me.papa.qzone;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import me.papa.AppContext;

public class QzoneAccount {
    
    private String accessToken;
    private String openId;

    /**
     * The constructor is private, so instances come only from load, which requires a non-empty
     * token.
     */
    private QzoneAccount(String accessToken, String openId) {
        super();
        
        this.accessToken = accessToken;
        this.openId = openId;
    }
    
    /**
     * Returns null when no token is stored or the stored token is empty; the open id may still be
     * null. A null context falls back to the app context, which save and clear do not do.
     */
    public static QzoneAccount load(Context context) {
        if (context == null) context = AppContext.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("qq_" + "Preferences", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("qq_access_token", null);
        String openId = sharedPreferences.getString("qq_open_id", null);
        return TextUtils.isEmpty(accessToken) ? null : new QzoneAccount(accessToken, openId);
    }
    
    /**
     * A null argument leaves the stored value unchanged. commit writes synchronously before the
     * reload, so the result reflects this write and is null if no token has ever been stored.
     */
    public static QzoneAccount save(Context context, String accessToken, String openId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("qq_" + "Preferences", Context.MODE_PRIVATE).edit();
        if (accessToken != null)
        editor.putString("qq_access_token", accessToken);   
        if (openId != null)
        editor.putString("qq_open_id", openId);
        editor.commit();  
        return load(context);
    }
    
    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("qq_" + "Preferences", Context.MODE_PRIVATE).edit();
        editor.remove("qq_access_token");
        editor.remove("qq_open_id");
        editor.commit();  
    }

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return the openId
     */
    public String getOpenId() {
        return openId;
    }

    /**
     * @param accessToken the accessToken to set
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * @param openId the openId to set
     */
    public void setOpenId(String openId) {
        this.openId = openId;
    }
    
    
    
}
