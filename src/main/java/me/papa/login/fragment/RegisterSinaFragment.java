package me.papa.login.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import me.papa.Preferences;
import me.papa.Variables;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.login.request.BindMobileRequest;
import me.papa.login.request.RegisterSinaRequest;
import me.papa.login.request.SinaLoginRequest;
import me.papa.login.utils.SinaAccount;
import me.papa.task.UploadContactTask;
import me.papa.utils.FragmentUtils;

/**
 * The Sina flow uses the same step numbers: 0 registers with Sina, 1 logs in with Sina, 2 binds a
 * mobile, 3 runs selfRequest.
 */
public class RegisterSinaFragment extends RegisterBaseFragment {

    public RegisterSinaRequest registerRequest;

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

    public void register(RegisterCompleteCallbacks callbacks) {
        callbacks.finished();
    }

    public class RegisterCompleteCallbacks {

        private final int step;

        public RegisterCompleteCallbacks(int step) {
            this.step = step;
        }

        public void finished() {
            switch (step) {
                case 0:
                    SinaAccount account = SinaAccount.get();
                    // Values from a present SinaAccount replace the fields. A null account leaves
                    // earlier values in place.
                    if (account != null) {
                        sinaAccessToken = account.getAccessToken();
                        sinaRefreshToken = account.getRefreshToken();
                    }
                    // Only the access token is required; the refresh token is passed through even
                    // if empty.
                    if (!TextUtils.isEmpty(sinaAccessToken)) {
                        registerRequest = new RegisterSinaRequest(getActivity(), getLoaderManager(),
                                new RegisterCallback(0));
                        registerRequest.perform(nickname, sinaAccessToken, sinaRefreshToken,gender,avatarPath,inviteCode);
                    }
                    break;
                case 1:
                    if (!TextUtils.isEmpty(sinaAccessToken)) {
                        (new SinaLoginRequest(getActivity(), getLoaderManager(),
                                new LoginRegisterCallbacks())).perform(sinaAccessToken, sinaRefreshToken);
                    }
                    break;
                case 2:
                    // The mobile is bound only when both the number and the code are present;
                    // otherwise the flow goes straight to step 3.
                    if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(verifyCode)) {
                        (new BindMobileRequest(RegisterSinaFragment.this, new BindMobileCallback())).perform(mobile, verifyCode);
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

        // Navigation happens only while resumed and attached. The loading dialog tagged
        // "RegisterSinaFragment" is dismissed in every case.
        if (isResumed() && getActivity() != null) {

            Variables.setRegister(true);

            Preferences.getInstance().saveLastHomePagerPosition(0);

            final Bundle args = new Bundle();
            args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
            HomeActivity.show(getActivity(), args);

            getActivity().finish();
            FragmentUtils.activityAnimate(getActivity(), null);
        }
        LoadingDialogFragment.dismissLoading(getFragmentManager(), "RegisterSinaFragment");
    }

    @Override
    public void nextActivity() {
        super.nextActivity();
        // With uploadContacts set, finishing waits for the contact upload to complete.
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
