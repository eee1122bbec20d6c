package me.papa.fragment;

import me.papa.task.UploadDataTask;

final class RegisterSinaFragment$1 extends UploadDataTask {

    final RegisterSinaFragment fragment;

    @Override
    protected final void finishUpload(Void void1) {
        // Navigation is skipped if the fragment is no longer resumed or is detached when the
        // upload ends, so the user stays on this screen.
        if (fragment.isResumed() && fragment.getActivity() != null)
            fragment.handler.post(new RegisterSinaFragment$1$1(this));
    }

    RegisterSinaFragment$1(RegisterSinaFragment registersinafragment) {
        this.fragment = registersinafragment;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        finishUpload((Void)obj);
    }
}
