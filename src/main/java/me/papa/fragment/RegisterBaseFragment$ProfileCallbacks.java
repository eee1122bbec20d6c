/*
 * Callbacks for the profile request made after login: a profile with a user is stored as the
 * current user and the bind-info request follows, while a null profile, a missing user or a failed
 * request all go to handleProfileFailure, which clears the saved token.
 */
package me.papa.fragment;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.ProfileInfo;
import me.papa.service.AuthHelper;

public class RegisterBaseFragment$ProfileCallbacks extends AbstractApiCallbacks
{
    @Override
    protected final void onRequestSuccess(Object result)
    {
        ProfileInfo profileInfo = (ProfileInfo)result;
        if (profileInfo != null && profileInfo.getUser() != null)
        {
            AuthHelper.getInstance().saveCurrentUser(profileInfo.getUser());
            owner.requestBindInfo();
            return;
        } else
        {
            RegisterBaseFragment.handleProfileFailure(owner);
            return;
        }
    }

    @Override
    protected final void onRequestFail(ApiResponse response)
    {
        RegisterBaseFragment.handleProfileFailure(owner);
    }

    final RegisterBaseFragment owner;

    protected RegisterBaseFragment$ProfileCallbacks(RegisterBaseFragment owner)
    {
        super();
        this.owner = owner;
    }
}
