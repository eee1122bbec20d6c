/*
 * Lets a user sign in with a phone number and password. The phone field is filled from the
 * fragment arguments, the saved default mobile or the device's line number, and the register link
 * is hidden when the stored API constants forbid mobile registration. The login button and the
 * keyboard action run the same steps: check both fields, hash the password, save the phone as the
 * default and send a MobileLoginRequest, whose MobileLoginListener gets the result. The clickLock
 * flag is shared by both submit paths and the listener, and it blocks a second request until the
 * first one succeeds or fails. On success the token is stored and AfterLoginUtil runs before the
 * main screen restarts.
 */
package me.papa.fragment;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.OAuthToken;
import me.papa.activity.MainFragmentActivity;
import me.papa.api.request.MobileLoginRequest;
import me.papa.model.ApiConstants;
import me.papa.utils.AfterLoginUtil;
import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;

public class LoginMobileFragment extends BaseFragment {
    TextView helpText;

    EditText phoneInput;

    ImageView clearButton;

    EditText passwordInput;

    private TextView loginButton;

    /**
     * Number shown in the phone field when the view is built. It is set once in onCreate and may
     * stay null or empty when no source gives one.
     */
    private String phoneNumber;

    private TextView registerLink;

    private TextView bindPhoneLink;

    /**
     * Read in onCreate from the stored API constants. It stays false when no constants are stored
     * or they fail to parse, and onCreateView uses it to decide whether the register link is
     * visible.
     */
    private boolean mobileRegisterForbidden;

    /**
     * True while a login request is in flight. Both submit paths return early while it is set,
     * MobileLoginListener clears it on success or error, and onCreateView resets it.
     */
    private boolean clickLock;

    final String getPhone() {
        return phoneInput.getText().toString();
    }

    final String getPassword() {
        return passwordInput.getText().toString();
    }

    /**
     * Posts through the fragment's handler so callbacks can call it. It dismisses the loading
     * dialog before showing the long toast. onConfigLoaded also uses it for the login_success
     * message, so it is not only for errors.
     */
    void showErrorMessage(final int messageResId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                LoadingDialog.dismissLoading();
                Toaster.showLong(getActivity(), messageResId);
            }
        });
    }

    /**
     * Starts AfterLoginUtil, which reports back through two callbacks. onConfigLoaded shows the
     * success toast, and onProfileLoaded dismisses the dialog and opens the main screen.
     */
    void handleLoginSuccess(Context context) {
        new AfterLoginUtil(context, getLoaderManager(), new AfterLoginUtil.AfterLoginListener() {

            @Override
            public final void onProfileLoaded() {
                LoadingDialog.dismissLoading();
                // The dialog is dismissed even when the fragment is not resumed, but navigation
                // only happens while it is resumed, so a paused screen is not replaced.
                if (isResumed()) {
                    MainFragmentActivity.restartAndFinishOthers(getActivity());
                    getActivity().finish();
                }
            }

            @Override
            public final void onConfigLoaded() {
                if (isResumed()) {
                    showErrorMessage(R.string.login_success);
                }
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order of sources: an explicit phone_number argument wins and is used exactly as given.
        // Otherwise the saved default mobile is used, and if that is empty, the SIM line number
        // from TelephonyManager.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("phone_number")) {
            phoneNumber = arguments.getString("phone_number");
        } else {
            phoneNumber = Preferences.getInstance(getActivity()).getDefaultMobile();
            if (TextUtils.isEmpty(phoneNumber)) {
                // getLine1Number can return null or an empty string, and the isEmpty check below
                // handles both.
                TelephonyManager systemService = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = systemService.getLine1Number();
            }
            // Strip the China country code
            if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+86")) {
                // substring(3) removes exactly the three prefix characters, so "+8612345678901"
                // becomes "12345678901". A number passed in the arguments never reaches this step.
                phoneNumber = phoneNumber.substring(3);
            }
        }

        // The constants are stored as a raw string and parsed here on each create. A null string
        // or a null parse result leaves mobileRegisterForbidden at false.
        String constants = Preferences.getInstance(AppContext.getContext()).getConstants();
        if (constants != null) {
            ApiConstants apiConstants = ApiConstants.parse(constants);
            if (apiConstants != null) {
                if (apiConstants.getForbidden_mobileregister()) {
                    mobileRegisterForbidden = true;
                } else {
                    mobileRegisterForbidden = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_login_mobile_phone, container, false);

        helpText = (TextView) contentView.findViewById(R.id.help_text);
        phoneInput = (EditText) contentView.findViewById(R.id.phone_input);
        clearButton = (ImageView) contentView.findViewById(R.id.clear_btn);
        passwordInput = (EditText) contentView.findViewById(R.id.password_input);
        loginButton = (TextView) contentView.findViewById(R.id.login_button);
        registerLink = (TextView) contentView.findViewById(R.id.register_link);
        bindPhoneLink = (TextView) contentView.findViewById(R.id.bind_phone_link);

        // Fills in the number chosen in onCreate. Because the focus listener is attached later,
        // the clear button's visibility is not changed by this.
        phoneInput.setText(phoneNumber);

        helpText.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                Toaster.showShort(AppContext.getContext(), R.string.login_country_code_tip);
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                phoneInput.setText("");
            }
        });

        // Checks run in order: empty phone, then empty password, and each has its own toast. The
        // click lock is only checked once a non-empty hash exists, and an empty hash makes the
        // click do nothing.
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (TextUtils.isEmpty(getPhone())) {
                    Toaster.showShort(getActivity(), R.string.login_phone_null);
                } else if (TextUtils.isEmpty(getPassword())) {
                    Toaster.showShort(getActivity(), R.string.login_password_null);
                } else {
                    // MobileLoginRequest receives only this hash, never the plain password.
                    String md5 = Utils.stringToMD5(getPassword());
                    if (!TextUtils.isEmpty(md5)) {
                        if (isClickLock()) {
                            return;
                        }
                        setClickLock(true);

                        // The phone is saved before any reply arrives, so even a failed attempt
                        // fills in this number the next time onCreate runs without arguments.
                        Preferences.getInstance(getActivity()).saveDefaultMobile(getPhone());
                        // The listener holds this fragment so its callbacks can release clickLock
                        // and reach the activity.
                        MobileLoginRequest request = new MobileLoginRequest(getActivity(), getLoaderManager(), new MobileLoginListener(LoginMobileFragment.this));

                        request.submitCredentials(getPhone(), md5);
                    }
                }
            }
        });

        // Uses the flag computed in onCreate. The link's click listener below is attached in both
        // cases.
        if (mobileRegisterForbidden) {
            registerLink.setVisibility(View.GONE);
        } else {
            registerLink.setVisibility(View.VISIBLE);
        }

        registerLink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both links open FillInPhoneNumberFragment and differ only in the bind_source
                // value they pass: 7 here and 9 for the bind-phone link.
                Bundle params = new Bundle();
                params.putInt("bind_source", 7);
                FragmentUtils.showFragment(getFragmentManager(), new FillInPhoneNumberFragment(), params);
            }
        });

        bindPhoneLink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putInt("bind_source", 9);
                FragmentUtils.showFragment(getFragmentManager(), new FillInPhoneNumberFragment(), params);
            }
        });

        // These are converted from dp once here and captured by the focus listener, which applies
        // them on every focus change.
        final int padding1 = (int) ViewUtils.dpToPx(AppContext.getContext(), 12);
        final int padding2 = (int) ViewUtils.dpToPx(AppContext.getContext(), 52);
        final int padding3 = (int) ViewUtils.dpToPx(AppContext.getContext(), 6);

        // Focus swaps the field and help-text backgrounds between the plain and attached drawables
        // and shows or hides the clear button.
        phoneInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                    helpText.setBackgroundResource(R.drawable.bg_input_left_attach);
                    phoneInput.setBackgroundResource(R.drawable.bg_input_attach);

                    onInputFocused();
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                    helpText.setBackgroundResource(R.drawable.bg_input_left);
                    phoneInput.setBackgroundResource(R.drawable.bg_input);
                }

                // Padding is set again after the backgrounds change, because setBackgroundResource
                // can replace a view's padding with the padding of the new drawable.
                phoneInput.setPadding(padding1, 0, padding2, padding3);
                helpText.setPadding(padding1, 0, padding1, padding3);
            }
        });

        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is accepted along with Next, which covers the Enter key on a hardware
                // keyboard. Returning false lets the editor's default handling run too.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL) {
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
                // Same checks and request as the login button, for the Go action or Enter. Every
                // branch returns false, so the keyboard's own handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                    if (TextUtils.isEmpty(getPhone())) {
                        Toaster.showShort(getActivity(), R.string.login_phone_null);
                        return false;
                    }

                    if (TextUtils.isEmpty(getPassword())) {
                        Toaster.showShort(getActivity(), R.string.login_password_null);
                        return false;
                    }

                    String md5 = Utils.stringToMD5(getPassword());
                    if (!TextUtils.isEmpty(md5)) {
                        if (isClickLock()) {
                            return false;
                        }
                        setClickLock(true);

                        Preferences.getInstance(getActivity()).saveDefaultMobile(getPhone());
                        MobileLoginRequest request = new MobileLoginRequest(getActivity(), getLoaderManager(), new MobileLoginListener(LoginMobileFragment.this));

                        request.submitCredentials(getPhone(), md5);
                    }
                }

                return false;
            }
        });

        // Reset each time the view is built, so a lock left over from an earlier view does not
        // block the new button.
        setClickLock(false);

        return contentView;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // Shows a back button with no right button, titled with the mobile_login string.
        return new StandardActionBar(LoginMobileFragment.this) {

            @Override
            public final boolean isShowRightButton() {
                return false;
            }

            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.mobile_login);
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

        hideKeyboard();
    }

    /**
     * Result of the mobile login: the token is stored and the profile and config are loaded before
     * the main screen opens; a failure shows its message and frees the login button.
     */
    private static class MobileLoginListener extends AbstractApiCallbacks<OAuthToken> {
        /**
         * Only onRequestStart and onSuccess check getActivity() for null before they use it.
         */
        private final LoginMobileFragment fragment;

        MobileLoginListener(LoginMobileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRequestStart() {
            // A detached fragment gets no loading dialog, and the request still goes ahead.
            if (fragment.getActivity() != null) {
                LoadingDialog.showLoadingResId(fragment.getActivity(), R.string.logining);
            }
        }

        @Override
        protected void onSuccess(OAuthToken token) {
            // The lock is released before anything else, so even a null token frees the button. A
            // null token or a detached fragment is treated as a failure.
            fragment.setClickLock(false);
            if (token == null || fragment.getActivity() == null) {
                fragment.showErrorMessage(R.string.login_failed);
                return;
            }
            // The serialized token is saved before handleLoginSuccess starts the follow-up loads.
            Preferences.getInstance(fragment.getActivity()).saveOAuthToken(token.getOAuthTokenSerialized());
            fragment.handleLoginSuccess(fragment.getActivity());
        }

        @Override
        protected void onError(ApiResponse<OAuthToken> response) {
            // The dialog is dismissed here directly. The server's error description is shown as is
            // when it is not empty, and otherwise the generic login_failed message appears through
            // showErrorMessage.
            fragment.setClickLock(false);
            LoadingDialog.dismissLoading();
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.showMessage(AppContext.getContext(), response.getErrorDescription());
            } else {
                fragment.showErrorMessage(R.string.login_failed);
            }
        }
    }
}
