/*
 * Exchanges a Sina Weibo access token for an OAuth token. loginWithToken stores the token in the
 * params and performs a GET. The query string, built in getPath, carries the client id and secret
 * from NativeBridge, grant_type=weibo, the params and the read,write scope. The whole root of the
 * reply is mapped to an OAuthToken, retry is turned off and auth is required.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.OAuthToken;
import me.papa.utils.NativeBridge;

public class SinaLoginRequest extends AbstractRequest
{
    public SinaLoginRequest(Context context,
            LoaderManager loaderManager,
            AbstractApiCallbacks apiCallbacks)
    {
        super(context, loaderManager, R.id.request_id_sina_login, apiCallbacks);
    }

    @Override
    protected final HttpUriRequest createHttpRequest(String domainAndPath, RequestParams params)
    {
        return ApiHttpClient.createGetRequest(domainAndPath);
    }

    @Override
    public final Object parseResponse(ApiResponse apiResponse)
    {
        return apiResponse.readRootValue(OAuthToken.class);
    }

    @Override
    protected final String getPath()
    {
        String clientSecret = null;
        String clientId = null;
        try
        {
            clientId = NativeBridge.getPapaString("papa_k");
            clientSecret = NativeBridge.getPapaString("papa_s");
        }
        catch (UnsatisfiedLinkError | Exception e)
        {
            // native library unavailable: the values stay null
        }
        // getParamString is read here, so access_token must be in the params before the path is
        // built; loginWithToken puts it there before calling perform.
        return String.format("oauth/token?client_id=%s&client_secret=%s&grant_type=weibo&%s&scope=read,write",
                clientId, clientSecret, getParams().getParamString());
    }

    @Override
    protected final boolean supportsRetry()
    {
        return false;
    }

    @Override
    protected final boolean requiresAuth()
    {
        return true;
    }

    @Override
    public final boolean isCacheable()
    {
        return false;
    }
    
    public final void loginWithToken(String accessToken)
    {
        RequestParams params = getParams();
        params.put("access_token", accessToken);
        super.perform();
    }
}
