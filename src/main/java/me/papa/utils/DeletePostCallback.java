package me.papa.utils;

import android.app.Activity;
import android.text.TextUtils;

import me.papa.R;
import me.papa.Variables;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;

/**
 * Result of the delete offered by DetailMoreUtils. A deleted post is marked for removal from the
 * lists that show it, and the detail page it was shown on closes.
 */
final class DeletePostCallback extends AbstractApiCallbacks<String> {
    private final DetailMoreUtils utils;

    DeletePostCallback(DetailMoreUtils utils, byte unused) {
        this.utils = utils;
    }

    @Override
    protected void onSuccess(String result) {
        if (utils.getPost() != null) {
            Variables.setNeedRemovePostId(utils.getPost().getId());
            Variables.setPostNeedRemove();
        }
        Toaster.toastShort(R.string.delete_success);
        if (utils.context instanceof Activity) {
            ((Activity) utils.context).finish();
        }
    }

    @Override
    protected void onError(ApiResponse<String> response) {
        if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
            Toaster.toastShort(response.getErrorDescription());
        } else {
            Toaster.toastShort(R.string.delete_err);
        }
    }
}
