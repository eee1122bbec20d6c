/*
 * Runs QQ-account registration as a chain of steps, each a RegisterCompleteCallbacks chosen by
 * number. Step 0 reads the token and open id from the stored QQAccount and registers. Step 1 logs
 * in with those values. Step 2 binds the phone when both phone and verify code are filled in. Step
 * 3 calls selfRequest. The QQ values live in fields between steps, so step 0 must run in this
 * instance before step 1. followChannelsAndSavePrefs ends the flow in HomeActivity, after a
 * contact upload when a bind is pending.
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
import me.papa.login.request.QQLoginRequest;
import me.papa.login.request.RegisterQQRequest;
import me.papa.login.utils.QQAccount;
import me.papa.task.UploadContactTask;
import me.papa.utils.FragmentUtils;

public class RegisterQQFragment extends RegisterBaseFragment {

    /**
     * Holds the registration request sent in step 0; it stays null until step 0 finds both QQ
     * values.
     */
    public RegisterQQRequest registerRequest;

    /**
     * Set in step 0 and read in step 1. If QQAccount.get returns null or either value is empty,
     * steps 0 and 1 send nothing and the chain stops there.
     */
    private String qqAccessToken, qqOpenId;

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

    private class RegisterCompleteCallbacks {

        private final int step;

        public RegisterCompleteCallbacks(int step) {
            this.step = step;
        }

        public void finished() {
            switch (step) {
                case 0:
                    QQAccount qqAccount = QQAccount.get();
                    if (qqAccount != null) {
                        qqAccessToken = qqAccount.getAccessToken();
                        qqOpenId = qqAccount.getOpenId();
                    }
                    // Both values must be non-empty; otherwise no registration request goes out
                    // and no callback arrives to advance the chain.
                    if (!TextUtils.isEmpty(qqAccessToken) && !TextUtils.isEmpty(qqOpenId)) {
                        registerRequest = new RegisterQQRequest(getActivity(), getLoaderManager(),
                                new RegisterBaseFragment$RegisterCallback(RegisterQQFragment.this, 1));
                        registerRequest.perform(accessToken, qqAccessToken, qqOpenId, username, description, avatarPath);
                    }
                    break;
                case 1:
                    if (!TextUtils.isEmpty(qqAccessToken) && !TextUtils.isEmpty(qqOpenId)) {
                        (new QQLoginRequest(getActivity(), getLoaderManager(),
                                new RegisterBaseFragment$RegisterLoginCallbacks(RegisterQQFragment.this))).perform(qqAccessToken, qqOpenId);
                    }
                    break;
                case 2:
                    // Binding needs both phone and verify code; if either is empty, step 2 goes
                    // straight on to step 3.
                    if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(verifyCode)) {
                        (new BindMobileRequest(RegisterQQFragment.this, new RegisterBaseFragment$BindMobileCallback(RegisterQQFragment.this))).perform(phone, verifyCode);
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
     * Goes home only while resumed and attached; the loading dialog is dismissed in every case,
     * under the fixed tag string.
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
        LoadingDialogFragment.dismissLoading(getFragmentManager(), "RegisterQQFragment");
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
