package me.papa.fragment;

import me.papa.task.UploadDataTask;

final class RegisterMobileFragment$2 extends UploadDataTask {

    final RegisterMobileFragment fragment;

    @Override
    protected final void finishUpload(Void void1) {
        // Navigation is skipped if the fragment is no longer resumed or is detached when the
        // upload ends, so the user stays on this screen.
        if (fragment.isResumed() && fragment.getActivity() != null)
            fragment.handler.post(new RegisterMobileFragment$2$1(this));
    }

    RegisterMobileFragment$2(RegisterMobileFragment registermobilefragment) {
        this.fragment = registermobilefragment;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        finishUpload((Void)obj);
    }
}
