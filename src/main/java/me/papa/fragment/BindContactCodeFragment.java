/*
 * Runs the second step of binding or verifying a mobile number. It shows the number passed in the
 * arguments, takes the SMS code the user types and checks it with VerifyMobileCodeRequest. A
 * CountDownTimer keeps the resend button disabled until the code limit has passed, measured from a
 * timestamp stored in Variables, and each successful resend restarts the full countdown. Once the
 * server accepts the code, bindSource picks what follows: a BindMobileRequest that marks the
 * number as bound, a hand-off of phone and code to a Qzone or Sina register screen, or a return of
 * both to the calling activity. The loading dialog is keyed by TAG, so one callback can dismiss
 * what another showed.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.VerifyMobileCodeRequest;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.http.ResponseMessage;
import me.papa.login.fragment.RegisterQzoneFragment;
import me.papa.login.fragment.RegisterSinaFragment;
import me.papa.api.request.BindMobileRequest;
import me.papa.model.ApiConstants;
import me.papa.model.NeverBinded;
import me.papa.service.UpdateDataService;
import me.papa.store.UserStore;
import me.papa.task.UploadContactTask;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;

public class BindContactCodeFragment extends BaseFragment {
    public static final String TAG = "BindContactCodeFragment";

    private String phoneNumber;
    /**
     * Holds the code last submitted, so the bind request and the register screens send the same
     * value the server just verified.
     */
    private String verifyCode;
    private TextView descriptionView;
    private TextView nextButton;
    private EditText codeInput;
    private TextView retryButton;
    /**
     * Seconds the user must wait before asking for another code; 60 unless ApiConstants supplies a
     * value in onCreate.
     */
    private int codeLimitSeconds = 60;
    private CodeCountDownTimer countDownTimer;

    private String username;
    private String avatar;
    private String description;
    /**
     * Selects the flow after a code is accepted: 1, 5 and 6 bind the number, 2 and 3 open a
     * register screen, and 4 returns the number and code to the caller; any other value, including
     * the default 0, does nothing further.
     */
    private int bindSource;

    /**
     * Focus, keyboard and caret are set 300 ms later through handler instead of directly inside
     * onCreateView; the caret goes to position 0.
     */
    private void focusInput(final EditText view) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                //请求获得焦点
                view.requestFocus();
                showKeyboard();
                view.setSelection(0);
            }
        }, 300);
    }

    private void setupEditorAction() {
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action submits; returning false leaves the event unconsumed, so the
                // IME still applies its default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitVerifyCode();
                }
                return false;
            }
        });
    }

    /**
     * Shared by the Go key and the next button. The text is stored in verifyCode before the
     * request is sent, and empty input only shows a toast without contacting the server.
     */
    private void submitVerifyCode() {
        verifyCode = codeInput.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            Toaster.toastShort(R.string.code_number_null);
        } else {
            new VerifyMobileCodeRequest(getActivity(), getLoaderManager(), new VerifyCodeCallback()).perform(phoneNumber, verifyCode);
        }
    }

    /**
     * Asks the server to send a new code to phoneNumber; SendCodeCallback restarts the countdown
     * when this succeeds.
     */
    private void resendVerifyCode() {
        new VerifyMobileRequest(getActivity(), getLoaderManager(), new SendCodeCallback()).perform(phoneNumber);
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {

            @Override
            public String getTitle() {
                return AppContext.getContext().getString(
                        R.string.bind_contact_code_title);
            }

            @Override
            public boolean showBackButton() {
                return true;
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_bind_mobile_step2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every argument is optional: a missing key leaves the string fields null and bindSource
        // at 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("phone_number")) {
                phoneNumber = arguments.getString("phone_number");
            }
            if (arguments.containsKey("bind_source")) {
                bindSource = arguments.getInt("bind_source");
            }
            if (arguments.containsKey("me.papa.fragment.ARGUMENT_EXTRA_USERNAME")) {
                username = arguments.getString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME");
            }
            if (arguments.containsKey("me.papa.fragment.ARGUMENT_EXTRA_AVATAR")) {
                avatar = arguments.getString("me.papa.fragment.ARGUMENT_EXTRA_AVATAR");
            }
            if (arguments.containsKey("me.papa.fragment.ARGUMENT_EXTRA_DESCRIPTION")) {
                description = arguments.getString("me.papa.fragment.ARGUMENT_EXTRA_DESCRIPTION");
            }
        }
        // Read here because onCreateView uses codeLimitSeconds to size the countdown; without
        // ApiConstants the 60 s default stays.
        ApiConstants apiConstants = ApiConstants.getApiConstants();
        if (apiConstants != null) {
            codeLimitSeconds = apiConstants.getMobile_verify_code_limit();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(getLayoutResource(), container, false);
        codeInput = (EditText) root.findViewById(R.id.verify_code);
        nextButton = (TextView) root.findViewById(R.id.do_next);
        descriptionView = (TextView) root.findViewById(R.id.verify_code_description);
        retryButton = (TextView) root.findViewById(R.id.do_retry);
        descriptionView.setText(String.format(getString(R.string.bind_contact_code_desc), phoneNumber + ""));
        setupEditorAction();

        /*手动输验证码*/
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVerifyCode();
            }
        });

        // Resumes a wait that began earlier: the remaining time is the limit minus the time
        // elapsed since the stored timestamp. Example: with a 60 s limit and a timestamp 20 000 ms
        // old, the timer runs 40 000 ms; if 60 s or more have passed, it runs the full 60 000 ms
        // again.
        long currentTimeStampFromDB = Variables.getCountDownTimeStamp();
        long currentTimeStamp = System.currentTimeMillis();
        long interval = currentTimeStamp - currentTimeStampFromDB;
        long intervalLimit = codeLimitSeconds * 1000;
        long countDownInterval = intervalLimit;

        if (interval < intervalLimit) {
            countDownInterval = intervalLimit - interval;
        }
        countDownTimer = new CodeCountDownTimer(countDownInterval, 1000);
        countDownTimer.start();
        // The button stays disabled until the timer's onFinish, however little time is left.
        retryButton.setEnabled(false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendVerifyCode();
            }
        });

        focusInput(codeInput);
        // The return value of super.onCreateView is ignored; root, inflated above, is the
        // fragment's view.
        super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }


    @Override
    public void onDestroy() {
        // Stops further ticks, which would otherwise keep writing to retryButton after the
        // fragment is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard that focusInput opened.
        hideKeyboard();
    }

    /**
     * Fires once a second and writes the whole seconds left into the retry label, so 40 500 ms
     * left shows 40. onFinish re-enables the button and restores the plain resend text.
     */
    private class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            retryButton.setEnabled(true);
            retryButton.setText(AppContext.getContext().getResources().getString(R.string.resend_code_number));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            retryButton.setText(String.format(AppContext.getContext().getResources().getString(R.string.resend_code_number_with_time), (millisUntilFinished / 1000)));
        }

    }

    /**
     * Handles the bind request sent for bindSource 1, 5 and 6 after the code is verified. It shows
     * no dialog of its own, but dismisses the one that VerifyCodeCallback's onRequestStart left
     * open.
     */
    private class BindMobileCallback extends AbstractApiCallbacks<NeverBinded> {

        @Override
        protected void onRequestFail(ApiResponse<NeverBinded> apiResponse) {
            super.onRequestFail(apiResponse);
            if (apiResponse != null && !TextUtils.isEmpty(apiResponse.getErrorDescription())) {
                Toaster.toastShort(apiResponse.getErrorDescription());
            }
        }

        @Override
        protected void onSuccess(NeverBinded neverBinded) {
            // Each case records the binding in Variables, BindFragment and UserStore before
            // leaving. Case 1 also forces a data update and returns the number to the caller.
            // Cases 5 and 6 first run UploadContactTask, then either return OK or open
            // InviteContactsFragment.
            switch (bindSource) {
                case 1:
                    Variables.setBindMobileStatus("Binded");
                    BindFragment.setReloadProfile();
                    UserStore.setBindMobile(true);
                    startUpdateDataService();
                    Intent intent = new Intent();
                    intent.putExtra("bind_mobile_number", phoneNumber);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    break;
                case 5:
                    Variables.setBindMobileStatus("Binded");
                    BindFragment.setReloadProfile();
                    UserStore.setBindMobile(true);
                    new UploadContactTask() {
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // The upload completes later, so the activity is touched only while
                            // the fragment is still resumed; otherwise no result is set.
                            if (isResumed()) {
                                Intent intent = new Intent();
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }
                    }.execute();
                    break;
                case 6:
                    Variables.setBindMobileStatus("Binded");
                    BindFragment.setReloadProfile();
                    UserStore.setBindMobile(true);
                    new UploadContactTask() {
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            if (isResumed()) {
                                FragmentUtils.navigateToInNewActivity(getActivity(), new InviteContactsFragment(), null);
                                getActivity().finish();
                            }
                        }
                    }.execute();
                    break;
            }
        }

        @Override
        public void onRequestFinished() {
            super.onRequestFinished();
            LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
        }
    }

    /**
     * Receives the server's verdict on the typed code. onRequestStart shows the loading dialog.
     * Failure, a rejected code and cases 2 and 3 dismiss it, while the bind path leaves it open
     * for BindMobileCallback to dismiss.
     */
    private class VerifyCodeCallback extends AbstractApiCallbacks<Boolean> {

        @Override
        protected void onSuccess(Boolean verifyResult) {
            if (verifyResult) {
                switch (bindSource) {
                    case 1:
                    case 5:
                    case 6:
                        new BindMobileRequest(getActivity(), getLoaderManager(), new BindMobileCallback()).submitMobileCode(phoneNumber, verifyCode);
                        break;
                    case 2:
                    case 3:
                        // The dialog is dismissed first. Navigation is posted to handler only
                        // while the fragment is resumed, and the current activity finishes after
                        // the register screen is opened.
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
                        if (isResumed()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Forwards the phone number and verified code, plus each
                                    // non-empty profile extra received in onCreate, under the same
                                    // keys it arrived with.
                                    Bundle args = new Bundle();
                                    args.putString("me.papa.fragment.ARGUMENT_EXTRA_PHONE", phoneNumber);
                                    args.putString("me.papa.fragment.ARGUMENT_EXTRA_VERIFY_CODE", verifyCode);
                                    if (!TextUtils.isEmpty(username)) {
                                        args.putString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME", username);
                                    }

                                    if (!TextUtils.isEmpty(avatar)) {
                                        args.putString("me.papa.fragment.ARGUMENT_EXTRA_AVATAR", avatar);
                                    }

                                    if (!TextUtils.isEmpty(description)) {
                                        args.putString("me.papa.fragment.ARGUMENT_EXTRA_DESCRIPTION", description);
                                    }

                                    if (bindSource == 2) {
                                        FragmentUtils.navigateToInNewActivity(getActivity(), new RegisterQzoneFragment(), args);
                                    } else if (bindSource == 3) {
                                        FragmentUtils.navigateToInNewActivity(getActivity(), new RegisterSinaFragment(), args);
                                    }
                                    getActivity().finish();
                                }
                            });
                        }
                        break;
                    case 4:
                        // Returns the verified number and code to the calling activity under
                        // phone_number and code_number.
                        Intent codeIntent = new Intent();
                        codeIntent.putExtra("phone_number", phoneNumber);
                        codeIntent.putExtra("code_number", verifyCode);
                        getActivity().setResult(Activity.RESULT_OK, codeIntent);
                        getActivity().finish();
                        break;
                }

            } else {
                // A false verdict means the code was rejected; the screen stays open so the user
                // can correct it.
                LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
                Toaster.toastShort(AppContext.getContext().getResources().getString(R.string.code_number_valid));
            }
        }

        @Override
        protected void onRequestFail(ApiResponse<Boolean> apiResponse) {
            LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
            if (apiResponse != null && !TextUtils.isEmpty(apiResponse.getErrorDescription())) {
                Toaster.toastShort(apiResponse.getErrorDescription());
            }
        }

        @Override
        public void onRequestStart() {
            LoadingDialogFragment.newInstance(R.string.waiting).showLoading(getFragmentManager(), TAG);
        }
    }

    /**
     * On success it replaces countDownTimer with a new full-length countdown and disables the
     * button again. On failure it shows the server message and re-enables the button so the user
     * can retry at once.
     */
    private class SendCodeCallback extends AbstractApiCallbacks<String> {

        @Override
        protected void onSuccess(String result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    retryButton.setEnabled(false);
                    countDownTimer = new CodeCountDownTimer(
                            codeLimitSeconds * 1000, 1000);
                    countDownTimer.start();
                }
            });
        }

        @Override
        protected void onRequestFail(ApiResponse<String> response) {
            ResponseMessage.show(response);
            retryButton.setEnabled(true);
            retryButton.setText(AppContext.getContext().getResources()
                    .getString(R.string.resend_code_number));
        }

        @Override
        public void onRequestFinished() {
            super.onRequestFinished();
            LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
        }

        @Override
        public void onRequestStart() {
            super.onRequestStart();
            LoadingDialogFragment.newInstance(R.string.waiting).showLoading(getFragmentManager(), TAG);
        }
    }

    /**
     * Starts UpdateDataService with force_update set; only bindSource 1 calls this after a
     * successful bind.
     */
    private void startUpdateDataService() {
        Intent service = new Intent(AppContext.getContext(), UpdateDataService.class);
        service.putExtra("force_update", true);
        AppContext.getContext().startService(service);
    }
}
