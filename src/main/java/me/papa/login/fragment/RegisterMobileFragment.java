/*
 * Runs mobile-number registration as a chain of steps. Each step is a RegisterCompleteCallbacks
 * whose number picks the action: 0 registers with the form fields, 1 logs in with phone and
 * password, 2 binds the pending Sina account if there is one, and 3 calls selfRequest. The four
 * hooks inherited from RegisterBaseFragment map one-to-one to steps 0 to 3. Request callbacks
 * advance the chain: a successful registration moves to the login step, and a successful Sina bind
 * moves to step 3. followChannelsAndSavePrefs ends the flow, either at once or after a contact
 * upload, by opening HomeActivity.
 */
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
import me.papa.fragment.RegisterBaseFragment;
import me.papa.fragment.RegisterBaseFragment$RegisterLoginCallbacks;
import me.papa.home.activity.HomeActivity;
import me.papa.login.request.BindSinaRequest;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.model.NeverBound;
import me.papa.task.UploadContactTask;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;

public class RegisterMobileFragment extends RegisterBaseFragment {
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

    /**
     * Runs the chosen step at once on the caller's thread; any further step starts from a request
     * callback.
     */
    public void register(RegisterCompleteCallbacks callbacks) {
        callbacks.finished();
    }

    /**
     * A successful registration leads on to the login step. Every response dismisses the loading
     * dialog and toasts either the server's error description or the generic register_err text.
     */
    private class MobileRegisterCallback extends AbstractApiCallbacks<String> {

        @Override
        protected void onSuccess(String response) {
            onTokenSaved();
        }

        @Override
        protected void onResponse(ApiResponse<String> response) {
            LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastLong(response.getErrorDescription());
            } else {
                Toaster.toastLong(AppContext.getString(R.string.register_err));
            }
            super.onResponse(response);
        }

    }

    private class BindSinaCallback extends AbstractApiCallbacks<NeverBound> {

        @Override
        protected void onResponse(final ApiResponse<NeverBound> response) {
            LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
            // The toast is posted through the fragment's handler rather than shown inline; the
            // navigation below still runs right away.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                        Toaster.toastShort(response.getErrorDescription());
                    }
                }
            });

            // Only a resumed fragment returns to LoginRegisterActivity and finishes, so no
            // navigation happens while the fragment is in the background.
            if (isResumed()) {
                LoginRegisterActivity.show(getActivity());
                getActivity().finish();
            }
        }

        @Override
        protected void onSuccess(NeverBound response) {
            onBindMobileDone();
        }

    }

    /**
     * The step number is fixed at construction; a value outside 0 to 3 matches no case and does
     * nothing.
     */
    public class RegisterCompleteCallbacks {

        private final int step;

        public RegisterCompleteCallbacks(int step) {
            this.step = step;
        }

        public void finished() {
            switch (step) {
                case 0:
                    (new RegisterMobileRequest(getActivity(), getLoaderManager(), new MobileRegisterCallback())).perform(accessToken,
                            phone, verifyCode, password, username, description, avatarPath);
                    break;
                case 1:
                    (new MobileLoginRequest(getActivity(), getLoaderManager(), new RegisterBaseFragment$RegisterLoginCallbacks(RegisterMobileFragment.this))).perform(phone, password);
                    break;
                case 2:
                    // With no pending Sina binding, step 2 goes straight on to step 3, so
                    // selfRequest still runs.
                    if (!TextUtils.isEmpty(needBindSina)) {
                        new BindSinaRequest(RegisterMobileFragment.this, new BindSinaCallback()).perform(needBindSina, null);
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
     * Navigation happens only while the fragment is resumed and attached, but the loading dialog
     * is dismissed in every case so it does not stay on screen.
     */
    protected void finishRegistration() {
        if (isResumed() && getActivity() != null) {
            Variables.setRegister(true);

            Preferences.getInstance().saveLastHomePagerPosition(0);

            final Bundle args = new Bundle();
            args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
            HomeActivity.show(getActivity(), args);

            getActivity().finish();
            // Animates the activity transition after finish() and HomeActivity.show have been
            // called.
            FragmentUtils.activityAnimate(getActivity(), null);
        }
        LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
    }

    @Override
    public void followChannelsAndSavePrefs() {
        super.followChannelsAndSavePrefs();
        // With bindPending set, finishing waits until the contact upload task has completed.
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
