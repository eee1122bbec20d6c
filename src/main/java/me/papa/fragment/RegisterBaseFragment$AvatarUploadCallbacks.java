/*
 * Handles the result of uploading the avatar bitmap: a non-empty returned path becomes the
 * fragment's avatarPath, and a failure shows the server message, if any, before falling back to
 * the placeholder.
 */
package me.papa.fragment;

import android.text.TextUtils;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.utils.Toaster;

public class RegisterBaseFragment$AvatarUploadCallbacks extends AbstractApiCallbacks
{
    @Override
    protected final void onRequestSuccess(Object result)
    {
        String avatarStoragePath = (String)result;
        // A null or empty result leaves any earlier avatarPath in place.
        if (!TextUtils.isEmpty(avatarStoragePath))
        {
            owner.avatarPath = avatarStoragePath;
        }
    }

    @Override
    protected final void onRequestFail(ApiResponse response)
    {
        // 头像没有上传成功
        if (response != null && !TextUtils.isEmpty(response.getErrorMessage()))
        {
            Toaster.showMessage(owner.getActivity(), response.getErrorMessage());
        }
        // Runs even when no message was shown; the placeholder appears only if the fragment is
        // resumed and the avatar was not already changed.
        RegisterBaseFragment.showAvatarPlaceholder(owner);
    }

    final RegisterBaseFragment owner;
    
    public RegisterBaseFragment$AvatarUploadCallbacks(RegisterBaseFragment owner)
    {
        super();
        this.owner = owner;
    }
}
