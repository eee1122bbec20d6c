package me.papa.login.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.login.request.BindSinaRequest;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.model.NeverBound;
import me.papa.task.UploadContactTask;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;

/**
 * The mobile flow is driven by step numbers: 0 registers, 1 logs in with the same mobile and
 * password, 2 binds Sina, 3 runs selfRequest.
 */
public class RegisterMobileFragment extends RegisterBaseFragment {
    @Override
    protected void startRegister() {
        register(new RegisterCompleteCallbacks(0));
    }

    @Override
    protected void onRegisterComplete() {
        register(new RegisterCompleteCallbacks(1));
    }

    @Override
    protected void startBind() {
        register(new RegisterCompleteCallbacks(2));
    }

    @Override
    protected void retryRegister() {
        register(new RegisterCompleteCallbacks(3));
    }

    /**
     * The step runs at once on the calling thread; only the requests it starts are asynchronous.
     */
    public void register(RegisterCompleteCallbacks callbacks) {
        callbacks.finished();
    }

    private class MobileRegisterCallback extends AbstractApiCallbacks<String> {

        @Override
        protected void onSuccess(String response) {
            // Registration alone does not log in, so a successful register moves on to step 1.
            onRegisterComplete();
        }

        @Override
        protected void onFailure(ApiResponse<String> response) {
            // The loading dialog is closed before the toast. The server's error text is preferred,
            // with the generic register error used otherwise.
            LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastLong(response.getErrorDescription());
            } else {
                Toaster.toastLong(AppContext.getString(R.string.register_err));
            }
            super.onFailure(response);
        }

    }

    private class BindSinaCallback extends AbstractApiCallbacks<NeverBound> {

        @Override
        protected void onFailure(final ApiResponse<NeverBound> response) {
            LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
            // The toast is posted to the handler. The screen then returns to login/register only
            // while resumed.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                        Toaster.toastShort(response.getErrorDescription());
                    }
                }
            });

            if (isResumed()) {
                LoginRegisterActivity.show(getActivity());
                getActivity().finish();
            }
        }

        @Override
        protected void onSuccess(NeverBound response) {
            // A successful Sina bind continues at step 3.
            retryRegister();
        }

    }

    public class RegisterCompleteCallbacks {

        private final int step;

        public RegisterCompleteCallbacks(int step) {
            this.step = step;
        }

        public void finished() {
            switch (step) {
                case 0:
                    (new RegisterMobileRequest(getActivity(), getLoaderManager(), new MobileRegisterCallback())).perform(nickname,
                            mobile, verifyCode, password,gender,avatarPath,inviteCode);
                    break;
                case 1:
                    (new MobileLoginRequest(getActivity(), getLoaderManager(), new LoginRegisterCallbacks())).perform(mobile, password);
                    break;
                case 2:
                    // With no Sina token the bind is skipped and step 3 runs directly.
                    if (!TextUtils.isEmpty(bindSinaAccessToken)) {
                        new BindSinaRequest(RegisterMobileFragment.this, new BindSinaCallback()).perform(bindSinaAccessToken, bindSinaRefreshToken);
                    } else {
                        retryRegister();
                    }
                    break;
                case 3:
                    selfRequest();
                    break;
            }
        }

    }

    protected void finishRegistration() {
        // Navigation happens only while resumed and attached. The loading dialog is dismissed in
        // every case.
        if (isResumed() && getActivity() != null) {
            Variables.setRegister(true);

            Preferences.getInstance().saveLastHomePagerPosition(0);

            final Bundle args = new Bundle();
            args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
            HomeActivity.show(getActivity(), args);

            getActivity().finish();
            FragmentUtils.activityAnimate(getActivity(), null);
        }
        LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
    }

    @Override
    public void nextActivity() {
        super.nextActivity();
        // With uploadContacts set, finishing waits until the contact upload task has completed.
        if (uploadContacts) {
            new UploadContactTask() {

                @Override
                protected void onPostExecute(Void result) {
                    finishRegistration();
                }

            }.execute();
        } else {
            finishRegistration();
        }
    }

}
