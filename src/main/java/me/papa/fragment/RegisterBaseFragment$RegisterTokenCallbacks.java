/*
 * Callbacks for the papa access-token request started in getPapaToken; a non-null token's access
 * token is stored in the fragment's accessToken, and a null token or a failure leaves the field
 * unchanged.
 */
package me.papa.fragment;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.OAuthToken;

/**
 * 获取papa access token的回调方法
 */
public class RegisterBaseFragment$RegisterTokenCallbacks extends AbstractApiCallbacks
{
    @Override
    public final void onRequestStart()
    {
        super.onRequestStart();
    }

    @Override
    protected final void onRequestSuccess(Object result)
    {
        OAuthToken token = (OAuthToken)result;
        if (token != null)
        {
            owner.accessToken = token.getAccess_token();
        }
    }

    /**
     * Failure is silent here, with no toast and no navigation.
     */
    @Override
    protected final void onRequestFail(ApiResponse response)
    {
    }

    @Override
    public final void onRequestFinished()
    {
        super.onRequestFinished();
    }

    final RegisterBaseFragment owner;

    public RegisterBaseFragment$RegisterTokenCallbacks(RegisterBaseFragment owner)
    {
        super();
        this.owner = owner;
    }
}
