/*
 * Registers a new account from a QQ third-party login. The two public entry points differ only in
 * whether an avatar tag is passed, and both call registerInternal, which fills the request params
 * and sends a POST to "register/qqconnect". The app's access token goes under "access_token" and
 * the SDK's token under "accesstoken", alongside the QQ open id. The reply's "response" value is
 * returned as the access token string, with an empty value turned into null.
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

public class RegisterQzoneRequest extends AbstractRequest
{
    public RegisterQzoneRequest(Context context,
            LoaderManager loaderManager,
            AbstractApiCallbacks apiCallbacks)
    {
        super(context, loaderManager, R.id.request_id_register_qzone, apiCallbacks);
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

        // A null apiResponse skips the read and returns the initial null.
        if (apiResponse != null)
        {
            accessToken = apiResponse.readRootValue("response", String.class);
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
        return "register/qqconnect";
    }

    @Override
    public final boolean isCacheable()
    {
        return Boolean.FALSE;
    }

    /**
     * 注册(3方登录)
     */
    private void registerInternal(String accessToken, String sdkAccessToken, String openId,
            String name, String signature, String avatarTag)
    {
        String backgroundTag = null;
        // The POST goes out unless every argument is empty. For example, registerQzone with all
        // five values null also passes a null avatar, so the condition is false and perform is not
        // called.
        if (!(TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(sdkAccessToken)
                && TextUtils.isEmpty(openId) && TextUtils.isEmpty(name)
                && TextUtils.isEmpty(signature) && TextUtils.isEmpty(avatarTag) && TextUtils
                    .isEmpty(backgroundTag)))
        {
            RequestParams params = getParams();
            if (!TextUtils.isEmpty(accessToken))
            {
                params.put("access_token", accessToken);
            }
            if (!TextUtils.isEmpty(openId))
            {
                params.put("openid", openId);
            }
            if (!TextUtils.isEmpty(sdkAccessToken))
            {
                params.put("accesstoken", sdkAccessToken);
            }
            if (!TextUtils.isEmpty(name))
            {
                params.put("name", name);
            }
            // Signature is passed to params without the emptiness check the neighbouring fields
            // get.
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

    public final void registerQzone(String accessToken, String sdkAccessToken, String openId,
            String name, String signature)
    {
        // Passing null for the avatar keeps the "avatar" key out of the params, since it is added
        // only when non-empty.
        registerInternal(accessToken, sdkAccessToken, openId, name, signature, null);
    }

    public final void registerQzoneWithAvatar(String accessToken, String sdkAccessToken, String openId,
            String name, String signature, String avatarTag)
    {
        registerInternal(accessToken, sdkAccessToken, openId, name, signature, avatarTag);
    }
}
