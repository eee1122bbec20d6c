package me.papa.fragment;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.ProfileInfo;
import me.papa.service.AuthHelper;

public class RegisterBaseFragment$ProfileCallbacks extends AbstractApiCallbacks
{
    @Override
    protected final void onRequestSuccess(Object obj)
    {
        ProfileInfo profileinfo = (ProfileInfo)obj;
        // A profile without a user counts as failure, the same as a failed request: both clear the
        // token and return to login.
        if (profileinfo != null && profileinfo.getUser() != null)
        {
            AuthHelper.getInstance().saveCurrentUser(profileinfo.getUser());
            // Bind info is requested only after the user is set in AuthHelper.
            owner.requestBindInfo();
            return;
        } else
        {
            RegisterBaseFragment.handleProfileFailure(owner);
            return;
        }
    }

    @Override
    protected final void onRequestFail(ApiResponse apiresponse)
    {
        RegisterBaseFragment.handleProfileFailure(owner);
    }

    final RegisterBaseFragment owner;

    protected RegisterBaseFragment$ProfileCallbacks(RegisterBaseFragment registerbasefragment)
    {
        super();
        owner = registerbasefragment;
    }
}
