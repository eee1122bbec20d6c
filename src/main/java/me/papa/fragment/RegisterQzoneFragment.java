/*
 * Drives sign-up with a Qzone account through the same four hooks as the other register fragments,
 * each running one numbered step of RegisterQzoneCompleteCallbacks: 0 registers, 1 logs in with
 * the Qzone token, 2 binds a phone, 3 loads the profile. From step 0 on, the Qzone access token
 * and open id are kept in registerValueTwo and registerValueThree, and later steps and the final
 * screen read them from there. After followChannelsAndSavePrefs, the upload task opens
 * RegisterRecommendFragment with both values and finishes this activity.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import me.papa.api.request.BindMobileRequest;
import me.papa.api.request.QzoneLoginRequest;
import me.papa.api.request.RegisterQzoneRequest;
import me.papa.qzone.QzoneAccount;
import me.papa.task.UploadDataTask;
import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;

public class RegisterQzoneFragment extends RegisterBaseFragment {

    /**
     * Set in step 0 and null until then.
     */
    public RegisterQzoneRequest registerRequest;

    @Override
    protected final void onInputValid() {
        // The raw step codes 0 to 3 match STEP_REGISTER to STEP_SAVE_PREF in the mobile and Sina
        // fragments.
        new RegisterQzoneCompleteCallbacks(this, 0).execute();
    }

    @Override
    protected final void onTokenSaved() {
        new RegisterQzoneCompleteCallbacks(this, 1).execute();
    }

    @Override
    protected final void onLoginDone() {
        new RegisterQzoneCompleteCallbacks(this, 2).execute();
    }

    @Override
    protected final void onBindMobileDone() {
        new RegisterQzoneCompleteCallbacks(this, 3).execute();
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

    /**
     * One sign-up step per instance, as in the Sina and mobile flows, with the account identified
     * by the stored Qzone token and open id.
     */
    private static final class RegisterQzoneCompleteCallbacks {
        private final RegisterQzoneFragment fragment;
        private final int step;

        RegisterQzoneCompleteCallbacks(RegisterQzoneFragment fragment, int step) {
            this.fragment = fragment;
            this.step = step;
        }

        final void execute() {
            switch (step) {
                case 0:
                    // Without a stored Qzone account, no request is sent and the flow halts here.
                    QzoneAccount account = QzoneAccount.load(fragment.getActivity());
                    if (account != null) {
                        fragment.registerValueTwo = account.getAccessToken();
                        fragment.registerValueThree = account.getOpenId();
                    }
                    // The test is on the field, not on the account. A token left in
                    // registerValueTwo from an earlier tap still lets registration go ahead when
                    // no account loads.
                    if (!TextUtils.isEmpty(fragment.registerValueTwo)) {
                        fragment.registerRequest = new RegisterQzoneRequest(fragment.getActivity(), fragment.getLoaderManager(),
                                new RegisterBaseFragment$RegisterCallback(fragment, 0));
                        // avatarMissing picks the request without the avatar path; otherwise
                        // avatarPath is uploaded with the rest.
                        if (fragment.avatarMissing) {
                            fragment.registerRequest.registerQzone(fragment.accessToken, fragment.registerValueTwo,
                                    fragment.registerValueThree, fragment.username, fragment.description);
                        } else {
                            fragment.registerRequest.registerQzoneWithAvatar(fragment.accessToken, fragment.registerValueTwo,
                                    fragment.registerValueThree, fragment.username, fragment.description, fragment.avatarPath);
                        }
                    }
                    break;
                case 1:
                    // With no token, nothing is sent and no later hook runs.
                    if (!TextUtils.isEmpty(fragment.registerValueTwo)) {
                        new QzoneLoginRequest(fragment.getActivity(), fragment.getLoaderManager(),
                                new RegisterBaseFragment$RegisterLoginCallbacks(fragment)).submitToken(fragment.registerValueTwo,
                                fragment.registerValueThree);
                    }
                    break;
                case 2:
                    // A phone and code given at sign-up are bound; otherwise the flow goes on.
                    if (!TextUtils.isEmpty(fragment.phone) && !TextUtils.isEmpty(fragment.verifyCode)) {
                        new BindMobileRequest(fragment.getActivity(), fragment.getLoaderManager(),
                                new RegisterBaseFragment$BindMobileCallback(fragment)).submitMobileCode(fragment.phone,
                                fragment.verifyCode);
                    } else {
                        fragment.onBindMobileDone();
                    }
                    break;
                case 3:
                    fragment.loadProfile();
                    break;
                default:
                    // Unknown codes do nothing.
                    break;
            }
        }
    }

    static final class UploadAndContinueTask extends UploadDataTask {

        final RegisterQzoneFragment fragment;

        @Override
        protected final void finishUpload(Void result) {
            // The flow moves on only if the fragment is still resumed and attached when the upload
            // ends.
            if (fragment.isResumed() && fragment.getActivity() != null)
                fragment.handler.post(new OpenRecommendRunnable(this));
        }

        UploadAndContinueTask(RegisterQzoneFragment fragment) {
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
            // RegisterRecommendFragment.onCreate reads these three keys, and "qqweibo" makes it
            // call shareUtil.onQqRegister with the token and open id.
            bundle.putString("register_source", "qqweibo");
            bundle.putString("qzone_access_token", task.fragment.registerValueTwo);
            bundle.putString("qzone_open_id", task.fragment.registerValueThree);
            FragmentUtils.navigateToInNewActivity(task.fragment.getActivity(), new RegisterRecommendFragment(), bundle);
            // Finishing here takes the sign-up screen off the back stack.
            task.fragment.getActivity().finish();
        }
    }

}
