/*
 * Registers an account by phone number. registerMobile copies the non-empty profile fields into
 * the shared request params and then sends them as a POST to "register/mobile", with
 * authentication required. The reply's "response" root value is read as the new access token
 * string. The params must be filled before perform, since createHttpRequest posts whatever
 * getParams holds at that point.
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

public class RegisterMobileRequest extends AbstractRequest
{
    public RegisterMobileRequest(Context context,
            LoaderManager loaderManager,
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

        // A null apiResponse skips the read and returns null; an empty token string is also turned
        // into null, so callers only need to test for null.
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
        return "register/mobile";
    }

    @Override
    public final boolean isCacheable()
    {
        return false;
    }

    /**
     * 注册(手机号)
     */
    public final void registerMobile(String accessToken, String mobile, String verifyCode,
            String password, String name, String signature, String avatar)
    {
        String backgroundTag = null;
        // The request is sent only if at least one argument is non-empty; when every argument is
        // null or empty, perform is never called.
        if (!(TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(password)
                && TextUtils.isEmpty(verifyCode) && TextUtils.isEmpty(mobile)
                && TextUtils.isEmpty(name) && TextUtils.isEmpty(signature)
                && TextUtils.isEmpty(avatar) && TextUtils.isEmpty(backgroundTag)))
        {
            // Fields go into the same params object that createHttpRequest later posts, and
            // omitted fields are left out entirely rather than sent empty.
            RequestParams params = getParams();

            if (!TextUtils.isEmpty(accessToken))
            {
                params.put("access_token", accessToken);
            }
            if (!TextUtils.isEmpty(mobile))
            {
                params.put("mobile", mobile);
            }
            if (!TextUtils.isEmpty(verifyCode))
            {
                params.put("mobileVerifyCode", verifyCode);
            }
            if (!TextUtils.isEmpty(password))
            {
                params.put("password", password);
            }
            if (!TextUtils.isEmpty(name))
            {
                params.put("name", name);
            }
            // Unlike the other fields, signature is passed to params without an emptiness check,
            // so an empty or null signature is still handed over.
            params.put("signature", signature);
            if (!TextUtils.isEmpty(avatar))
            {
                params.put("avatar", avatar);
            }
            if (!TextUtils.isEmpty(backgroundTag))
            {
                params.put("background", backgroundTag);
            }

            super.perform();
        }
    }

    @Override
    protected final boolean requiresAuth()
    {
        return true;
    }
}
