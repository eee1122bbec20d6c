/*
 * Drives sign-up with a Sina Weibo account as a chain of steps run by RegisterCompleteCallbacks:
 * register with the stored Sina token, log in with it, bind a phone if both number and code were
 * given, then load the profile. Each of the four overridden hooks starts one step. The token is
 * kept in registerValueOne, so later steps and the final screen can read it. After
 * followChannelsAndSavePrefs, the upload task opens RegisterRecommendFragment with source "weibo"
 * and that token, then finishes this activity.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import me.papa.api.request.BindMobileRequest;
import me.papa.api.request.RegisterSinaRequest;
import me.papa.api.request.SinaLoginRequest;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.task.UploadDataTask;
import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;

public class RegisterSinaFragment extends RegisterBaseFragment {

    /**
     * Set in the register step and null before it.
     */
    public RegisterSinaRequest registerRequest;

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
        super.followChannelsAndSavePrefs();
        // bindPending is read at this moment and handed to the upload task as its only argument.
        new UploadAndContinueTask(this).execute(new Boolean[]{Boolean.valueOf(bindPending)});
    }

    static final class UploadAndContinueTask extends UploadDataTask {

        final RegisterSinaFragment fragment;

        @Override
        protected final void finishUpload(Void result) {
            // The flow moves on only while the fragment is resumed and attached; otherwise nothing
            // follows the upload here.
            if (fragment.isResumed() && fragment.getActivity() != null)
                fragment.handler.post(new OpenRecommendRunnable(this));
        }

        UploadAndContinueTask(RegisterSinaFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected final void onPostExecute(Object result) {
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
            LoadingDialog.dismissLoading();
            Bundle bundle = new Bundle();
            // RegisterRecommendFragment reads these keys. "weibo" makes it start the Sina sync
            // setup with this token and lets its finish button send the invite choice.
            bundle.putString("register_source", "weibo");
            bundle.putString("sina_access_token", task.fragment.registerValueOne);
            FragmentUtils.navigateToInNewActivity(task.fragment.getActivity(), new RegisterRecommendFragment(), bundle);
            // Finishing takes the sign-up screen off the back stack.
            task.fragment.getActivity().finish();
        }
    }

    public static class RegisterCompleteCallbacks {

        /**
         * Step codes: each instance runs one step on execute and is then dropped.
         */
        static final int STEP_REGISTER = 0;
        static final int STEP_LOGIN = 1;
        static final int STEP_CHECK_BIND = 2;
        static final int STEP_SAVE_PREF = 3;
        static final int STEP_FETCH_PROFILE = 4;

        final RegisterSinaFragment fragment;
        private final int step;

        public RegisterCompleteCallbacks(RegisterSinaFragment fragment, int step) {
            this.fragment = fragment;
            this.step = step;
        }

        public final void execute() {
            switch (step) {
                case STEP_REGISTER:
                    // The token is taken from the stored account when one loads, and a token
                    // already in registerValueOne survives when none does. An empty token sends
                    // nothing, so the flow halts.
                    SinaWeiboAccount account = SinaWeiboAccount.load(fragment.getActivity());
                    if (account != null) {
                        fragment.registerValueOne = account.getAccessToken();
                    }
                    if (!TextUtils.isEmpty(fragment.registerValueOne)) {
                        fragment.registerRequest = new RegisterSinaRequest(fragment.getActivity(), fragment.getLoaderManager(),
                            new RegisterBaseFragment$RegisterCallback(fragment, 0));
                        // avatarMissing selects the request without the avatar; otherwise
                        // avatarPath goes with it.
                        if (fragment.avatarMissing) {
                            fragment.registerRequest.registerSina(fragment.accessToken, fragment.registerValueOne, fragment.username,
                                fragment.description);
                        } else {
                            fragment.registerRequest.registerSinaWithAvatar(fragment.accessToken, fragment.registerValueOne,
                                fragment.username, fragment.description, fragment.avatarPath);
                        }

                    }
                    break;
                // Without a token, no login is sent and no later hook runs.
                case STEP_LOGIN:
                    // 登陆
                    if (!TextUtils.isEmpty(fragment.registerValueOne)) {
                        new SinaLoginRequest(fragment.getActivity(), fragment.getLoaderManager(),
                            new RegisterBaseFragment$RegisterLoginCallbacks(fragment)).loginWithToken(fragment.registerValueOne);
                    }
                    break;
                case STEP_CHECK_BIND:
                    // Both phone and code must be non-empty to bind; otherwise the bind is skipped
                    // and onBindMobileDone moves on at once.
                    if (!TextUtils.isEmpty(fragment.phone) && !TextUtils.isEmpty(fragment.verifyCode)) {
                        // 绑定手机
                        new BindMobileRequest(fragment.getActivity(), fragment.getLoaderManager(),
                            new RegisterBaseFragment$BindMobileCallback(fragment)).submitMobileCode(fragment.phone,
                            fragment.verifyCode);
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
                // Unknown codes do nothing.
                default:
                    break;
            }
        }

    }

}
