package me.papa.fragment;

import me.papa.task.UploadDataTask;

final class RegisterQzoneFragment$1 extends UploadDataTask {

    final RegisterQzoneFragment fragment;

    @Override
    protected final void finishUpload(Void void1) {
        // Navigation is skipped if the fragment is no longer resumed or is detached when the
        // upload ends, so the user stays on this screen.
        if (fragment.isResumed() && fragment.getActivity() != null)
            fragment.handler.post(new RegisterQzoneFragment$1$1(this));
    }

    RegisterQzoneFragment$1(RegisterQzoneFragment registerqzonefragment) {
        this.fragment = registerqzonefragment;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        finishUpload((Void)obj);
    }
}
