package me.papa.utils;

import me.papa.api.AbstractApiCallbacks;
import me.papa.model.ProfileInfo;
import me.papa.service.AuthHelper;

/**
 * Profile loaded after a login (AfterLoginUtil.loadProfile): the user is kept as the current
 * user, then the listener hears of it.
 */
final class ProfileCallback extends AbstractApiCallbacks<ProfileInfo> {
    private final AfterLoginUtil util;

    ProfileCallback(AfterLoginUtil util, byte unused) {
        this.util = util;
    }

    @Override
    protected void onSuccess(ProfileInfo profile) {
        if (profile != null && profile.getUser() != null) {
            AuthHelper.getInstance().saveCurrentUser(profile.getUser());
        }
        if (util.listener != null) {
            util.listener.onProfileLoaded();
        }
    }
}
