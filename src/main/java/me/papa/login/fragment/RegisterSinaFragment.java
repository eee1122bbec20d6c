/*
 * Runs Sina-account registration as a chain of steps, each a RegisterCompleteCallbacks chosen by
 * number. Step 0 copies the access and refresh tokens from the stored SinaAccount and registers.
 * Step 1 logs in with those tokens. Step 2 binds the phone when both phone and verify code are
 * present. Step 3 calls selfRequest. The tokens are kept in fields, so step 0 must run in this
 * instance before step 1. followChannelsAndSavePrefs ends in HomeActivity, waiting for the contact
 * upload when a bind is pending.
 */
package me.papa.login.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import me.papa.Preferences;
import me.papa.Variables;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.fragment.RegisterBaseFragment;
import me.papa.fragment.RegisterBaseFragment$BindMobileCallback;
import me.papa.fragment.RegisterBaseFragment$RegisterCallback;
import me.papa.fragment.RegisterBaseFragment$RegisterLoginCallbacks;
import me.papa.home.activity.HomeActivity;
import me.papa.login.request.BindMobileRequest;
import me.papa.login.request.RegisterSinaRequest;
import me.papa.login.request.SinaLoginRequest;
import me.papa.login.utils.SinaAccount;
import me.papa.task.UploadContactTask;
import me.papa.utils.FragmentUtils;

public class RegisterSinaFragment extends RegisterBaseFragment {

    /**
     * Holds the step-0 request; it stays null when no access token is available.
     */
    public RegisterSinaRequest registerRequest;

    /**
     * Set in step 0 and read in step 1. Only the access token is checked for emptiness; the
     * refresh token is passed on as it is, even if null.
     */
    private String sinaAccessToken, sinaRefreshToken;

    @Override
    protected void onInputValid() {
        register(new RegisterCompleteCallbacks(0));
    }

    @Override
    protected void onTokenSaved() {
        register(new RegisterCompleteCallbacks(1));
    }

    @Override
    protected void onLoginDone() {
        register(new RegisterCompleteCallbacks(2));
    }

    @Override
    protected void onBindMobileDone() {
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
                    if (account != null) {
                        sinaAccessToken = account.getAccessToken();
                        sinaRefreshToken = account.getRefreshToken();
                    }
                    // Without an access token nothing is sent, so no callback arrives and the
                    // chain stops at step 0.
                    if (!TextUtils.isEmpty(sinaAccessToken)) {
                        registerRequest = new RegisterSinaRequest(getActivity(), getLoaderManager(),
                                new RegisterBaseFragment$RegisterCallback(RegisterSinaFragment.this, 0));
                        registerRequest.perform(accessToken, sinaAccessToken, sinaRefreshToken, username, description, avatarPath);
                    }
                    break;
                case 1:
                    // The login reuses the tokens kept from step 0; if step 0 found no token, this
                    // step does nothing.
                    if (!TextUtils.isEmpty(sinaAccessToken)) {
                        (new SinaLoginRequest(getActivity(), getLoaderManager(),
                                new RegisterBaseFragment$RegisterLoginCallbacks(RegisterSinaFragment.this))).perform(sinaAccessToken, sinaRefreshToken);
                    }
                    break;
                case 2:
                    // Phone and verify code must both be present to bind; otherwise step 2 passes
                    // straight to step 3.
                    if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(verifyCode)) {
                        (new BindMobileRequest(RegisterSinaFragment.this, new RegisterBaseFragment$BindMobileCallback(RegisterSinaFragment.this))).perform(phone, verifyCode);
                    } else {
                        onBindMobileDone();
                    }
                    break;
                case 3:
                    selfRequest();
                    break;
            }
        }

    }

    /**
     * Navigation runs only while resumed and attached, but the loading dialog is dismissed in
     * every case.
     */
    protected void finishRegistration() {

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
    public void followChannelsAndSavePrefs() {
        super.followChannelsAndSavePrefs();
        // With bindPending set, finishing waits for the contact upload to complete.
        if (bindPending) {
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
