/*
 * Signs a user into Sina Weibo with an account and password using the OAuth2 password grant. It
 * hands the access token, uid and expiry back to the calling activity in a RESULT_OK intent. The
 * login button and the keyboard Go action run the same steps: check the fields, take the
 * clickLock, remember the account, show a loading dialog and POST the credentials through
 * HttpManager. The ThirdPartyListener parses the JSON reply into WeiboAccessTokenInfo. A reply
 * with both a token and a uid is saved through SinaWeiboAccount and the activity finishes, while
 * failures show a message and most are reported through SendReport. LoginTextWatcher and a focus
 * listener keep the account field's clear button up to date.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.model.WeiboAccessTokenInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.HttpManager.ThirdPartyListener;
import me.papa.thirdparty.ThirdParams;
import me.papa.utils.LoadingDialog;
import me.papa.utils.SendReport;
import me.papa.utils.Toaster;
import me.papa.utils.WeiboErrorUtil;

public class LoginSinaFragment extends BaseFragment {
    AutoCompleteTextView accountInput;
    EditText passwordInput;
    ImageView clearButton;
    private TextView loginButton;

    /**
     * Set when a token request is sent and cleared first in both HttpManager callbacks.
     * onCreateView also resets it, so a new view starts unlocked.
     */
    private boolean clickLock;

    /**
     * Optional label taken from the login_button_text argument. When it is null or empty, the
     * layout's own label stays.
     */
    private String loginButtonText;

    final String getAccount() {
        return accountInput.getText().toString();
    }

    final String getPassword() {
        return passwordInput.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("login_button_text")) {
            loginButtonText = arguments.getString("login_button_text");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_login_sina, container, false);

        // The account remembered by the last login attempt. A null value leaves the field as the
        // layout defines it.
        String sinaWeiboName = Preferences.getInstance(getActivity()).getUserAccount();
        // Both fields share one watcher. It only acts while the account field has focus, so typing
        // a password changes nothing.
        LoginTextWatcher textWatcher = new LoginTextWatcher(this);

        accountInput = (AutoCompleteTextView) contentView.findViewById(R.id.account_input);
        if (sinaWeiboName != null) {
            accountInput.setText(sinaWeiboName);
        }
        // The watcher is added after the prefill, so setting the saved account does not trigger
        // it.
        accountInput.addTextChangedListener(textWatcher);
        accountInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                // Reads accountInput.isFocused() instead of hasFocus and shows the button on focus
                // whether or not the field has text. The watcher then hides it if the text becomes
                // empty.
                if (accountInput.isFocused()) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        clearButton = (ImageView) contentView.findViewById(R.id.clear_btn);
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                accountInput.setText("");
            }
        });

        passwordInput = (EditText) contentView.findViewById(R.id.password_input);
        passwordInput.addTextChangedListener(textWatcher);
        loginButton = (TextView) contentView.findViewById(R.id.login_button);
        // The argument label replaces the layout text only when it is non-empty.
        if (!TextUtils.isEmpty(loginButtonText)) {
            loginButton.setText(loginButtonText);
        }
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                // An empty account reuses the login_phone_null message used by the phone login.
                // The password is checked second.
                if (TextUtils.isEmpty(getAccount())) {
                    Toaster.showShort(getActivity(), R.string.login_phone_null);
                } else if (TextUtils.isEmpty(getPassword())) {
                    Toaster.showShort(getActivity(), R.string.login_password_null);
                } else {
                    if (isClickLock()) {
                        return;
                    }
                    setClickLock(true);
                    // The account is saved before any reply arrives, so a failed attempt still
                    // fills it in on the next visit.
                    Preferences.getInstance(getActivity()).saveUserAccount(getAccount());

                    // The dialog stays up until a callback dismisses it, either directly or
                    // through showLoginError.
                    LoadingDialog.showLoadingResId(getActivity(), R.string.logining);
                    // Password grant: the app's client id and secret and the user's own Weibo name
                    // and password are sent as parameters of a POST to Weibo's OAuth2 access-token
                    // endpoint.
                    ThirdParams params = new ThirdParams();
                    params.add("client_id", "YOUR_WEIBO_CLIENT_ID");
                    params.add("client_secret", "YOUR_WEIBO_CLIENT_SECRET");
                    params.add("grant_type", "password");
                    params.add("username", getAccount());
                    params.add("password", getPassword());
                    HttpManager.request(getActivity(), "https://api.weibo.com/oauth2/access_token", params, null, "POST", new ThirdPartyListener() {
                        @Override
                        public void onError(Exception e) {
                            // Network or transport failure: the lock is released, the generic
                            // auth-failure toast is shown, and the exception is reported with a
                            // fixed description.
                            setClickLock(false);
                            showLoginError();
                            SendReport.loginErrReport(e, getResources().getString(R.string.sina_login_report_exception));
                        }

                        @Override
                        public void onSuccess(String result) {
                            // The lock is released first, so every outcome below frees the button
                            // for another try.
                            setClickLock(false);
                            if (result != null) {
                                WeiboAccessTokenInfo accessTokenInfo = null;
                                try {
                                    // The reply is trimmed before parsing. An IOException is only
                                    // reported, which leaves accessTokenInfo null so that the
                                    // showLoginError branch below runs.
                                    accessTokenInfo = CustomObjectMapper.getInstance(getActivity()).readValue(result.trim(), WeiboAccessTokenInfo.class);
                                } catch (IOException e) {
                                    SendReport.loginErrReport(getResources().getString(R.string.sina_login_report_json));
                                }

                                if (accessTokenInfo != null) {
                                    String accessToken = accessTokenInfo.getAccess_token();
                                    long expiresIn = accessTokenInfo.getExpires_in();
                                    String uid = accessTokenInfo.getUid();

                                    // Both the token and the uid must be non-empty, while
                                    // expiresIn is passed on without a check. The three values go
                                    // back to the caller under the extra keys below, and then the
                                    // host activity finishes.
                                    if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(uid)) {
                                        SinaWeiboAccount.save(getActivity(), accessToken, expiresIn);
                                        SinaWeiboAccount.saveUid(getActivity(), uid);
                                        LoadingDialog.dismissLoading();

                                        Intent intent = new Intent();
                                        intent.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN", accessToken);
                                        intent.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_WEIBO_UID", uid);
                                        intent.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_EXPIRES_IN", expiresIn);
                                        getActivity().setResult(Activity.RESULT_OK, intent);
                                        getActivity().finish();
                                    }

                                    // Code 21325 is shown through WeiboErrorUtil without a report.
                                    // Any other non-zero code is shown and also reported along
                                    // with the raw response text.
                                    int errCode = accessTokenInfo.getError_code();
                                    if (errCode == 21325) {
                                        WeiboErrorUtil.showError(getActivity(), errCode);
                                    } else if (errCode != 0) {
                                        WeiboErrorUtil.showError(getActivity(), errCode);
                                        SendReport.loginErrReport(getResources().getString(R.string.sina_login_report_error) + ": response="
                                                + result);
                                    }
                                } else {
                                    showLoginError();
                                }
                            } else {
                                // A null reply shows the generic auth failure and sends the
                                // empty-reply report.
                                showLoginError();
                                SendReport.loginErrReport(getResources().getString(R.string.sina_login_report_empty) + result);
                            }
                        }
                    });
                }
            }
        });

        accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_NEXT moves focus to the password field here. Unlike the phone
                // login, IME_NULL is not handled.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordInput.setFocusable(true);
                    passwordInput.requestFocus();
                    passwordInput.setFocusableInTouchMode(true);
                }

                return false;
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Repeats the login button's steps for the Go action. Every branch returns false,
                // so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (TextUtils.isEmpty(getAccount())) {
                        Toaster.showShort(getActivity(), R.string.login_phone_null);
                        return false;
                    }

                    if (TextUtils.isEmpty(getPassword())) {
                        Toaster.showShort(getActivity(), R.string.login_password_null);
                        return false;
                    }

                    // The lock is checked only after both fields pass, so a repeat Go press with
                    // empty fields still shows its toast.
                    if (isClickLock()) {
                        return false;
                    }
                    setClickLock(true);

                    Preferences.getInstance(getActivity()).saveUserAccount(getAccount());

                    LoadingDialog.showLoadingResId(getActivity(), R.string.logining);
                    ThirdParams params = new ThirdParams();
                    params.add("client_id", "YOUR_WEIBO_CLIENT_ID");
                    params.add("client_secret", "YOUR_WEIBO_CLIENT_SECRET");
                    params.add("grant_type", "password");
                    params.add("username", getAccount());
                    params.add("password", getPassword());
                    // This listener handles replies exactly like the button's listener: the lock
                    // is released first, the reply is parsed, the token and uid are returned on
                    // success, and error codes are shown and reported.
                    HttpManager.request(getActivity(), "https://api.weibo.com/oauth2/access_token", params, null, "POST", new ThirdPartyListener() {
                        @Override
                        public void onError(Exception e) {
                            setClickLock(false);
                            showLoginError();
                            SendReport.loginErrReport(e, getResources().getString(R.string.sina_login_report_exception));
                        }

                        @Override
                        public void onSuccess(String result) {
                            setClickLock(false);
                            if (result != null) {
                                WeiboAccessTokenInfo accessTokenInfo = null;

                                try {
                                    accessTokenInfo = CustomObjectMapper.getInstance(getActivity()).readValue(result.trim(), WeiboAccessTokenInfo.class);
                                } catch (IOException e) {
                                    SendReport.loginErrReport(getResources().getString(R.string.sina_login_report_json));
                                }

                                if (accessTokenInfo != null) {
                                    String accessToken = accessTokenInfo.getAccess_token();
                                    long expiresIn = accessTokenInfo.getExpires_in();
                                    String uid = accessTokenInfo.getUid();

                                    // The same rule as above applies: both the token and the uid
                                    // must be non-empty before the account is saved and the
                                    // activity returns RESULT_OK.
                                    if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(uid)) {
                                        SinaWeiboAccount.save(getActivity(), accessToken, expiresIn);
                                        SinaWeiboAccount.saveUid(getActivity(), uid);
                                        LoadingDialog.dismissLoading();

                                        Intent intent = new Intent();
                                        intent.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN", accessToken);
                                        intent.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_WEIBO_UID", uid);
                                        intent.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_EXPIRES_IN", expiresIn);
                                        getActivity().setResult(Activity.RESULT_OK, intent);
                                        getActivity().finish();
                                    }

                                    // 21325 is shown without a report, and any other non-zero code
                                    // is shown and reported with the raw reply.
                                    int errCode = accessTokenInfo.getError_code();
                                    if (errCode == 21325) {
                                        WeiboErrorUtil.showError(getActivity(), errCode);
                                    } else if (errCode != 0) {
                                        WeiboErrorUtil.showError(getActivity(), errCode);
                                        SendReport.loginErrReport(getResources().getString(R.string.sina_login_report_error) + ": response="
                                                + result);
                                    }
                                } else {
                                    showLoginError();
                                }
                            } else {
                                showLoginError();
                                SendReport.loginErrReport(getResources().getString(R.string.sina_login_report_empty) + result);
                            }
                        }
                    });
                }

                return false;
            }
        });

        // Reset each time the view is built, so a lock left from an earlier view does not block
        // the new button.
        setClickLock(false);

        return contentView;
    }

    /**
     * Runs through the fragment's handler, so the HttpManager callbacks do not dismiss the dialog
     * or show the toast directly. The same auth-failure toast is used for every failure it is
     * called for.
     */
    final void showLoginError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismissLoading();
                Toaster.showShort(AppContext.getContext(), R.string.login_sina_error_auth_fail);
            }
        });
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // Shows a back button with no right button, and the title comes from the login_sina_text
        // string.
        return new StandardActionBar(LoginSinaFragment.this) {

            @Override
            public final boolean isShowRightButton() {
                return false;
            }

            @Override
            public String getTitle() {
                return LoginSinaFragment.this.getActivity().getString(R.string.login_sina_text);
            }

            @Override
            public final boolean isShowBackButton() {
                return true;
            }
        };
    }

    public boolean isClickLock() {
        return clickLock;
    }

    public void setClickLock(boolean clickLock) {
        this.clickLock = clickLock;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard whenever the screen leaves the foreground, including when it finishes
        // after a successful login.
        hideKeyboard();
    }

    /**
     * Keeps the clear button of the account field in step with its text while it has focus.
     */
    private static class LoginTextWatcher implements TextWatcher {
        /**
         * The watcher reaches the fragment's views and getAccount through this reference.
         */
        private final LoginSinaFragment fragment;

        LoginTextWatcher(LoginSinaFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The null check covers edits made before clearButton is looked up, because the
            // watcher is attached to accountInput first. For example, typing "a" into the empty,
            // focused field shows the button, and deleting it hides the button again.
            if (fragment.clearButton != null && fragment.accountInput.isFocused()) {
                fragment.clearButton.setVisibility(TextUtils.isEmpty(fragment.getAccount()) ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }
}
