/*
 * Collects a password and an SMS verification code for a phone number and submits them, with
 * behaviour chosen by the integer bindSource read from the arguments. onCreate reads the phone
 * number, bindSource and server limits. onCreateView builds the form and a resend countdown, and
 * onActivityCreated may then request a code right away. Submission hashes the password and calls
 * either the code-verification or the password-reset request; VerifyCodeCallbacks answers both and
 * then opens a registration screen, logs in through LoginCallbacks, or goes back. A send timestamp
 * kept in Variables lets a countdown still running when the screen is recreated resume instead of
 * sending another code.
 */
package me.papa.login.fragment;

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
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.PasswordMobileCodeRequest;
import me.papa.api.request.PasswordMobileResetRequest;
import me.papa.api.request.VerifyMobileCodeRequest;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.fragment.RecommendBindThirdPartyFragment;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.utils.AfterLoginUtil;
import me.papa.model.ApiConstants;
import me.papa.model.OAuthToken;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

/**
 * 手机注册、登录或设置密码时填写密码和验证码
 */
public class FillInPasswordFragment extends BaseFragment {

    private EditText verifyCodeInput, passwordInput;

    private String phoneNumber;

    private String verifyCode;
    private String password;
    private TextView nextButton, retryButton;

    /**
     * Resend countdown length in seconds. onCreate replaces it with the server value when
     * ApiConstants is available. Example: 60 gives a 60000 ms timer.
     */
    private int verifyCodeLimit = 60; // 验证码倒计时时间

    /**
     * Replaced by a fresh timer each time a code is sent; onDestroy cancels whichever timer is
     * current.
     */
    private ResendCountDownTimer countDownTimer;

    /* 上次倒计时尚未结束时, 不需要再请求一次验证码接口 */
    private boolean skipNextRequest;
    /**
     * When true, a verified registration goes directly to RegisterMobileFragment instead of
     * RecommendBindThirdPartyFragment.
     */
    private boolean notShowSinaOnReg;

    /**
     * Chooses the flow. It comes from the bind_source argument and stays 0 if that is absent. 0
     * matches no case, so submission uses the verification request and success takes the default
     * branch.
     */
    int bindSource;

    /**
     * Both the dismiss and the toast are posted through handler rather than run inline, as the
     * other callbacks here do for UI work.
     */
    private void showErrorAndDismissLoading(final int resId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                Toaster.toastLong(resId);
            }
        });
    }

    /**
     * Focus is set only after a 400 ms delay. The field is made focusable first because
     * requestFocus has no effect on a view that is not focusable.
     */
    private void focusInputDelayed(final EditText editText) {

        handler.postDelayed(new Runnable() {

            @Override public void run() {

                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                showKeyboard();
            }
        }, 400);

    }

    /**
     * Handles the phone login started after a successful password reset (bindSource 9 or 10).
     */
    private class LoginCallbacks extends AbstractApiCallbacks<OAuthToken> {

        @Override
        protected void onError(ApiResponse<OAuthToken> response) {
            super.onError(response);

            // A null response shows the not-exist message and finishes the activity. Any other
            // error only shows a login failure.
            if (response == null) {
                showErrorAndDismissLoading(R.string.mobile_not_exist);
                getActivity().finish();
            } else {
                showErrorAndDismissLoading(R.string.login_failed);
            }

        }

        @Override
        protected void onSuccess(OAuthToken authToken) {

            // Old login data is cleared before the new token is saved to preferences and stored as
            // a cookie, and then push is registered.
            AuthHelper.getInstance().clearLogin();

            String token = authToken.getOAuthTokenSerialized();
            Preferences.getInstance().saveOAuthToken(token);

            AuthHelper.getInstance().saveTokenCookie(authToken);
            PushService.getInstance().registPush();
            // Post-login setup through AfterLoginUtil runs only while attached to an activity. Its
            // success dismisses the loading dialog. On failure, the error is shown only if the
            // fragment is still resumed.
            if(getActivity() != null){
                new AfterLoginUtil(getActivity(), getLoaderManager(), new AfterLoginUtil.AfterLoginListener() {
                    @Override
                    public void onSuccess() {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                    }

                    @Override
                    public void onFail() {
                        if (isResumed()) {
                            showErrorAndDismissLoading(R.string.login_failed);
                        }
                    }
                }).init();
            }

        }
    }

    /**
     * Shared result handler for both submit requests. A true result routes by bindSource; false
     * dismisses the dialog and shows an invalid-code message.
     */
    private class VerifyCodeCallbacks extends AbstractApiCallbacks<Boolean> {

        @Override
        public void onRequestStart() {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    LoadingDialogFragment.newInstance(R.string.waiting).showLoading(
                            getFragmentManager(), pageName);
                }
            });

        }

        @Override
        protected void onSuccess(Boolean result) {
            if (result) {
                switch (bindSource) {
                    // 注册
                    case 7:
                    case 11:
                        // Both branches pass the same three values under identical keys, with the
                        // password already MD5-hashed. Only the target fragment differs, and the
                        // activity is finished afterwards either way.
                        if (notShowSinaOnReg) {
                            Bundle args = new Bundle();
                            args.putString("me.papa.fragment.ARGUMENT_EXTRA_PASSWORD", password);
                            args.putString("me.papa.fragment.ARGUMENT_EXTRA_PHONE", phoneNumber);
                            args.putString("me.papa.fragment.ARGUMENT_EXTRA_VERIFY_CODE", verifyCode);

                            FragmentUtils.navigateToInNewActivity(getActivity(),
                                    new RegisterMobileFragment(), args);
                        } else {

                            Bundle bundle = new Bundle();
                            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_PASSWORD", password);
                            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_PHONE", phoneNumber);
                            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_VERIFY_CODE", verifyCode);

                            LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                            FragmentUtils.navigateToInNewActivity(getActivity(),
                                    new RecommendBindThirdPartyFragment(), bundle);
                        }
                        getActivity().finish();
                        break;
                    // 重置密码后直接登录
                    case 9:
                    case 10:
                        // Logs in with the phone number and hashed password. The loading dialog
                        // stays up until LoginCallbacks dismisses it.
                        new MobileLoginRequest(getActivity(), getLoaderManager(),
                                new LoginCallbacks()).perform(phoneNumber,
                                password);
                        break;
                    // 设置密码后返回
                    case 12:

                        // The toast is shown at once, while dismissing the dialog and going back
                        // are posted through handler.
                        Toaster.toastShort(R.string.setting_mobile_password_success);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                                getActivity().onBackPressed();
                            }
                        });

                        break;
                    default:
                        break;
                }
            } else {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                        Toaster.toastShort(AppContext.getString(R.string.code_number_valid));
                    }
                });

            }
        }

        @Override
        protected void onError(final ApiResponse<Boolean> response) {

            // The dialog is always dismissed. A toast appears only when the response carries a
            // non-empty error description.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                    if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                        Toaster.toastShort(response.getErrorDescription());
                    }
                }
            });

        }

    }

    /**
     * 发送验证码
     */
    private class SendCodeCallbacks extends AbstractApiCallbacks<String> {

        /**
         * No loading dialog is shown for bindSource 11, where onActivityCreated sends the code
         * automatically on entry. onRequestFinished applies the same check, so show and dismiss
         * stay paired.
         */
        @Override public void onRequestStart() {

            if (bindSource != 11) {
                handler.post(new Runnable() {

                    @Override public void run() {
                        LoadingDialogFragment.newInstance(R.string.waiting)
                                .showLoadingAllowingStateLoss(
                                        getFragmentManager(), pageName);
                    }
                });

            }

        }

        @Override
        protected void onSuccess(String result) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Restarts the countdown from the full limit. The old timer is cancelled and
                    // the resend button disabled, and the start time is saved so a recreated
                    // screen can resume it. Example: a limit of 60 gives 60000 ms with one tick
                    // per second.
                    retryButton.setEnabled(false);
                    countDownTimer.cancel();
                    countDownTimer = new ResendCountDownTimer(verifyCodeLimit * 1000, 1 * 1000);
                    countDownTimer.start();
                    // 记录下倒计时开始时间
                    Variables.setCountDownTimeStamp(System.currentTimeMillis());
                }
            });

        }

        @Override
        protected void onError(final ApiResponse<String> response) {

            // Unlike the success path, this runs directly without handler.post. The timer is
            // stopped and resend is re-enabled so the user can try again at once.
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastShort(response.getErrorDescription());

            }
            countDownTimer.cancel();
            retryButton.setEnabled(true);
            retryButton.setText(AppContext.getString(R.string.resend_code_number));

        }

        @Override public void onRequestFinished() {

            if (bindSource != 11) {
                handler.post(new Runnable() {

                    @Override public void run() {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                    }
                });

            }

        }

    }

    /**
     * 重置密码的发验证码请求
     */
    private class ResetPasswordCodeCallbacks extends AbstractApiCallbacks<Boolean> {

        /**
         * Same pattern as SendCodeCallbacks, but the dialog is skipped for bindSource 10, one of
         * the two values for which onActivityCreated requests a code on entry.
         */
        @Override public void onRequestStart() {

            if (bindSource != 10) {
                handler.post(new Runnable() {

                    @Override public void run() {
                        LoadingDialogFragment.newInstance(R.string.waiting)
                                .showLoadingAllowingStateLoss(getFragmentManager(), pageName);
                    }
                });

            }

        }

        @Override
        protected void onSuccess(Boolean result) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    retryButton.setEnabled(false);
                    countDownTimer.cancel();
                    countDownTimer = new ResendCountDownTimer(verifyCodeLimit * 1000, 1 * 1000);
                    countDownTimer.start();
                    // 记录下倒计时开始时间
                    Variables.setCountDownTimeStamp(System.currentTimeMillis());
                }
            });

        }

        @Override
        protected void onError(final ApiResponse<Boolean> response) {

            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastShort(response.getErrorDescription());

            }
            // Cancelling also stops any onFinish from later re-setting the label, so the button
            // text set here stays.
            countDownTimer.cancel();
            retryButton.setEnabled(true);
            retryButton.setText(AppContext.getString(R.string.resend_code_number));

        }

        @Override public void onRequestFinished() {

            if (bindSource != 10) {
                handler.post(new Runnable() {

                    @Override public void run() {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                    }
                });

            }

        }

    }

    /**
     * Drives the resend button: each tick shows the whole seconds left, and finishing re-enables
     * the button and restores the plain label.
     */
    private class ResendCountDownTimer extends CountDownTimer {

        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override public void onFinish() {

            retryButton.setEnabled(true);
            retryButton.setText(AppContext.getString(R.string.resend_code_number));
        }

        @Override public void onTick(long millisUntilFinished) {

            // Integer division truncates, so 45300 ms left shows 45.
            retryButton.setText(AppContext.getString(R.string.resend_code_number_with_time,
                    millisUntilFinished / 1000));
        }

    }

    /**
     * Next on the password field moves focus to the code field, and Go on the code field submits.
     * Both listeners return false, so the default IME handling still runs.
     */
    private void bindEditorListeners() {

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    verifyCodeInput.setFocusable(true);
                    verifyCodeInput.requestFocus();
                    verifyCodeInput.setFocusableInTouchMode(true);
                }
                return false;
            }
        });

        verifyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitPasswordForm();
                }
                return false;
            }
        });
    }

    /**
     * Validates in order: the trimmed password is non-empty, Utils.isPasswordValid accepts it, and
     * the code is non-empty. The first failure shows a toast and stops. The trimmed password is
     * then MD5-hashed and kept in password, so only the hash is sent or forwarded.
     */
    private void submitPasswordForm() {

        verifyCode = verifyCodeInput.getText().toString();

        String strPwd = passwordInput.getText().toString().trim();

        if (TextUtils.isEmpty(strPwd)) {
            Toaster.toastShort(R.string.login_password_null);
            return;
        }

        if (!Utils.isPasswordValid(strPwd)) {
            Toaster.toastShort(R.string.password_valid);
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            Toaster.toastShort(R.string.code_number_null);
            return;
        }

        password = Utils.stringToMD5(strPwd);
        // An empty hash aborts without any message.
        if (TextUtils.isEmpty(password)) {
            return;
        }

        // bindSource 9, 10 and 12 send the code and new password to the reset request. Every other
        // value only verifies the code here.
        if (bindSource != 9 && bindSource != 10
                && bindSource != 12) {
            new VerifyMobileCodeRequest(getActivity(), getLoaderManager(), new VerifyCodeCallbacks())
                    .perform(phoneNumber, verifyCode);
        } else {
            new PasswordMobileResetRequest(getActivity(), getLoaderManager(),
                    new VerifyCodeCallbacks()).perform(phoneNumber, verifyCode, password);
        }

    }

    /**
     * Uses the same bindSource split as submission to choose which send-code request and callbacks
     * handle a retry.
     */
    private void resendCode() {

        if (bindSource != 9 && bindSource != 10
                && bindSource != 12) {
            new VerifyMobileRequest(getActivity(), getLoaderManager(), new SendCodeCallbacks())
                    .perform(phoneNumber);
        } else {
            new PasswordMobileCodeRequest(getActivity(), getLoaderManager(),
                    new ResetPasswordCodeCallbacks()).perform(phoneNumber);
        }

    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {

        return new StandardActionBar() {

            @Override
            public String getTitle() {
                String title = "";
                // 7 and 11 show the registration title; every other value, including 0, shows the
                // set-password title.
                switch (bindSource) {
                    case 7:
                    case 11:
                        title = AppContext.getString(R.string.new_register);
                        break;
                    default:
                        title = AppContext.getString(R.string.set_the_password);
                        break;
                }
                return title;
            }

            @Override
            public boolean showBackButton() {
                return Boolean.TRUE;
            }

        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_fill_in_password_and_code;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView runs before this, so a countdown it resumed has already set
        // skipNextRequest. That suppresses the automatic send once and resets the flag. Otherwise
        // bindSource 10 and 12 request a reset code and 11 a registration code, while other values
        // send nothing until resend is used.
        if (skipNextRequest) {
            skipNextRequest = false;
        } else if (bindSource == 10 || bindSource == 12) {
            // 触发设置密码的发验证码接口
            new PasswordMobileCodeRequest(getActivity(), getLoaderManager(),
                    new ResetPasswordCodeCallbacks()).perform(phoneNumber);
        } else if (bindSource == 11) {
            // 如果是注册入口
            new VerifyMobileRequest(getActivity(), getLoaderManager(), new SendCodeCallbacks())
                    .perform(phoneNumber);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argument = getArguments();
        // Missing keys leave phoneNumber null and bindSource 0.
        if (argument != null) {
            if (argument.containsKey("phone_number")) {
                phoneNumber = argument.getString("phone_number");

            }
            if (argument.containsKey("bind_source")) {
                bindSource = argument.getInt("bind_source");
            }
        }
        ApiConstants constants = ApiConstants.getApiConstants();
        // Without server constants, the default 60-second limit and a false flag remain.
        if (constants != null) {
            verifyCodeLimit = constants.getMobile_verify_code_limit();
            notShowSinaOnReg = constants.getNot_show_sina_on_mobile_reg();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResource(), container, false);

        passwordInput = (EditText)view.findViewById(R.id.password);

        verifyCodeInput = (EditText)view.findViewById(R.id.verify_code);

        nextButton = (TextView)view.findViewById(R.id.do_next);
        retryButton = (TextView)view.findViewById(R.id.do_retry);
        // Starts disabled; the countdown's onFinish enables it.
        retryButton.setEnabled(false);

        bindEditorListeners();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordForm();
            }
        });

        // 上次倒计时尚未结束时, 继续剩余的倒计时
        long now = System.currentTimeMillis();
        // diff is the time since the last recorded send. Example: a 60 s limit and a send 20 s ago
        // give diff 20000 < 60000, so the timer runs 40000 ms and the automatic send is skipped.
        // Otherwise a full-length timer starts with no skip, and the button stays disabled until
        // it ends.
        long diff = now - Variables.getCountDownTimeStamp();
        long millis = verifyCodeLimit * 1000;
        if (diff < millis) {
            millis = millis - diff;
            skipNextRequest = true;
        }
        countDownTimer = new ResendCountDownTimer(millis, 1 * 1000);
        countDownTimer.start();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });

        // The base result is ignored; the view inflated here is the one returned.
        super.onCreateView(inflater, container, savedInstanceState);

        // 延迟聚焦验证码输入框并弹出键盘
        focusInputDelayed(verifyCodeInput);

        return view;

    }

    @Override
    public void onDestroy() {
        // Stops the current timer so its ticks no longer update retryButton after the fragment is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Hides any keyboard opened by the delayed focus when the screen leaves the foreground.
        super.onPause();
        hideKeyboard();
    }

}
