/*
 * Drives sign-up by phone number as a chain of steps. The next button's listener checks the
 * avatar, name and signature. Each overridden hook (onInputValid, onTokenSaved, onLoginDone,
 * onBindMobileDone) then builds a RegisterCompleteCallbacks for one step, in the order register,
 * log in, bind Sina if a token came along, load the profile. The steps read inherited fields such
 * as phone, password, username and avatarPath, so these must be filled before the register step.
 * followChannelsAndSavePrefs then runs an upload task; when it ends with the fragment still
 * resumed, RegisterRecommendFragment opens in a new activity and this one closes.
 */
package me.papa.fragment;

import android.text.TextUtils;
import android.view.View;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.BindSinaRequest;
import me.papa.api.request.MobileLoginRequest;
import me.papa.api.request.RegisterMobileRequest;
import me.papa.task.UploadDataTask;
import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;

public class RegisterMobileFragment extends RegisterBaseFragment {

    @Override
    protected final void bindNextButton() {
        // Validation runs on each tap, and only input that passes reaches onInputValid and the
        // register request.
        nextButton.setOnClickListener(new InputCheckListener(this));
    }

    @Override
    protected final void onInputValid() {
        new RegisterCompleteCallbacks(this,
                RegisterCompleteCallbacks.STEP_REGISTER).execute();
    }

    @Override
    protected final void onTokenSaved() {
        new RegisterCompleteCallbacks(this,
                RegisterCompleteCallbacks.STEP_LOGIN).execute();
    }

    @Override
    protected final void onLoginDone() {
        new RegisterCompleteCallbacks(this,
                RegisterCompleteCallbacks.STEP_CHECK_BIND).execute();
    }

    @Override
    protected final void onBindMobileDone() {
        new RegisterCompleteCallbacks(this,
                RegisterCompleteCallbacks.STEP_SAVE_PREF).execute();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }

    @Override
    public final void followChannelsAndSavePrefs() {
        // The base work runs first. The upload that follows always gets true, where the Sina and
        // Qzone flows pass bindPending.
        super.followChannelsAndSavePrefs();
        new UploadAndContinueTask(this).execute(new Boolean[]{Boolean.valueOf(true)});
    }

    /**
     * The Sina Weibo account the user came with is bound to the new account; whether that works or
     * not, the sign-up goes on with saving the prefs.
     */
    static final class BindSinaCallbacks extends AbstractApiCallbacks<Object> {
        private final RegisterMobileFragment fragment;

        BindSinaCallbacks(RegisterMobileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Object result) {
            // Only a successful bind records the Sina status; the error path leaves it unchanged.
            Variables.setBindSinaStatus("Binded");
            fragment.onBindMobileDone();
        }

        @Override
        protected void onError(ApiResponse<Object> response) {
            fragment.onBindMobileDone();
        }
    }

    static final class InputCheckListener implements View.OnClickListener {

        final RegisterMobileFragment fragment;

        InputCheckListener(RegisterMobileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View v) {
            // Both inputs are copied into the fragment first, so the register step sends exactly
            // what was on screen at the tap.
            fragment.username = fragment.usernameInput.getText().toString();
            fragment.description = fragment.descriptionInput.getText().toString();
            // Checks run in this order and stop at the first failure, each with its own toast:
            // avatar, blank name, name over 30 chars, signature over 150 chars. Example: with an
            // avatar set, the name "   " trims to length 0, so only the too-short toast shows. The
            // trim applies only to the blank test, so a 31-char name padded with spaces still
            // counts as too long.
            if (TextUtils.isEmpty(fragment.avatarPath)) {
                Toaster.show(AppContext.getContext(), R.string.register_need_avatar);
            } else
            if (fragment.username.trim().length() <= 0)
                Toaster.show(AppContext.getContext(), R.string.username_too_short);
            else
            if (fragment.username.length() > 30)
                Toaster.show(AppContext.getContext(), R.string.username_too_long);
            else
            if (fragment.description.length() > 150)
                Toaster.show(AppContext.getContext(), R.string.usersignature_too_long);
            else
                fragment.onInputValid();
        }
    }

    static final class UploadAndContinueTask extends UploadDataTask {

        final RegisterMobileFragment fragment;

        @Override
        protected final void finishUpload(Void result) {
            // Navigation happens only while the fragment is resumed and attached; otherwise the
            // upload ends without opening the recommend screen.
            if (fragment.isResumed() && fragment.getActivity() != null)
                fragment.handler.post(new OpenRecommendRunnable(this));
        }

        UploadAndContinueTask(RegisterMobileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is cast to Void and passed on; finishUpload does not read it.
            finishUpload((Void)result);
        }
    }

    static final class OpenRecommendRunnable implements Runnable {

        final UploadAndContinueTask task;

        OpenRecommendRunnable(UploadAndContinueTask uploadTask) {
            task = uploadTask;
        }

        @Override
        public final void run() {
            // The loading dialog closes and the recommend screen opens with no bundle, so it gets
            // no register source. This activity is then finished, which takes the sign-up screen
            // off the back stack.
            LoadingDialog.dismissLoading();
            FragmentUtils.navigateToInNewActivity(task.fragment.getActivity(), new RegisterRecommendFragment(), null);
            task.fragment.getActivity().finish();
        }
    }

    public static class RegisterCompleteCallbacks {

        /**
         * Step codes: each instance runs exactly one step when execute is called and is then
         * dropped.
         */
        static final int STEP_REGISTER = 0;
        static final int STEP_LOGIN = 1;
        static final int STEP_CHECK_BIND = 2;
        static final int STEP_SAVE_PREF = 3;
        static final int STEP_FETCH_PROFILE = 4;

        final RegisterMobileFragment fragment;
        private final int step;

        public RegisterCompleteCallbacks(RegisterMobileFragment fragment, int step) {
            this.fragment = fragment;
            this.step = step;
        }

        public final void execute() {
            switch (step) {
                // Every inherited sign-up field goes in one request, including the access token
                // and the verify code.
                case STEP_REGISTER:
                    // 注册
                    new RegisterMobileRequest(fragment.getActivity(), fragment.getLoaderManager(),
                        new RegisterBaseFragment$RegisterCallback(fragment, 0)).registerMobile(fragment.accessToken, fragment.phone,
                        fragment.verifyCode, fragment.password, fragment.username, fragment.description, fragment.avatarPath);
                    break;
                case STEP_LOGIN:
                    // 登陆
                    new MobileLoginRequest(fragment.getActivity(), fragment.getLoaderManager(),
                        new RegisterBaseFragment$RegisterLoginCallbacks(fragment)).submitCredentials(fragment.phone, fragment.password);
                    break;
                case STEP_CHECK_BIND:
                    // needBindSina holds the Sina token to bind. When it is null or empty the bind
                    // is skipped and the flow goes straight to onBindMobileDone, the same hook the
                    // bind callbacks call on either outcome.
                    if (!TextUtils.isEmpty(fragment.needBindSina)) {
                        // 绑定新浪微博
                        new BindSinaRequest(fragment.getActivity(), fragment.getLoaderManager(),
                            new RegisterMobileFragment.BindSinaCallbacks(fragment)).submitAccessToken(fragment.needBindSina);
                    } else {
                        fragment.onBindMobileDone();
                    }
                    break;

                case STEP_SAVE_PREF:
                    fragment.loadProfile();
                    break;
                case STEP_FETCH_PROFILE:
                    fragment.requestBindInfo();
                    break;
                // Unknown step codes do nothing.
                default:
                    break;
            }
        }

    }

}
