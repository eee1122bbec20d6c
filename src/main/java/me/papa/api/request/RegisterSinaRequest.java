/*
 * Registers a new account from a Sina Weibo login, in the same way as the QQ flow but without an
 * open id. registerSina and registerSinaWithAvatar both call registerInternal, which puts the
 * non-empty fields into the request params and sends a POST to "register/sina". The "response"
 * root value comes back as the access token, or null when it is missing or empty.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;

public class RegisterSinaRequest extends AbstractRequest
{
    public RegisterSinaRequest(Context context, LoaderManager loaderManager,
            AbstractApiCallbacks apiCallbacks)
    {
        super(context, loaderManager, R.id.request_id_register_mobile, apiCallbacks);
    }

    @Override
    protected final HttpUriRequest createHttpRequest(String domainAndPath, RequestParams params)
    {
        return ApiHttpClient.createPostRequest(domainAndPath, params);
    }

    @Override
    public final Object parseResponse(ApiResponse apiResponse)
    {
        String accessToken = null;

        if (apiResponse != null)
        {
            accessToken = apiResponse.readRootValue("response", String.class);
            // Empty and null tokens both become null, so a caller can tell success from failure
            // with one null check.
            if (TextUtils.isEmpty(accessToken))
            {
                return null;
            }
        }

        return accessToken;
    }

    @Override
    protected final String getPath()
    {
        return "register/sina";
    }

    @Override
    public final boolean isCacheable()
    {
        return Boolean.FALSE;
    }

    /**
     * 注册(3方登录)
     */
    private void registerInternal(String accessToken, String sdkAccessToken, String name,
            String signature, String avatarTag)
    {
        String backgroundTag = null;
        // All arguments must be empty for the request to be skipped; a single non-empty value,
        // such as a name, is enough to send it.
        if (!(TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(sdkAccessToken)
                && TextUtils.isEmpty(name) && TextUtils.isEmpty(signature)
                && TextUtils.isEmpty(avatarTag) && TextUtils.isEmpty(backgroundTag)))
        {
            RequestParams params = getParams();
            if (!TextUtils.isEmpty(accessToken))
            {
                params.put("access_token", accessToken);
            }
            // The SDK token goes under "accesstoken", a different key from the app's
            // "access_token" above.
            if (!TextUtils.isEmpty(sdkAccessToken))
            {
                params.put("accesstoken", sdkAccessToken);
            }
            if (!TextUtils.isEmpty(name))
            {
                params.put("name", name);
            }
            // Signature is passed to params with no emptiness check, unlike its neighbours.
            params.put("signature", signature);
            if (!TextUtils.isEmpty(avatarTag))
            {
                params.put("avatar", avatarTag);
            }
            if (!TextUtils.isEmpty(backgroundTag))
            {
                params.put("background", backgroundTag);
            }

            super.perform();
        }
    }

    public final void registerSina(String accessToken, String sdkAccessToken, String name,
            String signature)
    {
        // Delegates with a null avatar, which keeps the "avatar" key out of the params.
        registerInternal(accessToken, sdkAccessToken, name, signature, null);
    }

    public final void registerSinaWithAvatar(String accessToken, String sdkAccessToken, String name,
            String signature, String avatarTag)
    {
        registerInternal(accessToken, sdkAccessToken, name, signature, avatarTag);
    }
}
