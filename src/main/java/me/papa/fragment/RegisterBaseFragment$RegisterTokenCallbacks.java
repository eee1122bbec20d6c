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
    protected final void onRequestSuccess(Object obj)
    {
        OAuthToken oauthtoken = (OAuthToken)obj;
        // A null token leaves accessToken unchanged.
        if (oauthtoken != null)
        {
            owner.accessToken = oauthtoken.getAccess_token();
        }
    }

    /**
     * Failure is silent: no message is shown, and accessToken keeps its previous value, possibly
     * null.
     */
    @Override
    protected final void onRequestFail(ApiResponse apiresponse)
    {
    }

    @Override
    public final void onRequestFinished()
    {
        super.onRequestFinished();
    }

    final RegisterBaseFragment owner;

    public RegisterBaseFragment$RegisterTokenCallbacks(RegisterBaseFragment registerbasefragment)
    {
        super();
        owner = registerbasefragment;
    }
}
