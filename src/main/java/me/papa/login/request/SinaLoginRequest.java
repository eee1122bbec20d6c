/*
 * Trades Sina tokens for an app OAuth token. perform stores the Sina access and refresh tokens in
 * the shared parameters. getPath then writes the client id, the client secret and those parameters
 * into a fixed token path. The request is sent as a secure GET that needs no app auth, and the
 * whole reply root is read as an OAuthToken.
 */
package me.papa.login.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;
import me.papa.jni.NativeBridge;
import me.papa.model.OAuthToken;

public class SinaLoginRequest extends AbstractRequest<OAuthToken> {

    public static final String API_KEY = "papa_k";
    public static final String API_SECRET = "papa_s";

    public SinaLoginRequest(Context context, LoaderManager loaderManager,
                            AbstractApiCallbacks<OAuthToken> callbacks) {
        super(context, loaderManager, R.id.request_id_sina_login, callbacks);
    }

    /**
     * Fills three %s slots in order: client id, client secret, then the parameter string. For
     * example, the parameter string "a=1" makes the path end in
     * "grant_type=weibo&a=1&scope=read,write".
     */
    protected String getAuthUrlFormat() {
        return "oauth/token?client_id=%s&client_secret=%s&grant_type=weibo&%s&scope=read,write";
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient httpClient, String url,
                               RequestParams params) {
        // The params argument is not attached here. Parameters reach the server only inside the
        // URL that getPath builds, so they must be set before that path is made.
        return httpClient.getRequest(url);
    }

    @Override
    protected String getPath() {
        String appKey = null;
        String appSecret = null;
        try {
            appKey = NativeBridge.getPapaString(API_KEY);
            appSecret = NativeBridge.getPapaString(API_SECRET);
        } catch (UnsatisfiedLinkError e) {
            // client credentials stay null when the native library is missing
        } catch (Exception e) {
        }

        // If a credential lookup failed, String.format writes the text null into that slot and the
        // request is still built.
        return String.format(getAuthUrlFormat(), appKey, appSecret,
                getParams().getParamString());
    }

    @Override
    protected boolean isSecure() {
        return Boolean.TRUE;
    }

    @Override
    protected boolean requiresAuth() {
        return Boolean.FALSE;
    }

    /**
     * Both tokens are put without emptiness checks, so null values end up in the URL's parameter
     * string.
     */
    public void perform(String accessToken, String refreshToken) {
        RequestParams params = getParams();
        params.put("access_token", accessToken);
        params.put("refreshtoken", refreshToken);
        super.perform();
    }

    @Override
    public OAuthToken processInBackground(ApiResponse<OAuthToken> response) {
        // Reads the entire root as the token, not a "response" child.
        return response.readRootValue(OAuthToken.class);
    }

    @Override
    public boolean shouldShowAlertForRequest(ApiResponse<OAuthToken> response) {
        return Boolean.FALSE;
    }

}
