/*
 * Implements a login screen where a user signs in with a phone number and password, or through
 * Sina Weibo, QQ or WeChat. Each third-party path first obtains a provider token, either from an
 * SDK listener or from an activity result. It then sends a login request whose LoginCallback saves
 * the returned OAuthToken and runs AfterLoginUtil. When the server answers "user_not_exist", the
 * callback fetches the provider profile and opens a registration screen. The static sLoginCode
 * records which provider was last chosen, and both the callback and onResume branch on it. A
 * loading dialog keyed by pageName, plus "WECHAT_TAG" for WeChat, is shown and dismissed along
 * each path.
 */
package me.papa.login.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.listener.FetchRegisterInfoListener;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.request.QQLoginRequest;
import me.papa.login.request.SinaLoginRequest;
import me.papa.login.request.WechatLoginRequest;
import me.papa.login.utils.AfterLoginUtil;
import me.papa.login.utils.QQAccount;
import me.papa.login.utils.QQApiUtil;
import me.papa.login.utils.QQSimpleInfoUtil;
import me.papa.login.utils.SinaAccount;
import me.papa.login.utils.SinaUserInfoUtil;
import me.papa.login.utils.WechatAccount;
import me.papa.login.utils.WechatUserInfoUtil;
import me.papa.model.ApiConstants;
import me.papa.model.OAuthToken;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.wxapi.WechatApiUtil;

import org.json.JSONObject;

public class LoginRegisterFragment extends BaseFragment {

    public static final String ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN = "me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN";
    public static final String ARGUMENTS_KEY_EXTRA_REFRESH_TOKEN = "me.papa.ARGUMENTS_KEY_EXTRA_REFRESH_TOKEN";
    public static final String ARGUMENTS_KEY_EXTRA_EXPIRES_IN = "me.papa.ARGUMENTS_KEY_EXTRA_EXPIRES_IN";
    public static final String ARGUMENTS_KEY_EXTRA_SINA_UID = "me.papa.ARGUMENTS_KEY_EXTRA_SINA_UID";

    /**
     * Rebuilt from each Sina token result, whether from the SDK listener or the web authorize
     * page. LoginCallback reads it to decide whether a missing Sina user may go on to
     * registration.
     */
    public com.sina.weibo.sdk.a.b sinaAccessToken;
    /**
     * Static, so the value outlives this fragment instance. It stays -1 until a provider button is
     * used; the click handlers then set 0 for Sina, 1 for QQ and 2 for WeChat. LoginCallback and
     * handleWechatLoginResult switch on this value.
     */
    public static int sLoginCode = -1;
    public static final String SUCCESS_MSG = "OK";
    /**
     * Set when Sina authorization completes while no activity is attached. loginWithSinaIfNeeded
     * then performs the deferred login on the next resume and clears the flag.
     */
    public static boolean sSinaNeedLogin;

    /**
     * Once the SSO flow is canceled, later Sina clicks go straight to the web authorize page
     * instead of SSO.
     */
    private boolean sinaAuthCanceled;

    private SinaAuthListener sinaAuthListener;
    private com.sina.weibo.sdk.a.a_2 sinaAuthInfo;
    private com.sina.weibo.sdk.a.a.a_2 sinaSsoHandler;

    private ImageView closeButton;
    private View sinaLoginButton;
    private View qqLoginButton;
    private View wechatLoginButton;
    private View mobileLoginButton;

    private EditText phoneNumberInput;
    private EditText passwordInput;
    private View clearButton;
    private View registerButton;
    private View resetPasswordButton;

    private String phoneNumber;
    /**
     * Guards loginWithMobile against a second request while one is in flight. MobileLoginCallback
     * releases it on success or failure.
     */
    private boolean clickLock;

    private ViewGroup logoLayout;
    /**
     * Both flags default to true and are overwritten in onCreate from server constants. When true,
     * QQ or Sina registration opens its dedicated fragment; when false, it opens
     * FillInPhoneNumberFragment first.
     */
    private boolean skipMobileOnQqReg = true;
    private boolean skipMobileOnSinaReg = true;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getString(R.string.login_sina_text);
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_login_register;
    }

    public boolean isClickLock() {
        return this.clickLock;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result codes 10001 and 10002 both end with the same authorization error toast, and
        // the request code is not examined at all.
        if (resultCode == 10001) {
            Toaster.toastShort(R.string.authorization_err);
        } else if (resultCode == 10002) {
            Toaster.toastShort(R.string.authorization_err);
        } else {
            switch (requestCode) {
                // Only a RESULT_OK result carrying data is used. Its access token is handed to
                // fetchQqOpenId, which resolves the openid and then logs in.
                case 101: {
                    if (data != null) {
                        String accessToken;
                        if (resultCode == Activity.RESULT_OK) {
                            accessToken = data.getStringExtra(ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN);
                            fetchQqOpenId(accessToken);
                        }
                    }
                    break;
                }
                // Matches the request code that openSinaAuthorize passes when it opens the web
                // authorize page. The expiry arrives as a long (default 0) and is turned into a
                // string for the token constructor.
                case 103: {
                    if (data != null) {
                        if (resultCode == Activity.RESULT_OK) {
                            String accessToken = data.getStringExtra(ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN);
                            String refreshToken = data.getStringExtra(ARGUMENTS_KEY_EXTRA_REFRESH_TOKEN);
                            String uid = data.getStringExtra(ARGUMENTS_KEY_EXTRA_SINA_UID);
                            long expiresIn = data.getLongExtra(ARGUMENTS_KEY_EXTRA_EXPIRES_IN, 0);
                            sinaAccessToken = new com.sina.weibo.sdk.a.b(accessToken, String.valueOf(expiresIn));
                            if (sinaAccessToken.isSessionValid()) {
                                SinaLoginRequest loginRequest = new SinaLoginRequest(getActivity(),
                                        getLoaderManager(), new LoginCallback(uid));
                                loginRequest.perform(accessToken, refreshToken);
                            } else {
                                showErrorToast(R.string.weibo_access_token_fetch_err);
                                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                            }
                        }
                    }
                    break;
                }
                // result of the Sina SSO authorization
                case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE: {
                    // If the SSO handler was never created, for example after the fragment was
                    // recreated, the flow falls back to the web authorize page rather than
                    // dropping the result.
                    if (sinaSsoHandler != null) {
                        sinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                    } else {
                        openSinaAuthorize();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear: {
                phoneNumberInput.setText("");
                break;
            }
            case R.id.mobile_login_button: {
                loginWithMobile();
                break;
            }
            case R.id.reset_password: {
                navigateToResetPassword();
                break;
            }
            case R.id.register_button: {
                navigateToRegister();
                break;
            }
            case R.id.close: {
                // Close simply delegates to the activity's back handling, so whatever the back
                // press does there applies here too.
                getActivity().onBackPressed();
                break;
            }
            case R.id.sina_login_button: {
                onSinaLoginClick();
                break;
            }
            case R.id.qq_login_button: {
                onQqLoginClick();
                break;
            }
            case R.id.wechat_login_button: {
                onWechatLoginClick();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Server constants may be unavailable, in which case both skip flags keep their true
        // defaults.
        ApiConstants apiConstants = ApiConstants.getApiConstants();
        if (apiConstants != null) {
            skipMobileOnQqReg = apiConstants.getNot_show_mobile_on_qq_reg();
            skipMobileOnSinaReg = apiConstants.getNot_show_mobile_on_sina_reg();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);

        logoLayout = (ViewGroup) view.findViewById(R.id.logo_layout);

        closeButton = (ImageView) view.findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        sinaLoginButton = view.findViewById(R.id.sina_login_button);
        sinaLoginButton.setOnClickListener(this);

        qqLoginButton = view.findViewById(R.id.qq_login_button);
        qqLoginButton.setOnClickListener(this);

        wechatLoginButton = view.findViewById(R.id.wechat_login_button);
        wechatLoginButton.setOnClickListener(this);

        mobileLoginButton = view.findViewById(R.id.mobile_login_button);
        mobileLoginButton.setOnClickListener(this);

        phoneNumberInput = (EditText) view.findViewById(R.id.phone_number);
        passwordInput = (EditText) view.findViewById(R.id.password);

        clearButton = view.findViewById(R.id.clear);
        clearButton.setOnClickListener(this);

        registerButton = view.findViewById(R.id.register_button);
        registerButton.setOnClickListener(this);

        resetPasswordButton = view.findViewById(R.id.reset_password);
        resetPasswordButton.setOnClickListener(this);

        // These helpers run after every view above is looked up, because they attach listeners to
        // those fields.
        layoutLogo();
        setupSinaLongClick();
        setupEditorActions();
        setupClearButtonVisibility();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WeChat result is checked on resume, because the WeChat flow is signalled through
        // Variables rather than through onActivityResult.
        handleWechatLoginResult();
        loginWithSinaIfNeeded();

        Bundle arguments = getArguments();
        // The number is chosen in priority order: the "phone_number" argument, then the saved
        // default mobile, then the device line number.
        if (arguments != null && arguments.containsKey("phone_number")) {
            phoneNumber = arguments.getString("phone_number");
        } else {
            phoneNumber = Preferences.getInstance().getDefaultMobile();
            if (TextUtils.isEmpty(phoneNumber)) {
                TelephonyManager mTelephonyMgr = (TelephonyManager) AppContext.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = mTelephonyMgr.getLine1Number();
            }

            // strip the China country code prefix
            if (!TextUtils.isEmpty(phoneNumber)) {
                if (phoneNumber.startsWith("86")) {
                    phoneNumber = phoneNumber.substring(2);
                } else if (phoneNumber.startsWith("+86")) {
                    phoneNumber = phoneNumber.substring(3);
                }
            }
        }

        // Re-enables the Sina button that onSinaLoginClick disabled, so the user can retry after
        // returning to this screen.
        sinaLoginButton.setEnabled(true);
        // The field is filled only when empty, so text the user already typed is not overwritten
        // on resume.
        if (TextUtils.isEmpty(getPhoneNumber())) {
            phoneNumberInput.setText(phoneNumber);
        }
    }

    public void setClickLock(boolean clickLock) {
        this.clickLock = clickLock;
    }

    private void openSinaAuthorize() {
        // Posted through handler so the navigation happens from a queued task, even when called
        // from an SDK callback. The result comes back to onActivityResult with request code 103.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaAccount.getSinaAuthorizeUrl());
                FragmentUtils.navigateToInNewActivityForResult(LoginRegisterFragment.this,
                        new SinaAuthorizeWebViewFragment(), bundle,
                        103);
            }
        });
    }

    private void completeLogin() {
        if (getActivity() != null) {
            // AfterLoginUtil reports back only through these two callbacks. A failure toast is
            // shown only while the fragment is resumed, whereas success just dismisses the dialog.
            AfterLoginUtil util = new AfterLoginUtil(getActivity(), getLoaderManager(),
                    new AfterLoginUtil.AfterLoginListener() {

                @Override
                public void onFail() {
                    if (isResumed()) {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                        showErrorToast(R.string.login_failed);
                    }
                }

                @Override
                public void onSuccess() {
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                }
            });
            util.init();
        }
    }

    private void showErrorToast(final int msgResId) {
        // Posted through handler, which lets SDK and request callbacks call this directly. It also
        // dismisses the pageName loading dialog, so callers need not do so first.
        handler.post(new Runnable() {

            @Override
            public void run() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                Toaster.toastLong(msgResId);
            }
        });
    }

    private void fetchQqOpenId(String accessToken) {
        // The loading dialog is posted first, so it is visible while the openid lookup runs;
        // onFail is the only path here that dismisses it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialogFragment.newInstance(R.string.login_dialog_message).showLoading(getFragmentManager(),
                        pageName);
            }
        });

        QQApiUtil qqApiUtil = new QQApiUtil(getActivity(), new QQApiUtil.FetchQQListener() {
            @Override
            public void onFail() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
            }

            @Override
            public void onSuccess(String qqOpenId) {
                // The fetched openid is not passed on; loginWithQq reads whatever QQAccount.get()
                // holds at that point.
                loginWithQq();
            }
        });

        qqApiUtil.openId(accessToken);
    }

    /**
     * Shared by the Sina, QQ and WeChat login requests. userId is set only on the Sina paths; QQ
     * and WeChat use the no-argument constructor, leaving it null.
     */
    private class LoginCallback extends AbstractApiCallbacks<OAuthToken> {
        private String userId;

        public LoginCallback() {
            super();
        }

        public LoginCallback(String id) {
            userId = id;
        }

        @Override
        protected void onRequestFail(ApiResponse<OAuthToken> data) {
            // Dismisses both dialog tags, because the WeChat path shows its dialog under
            // "WECHAT_TAG" rather than pageName.
            LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
            LoadingDialogFragment.dismissLoading(getFragmentManager(), "WECHAT_TAG");
            if (data == null) {
                showErrorToast(R.string.login_failed);
            } else if (StringUtils.equalsIgnoreCase(data.getErrorDescription(), "user_not_exist")) {
                // sLoginCode tells which provider produced this failure, so the matching profile
                // fetch can build the registration screen.
                switch (sLoginCode) {
                    case 0: {
                        // Sina registration needs a valid session, because fetchSinaRegisterInfo
                        // reads the token from sinaAccessToken. It also needs the uid captured
                        // when this callback was created.
                        if (sinaAccessToken != null && sinaAccessToken.isSessionValid() && !TextUtils.isEmpty(userId)) {
                            fetchSinaRegisterInfo(userId);
                        } else {
                            SendReport.loginErrReport(AppContext.getString(R.string.register_err1));
                            showErrorToast(R.string.weibo_access_token_fetch_err);
                        }
                        break;
                    }
                    case 1: {
                        QQAccount qqAccount = QQAccount.get();
                        if (qqAccount != null) {
                            fetchQqRegisterInfo(qqAccount.getAccessToken(), qqAccount.getOpenId());
                        } else {
                            SendReport.loginErrReport(AppContext.getString(R.string.register_err0));
                            showErrorToast(R.string.qq_access_token_openid_fetch_err);
                        }
                        break;
                    }
                    case 2: {
                        WechatAccount wechatAccount = WechatAccount.get();
                        if (wechatAccount != null) {
                            fetchWechatRegisterInfo(wechatAccount.getAccessToken(), wechatAccount.getOpenId());
                        } else {
                            SendReport.loginErrReport(AppContext.getString(R.string.register_err0));
                            showErrorToast(R.string.wechat_access_token_openid_fetch_err);
                        }
                    }
                }
            } else {
                showErrorToast(R.string.login_failed);
            }
        }

        @Override
        protected void onRequestSuccess(OAuthToken data) {
            // A null token on success is handled like a failure: the dialog is dismissed and a
            // failure toast is shown.
            if (data != null) {
                saveLoginToken(data);
            } else {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                showErrorToast(R.string.login_failed);
            }
        }

    }

    private void saveLoginToken(OAuthToken result) {
        // Any previous login is cleared before the new token is stored. Then the cookie is saved
        // and push is registered, and only after that does completeLogin run the post-login steps.
        AuthHelper.getInstance().clearLogin();
        String oAuthToken = result.getOAuthTokenSerialized();
        Preferences.getInstance().saveOAuthToken(oAuthToken);
        AuthHelper.getInstance().saveTokenCookie(result);
        PushService.getInstance().registPush();
        completeLogin();
    }

    private IUiListener createQqAuthListener() {
        return new IUiListener() {

            @Override
            public void onCancel() {
                Log.i(pageName, "QQ login canceled.");
            }

            @Override
            public void onComplete(Object response) {
                // Both values stay null if parsing throws, since the exception is only printed.
                // openId may stay null even when the token was read.
                String accessToken = null;
                String openId = null;
                JSONObject json = (JSONObject) response;
                try {
                    accessToken = json.getString("access_token");
                    openId = json.getString("openid");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Without an access token nothing further happens, so no login request is sent and
                // no toast is shown.
                if (!TextUtils.isEmpty(accessToken)) {
                    QQAccount.store(accessToken, openId);
                    loginWithQq();
                }
            }

            @Override
            public void onError(UiError error) {
                showErrorToast(R.string.qq_access_token_openid_fetch_err);
            }

        };
    }

    /**
     * Requires sinaAccessToken to be non-null; LoginCallback checks this before calling.
     */
    private void fetchSinaRegisterInfo(String uid) {
        SinaUserInfoUtil sinaUtil = new SinaUserInfoUtil(getActivity(), sinaAccessToken.getToken(),
                new SinaUserInfoUtil.FetchSinaInfoListener() {

                    @Override
                    public void onFail() {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                    }

                    @Override
                    public void onSuccess(String username, String description, String avatar) {
                        Bundle bundle = new Bundle();
                        // The registration screen receives bind_source 3 together with whichever
                        // profile fields are non-empty.
                        bundle.putInt("bind_source", 3);
                        if (!TextUtils.isEmpty(username)) {
                            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME",
                                    username);
                        }
                        if (!TextUtils.isEmpty(description)) {
                            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_DESCRIPTION",
                                    description);
                        }
                        if (!TextUtils.isEmpty(avatar)) {
                            // Avatar URLs ending in "/0/1" or "/0/0" are left out of the bundle,
                            // so the registration screen gets no avatar for them.
                            if (!avatar.endsWith("/0/1") && !avatar.endsWith("/0/0")) {
                                bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_AVATAR",
                                        avatar);
                            }
                        }

                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                        // Navigation happens only while resumed, so a profile result arriving
                        // after the user left this screen opens nothing.
                        if (isResumed()) {
                            if (skipMobileOnSinaReg) {
                                FragmentUtils.navigateToInNewActivity(getActivity(), new RegisterSinaFragment(),
                                        bundle);
                            } else {
                                FragmentUtils.navigateToInNewActivity(getActivity(),
                                        new FillInPhoneNumberFragment(), bundle);
                            }
                        }

                    }
                });
        sinaUtil.fetchSinaInfo(uid);
    }

    private void fetchQqRegisterInfo(String accessToken, String openId) {
        // QQ registration uses bind_source 2. skipMobileOnQqReg chooses between the QQ
        // registration fragment and the phone-number step.
        QQSimpleInfoUtil qqInfoUtil = new QQSimpleInfoUtil(getActivity(), new FetchRegisterInfoListener() {
            @Override
            public void onFail() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
            }

            @Override
            public void onSuccess(String username, String avatar) {
                final Bundle bundle = new Bundle();
                bundle.putInt("bind_source", 2);
                if (!TextUtils.isEmpty(username)) {
                    bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME",
                            username);
                }
                if (!TextUtils.isEmpty(avatar)) {
                    bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_AVATAR", avatar);
                }

                // The dismissal and navigation are posted through handler, and navigation is
                // skipped unless the fragment is resumed.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                        if (isResumed()) {
                            if (skipMobileOnQqReg) {
                                FragmentUtils.navigateToInNewActivity(getActivity(), new RegisterQQFragment(),
                                        bundle);
                            } else {
                                FragmentUtils.navigateToInNewActivity(getActivity(),
                                        new FillInPhoneNumberFragment(), bundle);
                            }
                        }
                    }
                });
            }
        });
        qqInfoUtil.userInfo(accessToken, openId);
    }

    private void fetchWechatRegisterInfo(final String accessToken, final String openId) {
        // WeChat registration also sends bind_source 2. It always opens RegisterWechatFragment,
        // with no phone-number step.
        WechatUserInfoUtil wechatUserInfoUtil = new WechatUserInfoUtil(getActivity(), new FetchRegisterInfoListener() {

            @Override
            public void onFail() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
            }

            @Override
            public void onSuccess(String username, String avatar) {
                final Bundle bundle = new Bundle();
                bundle.putInt("bind_source", 2);
                if (!TextUtils.isEmpty(username)) {
                    bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME",
                            username);
                }
                if (!TextUtils.isEmpty(avatar)) {
                    bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_AVATAR", avatar);
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                        if (isResumed()) {
                            FragmentUtils.navigateToInNewActivity(getActivity(), new RegisterWechatFragment(),
                                    bundle);
                        }
                    }
                });
            }
        });
        wechatUserInfoUtil.userInfo(accessToken, openId);
    }

    private class SinaAuthListener implements com.sina.weibo.sdk.a.c {

        /**
         * Records the cancel so the next Sina click uses the web authorize page; no toast or
         * dialog change happens here.
         */
        @Override
        public void onCancel() {
            sinaAuthCanceled = true;
        }

        @Override
        public void onComplete(Bundle values) {
            // A null bundle is ignored entirely, leaving the login button disabled until the next
            // onResume.
            if (values != null) {
                String accessToken = values.getString("access_token");
                String refreshToken = values.getString("refresh_token");
                String expiresIn = values.getString("expires_in");
                String uid = values.getString("uid");

                sinaAccessToken = new com.sina.weibo.sdk.a.b(accessToken, expiresIn);
                if (sinaAccessToken.isSessionValid()) {
                    // The token is stored without a refresh token, and the expiry string is parsed
                    // to a long. The uid is stored separately, so loginWithSinaIfNeeded can
                    // rebuild the request later from SinaAccount.
                    SinaAccount.store(accessToken, null, NumberUtils.toLong(expiresIn));
                    SinaAccount.store(uid);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Uses the state-loss-tolerant variant because this callback may
                            // arrive after the fragment's state has been saved.
                            LoadingDialogFragment.newInstance(R.string.login_dialog_message).showLoadingAllowingStateLoss(
                                    getFragmentManager(), pageName);
                        }
                    });
                    // With no activity attached, no request can be built here. The login is
                    // deferred through sSinaNeedLogin to the next onResume.
                    if (getActivity() == null) {
                        sSinaNeedLogin = true;
                    } else {
                        sSinaNeedLogin = false;
                        SinaLoginRequest loginRequest = new SinaLoginRequest(getActivity(),
                                getLoaderManager(), new LoginCallback(uid));
                        loginRequest.perform(accessToken, refreshToken);
                    }
                } else {
                    showErrorToast(R.string.weibo_access_token_fetch_err);
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
                }
            }
        }

        @Override
        public void onWeiboException(com.sina.weibo.sdk.b.c e) {
            showErrorToast(R.string.weibosdk_access_token_fetch_err);
            SendReport.loginErrReport(e);
            // After an SDK exception the flow falls back to the web authorize page, following the
            // toast and the report.
            openSinaAuthorize();
        }

    }

    private class MobileLoginCallback extends AbstractApiCallbacks<OAuthToken> {

        @Override
        protected void onRequestFail(final ApiResponse<OAuthToken> data) {
            // The lock is released before the resumed check, so a failure arriving while paused
            // still allows a later retry.
            setClickLock(false);
            if (isResumed()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);

                        if (data == null) {
                            showErrorToast(R.string.login_failed);
                        } else if (StringUtils.equalsIgnoreCase(data.getErrorDescription(),
                                "user_not_exist")) {
                            showErrorToast(R.string.mobile_not_exist);
                        } else if (StringUtils.equalsIgnoreCase(data.getErrorDescription(),
                                "invalid_password")) {
                            showErrorToast(R.string.account_valid_err);
                        } else if (StringUtils.equalsIgnoreCase(data.getErrorDescription(),
                                "mobile_binded_but_not_registered")) {
                            Toaster.toastShort(R.string.mobile_bound_set_password);
                            Bundle bundle = new Bundle();
                            bundle.putInt("bind_source", 9);
                            bundle.putString("phone_number",
                                    getPhoneNumber());
                            FragmentUtils.navigateToWithAnimations(getFragmentManager(),
                                    new FillInPhoneNumberFragment(), bundle);
                        } else {
                            showErrorToast(R.string.login_failed);
                        }
                    }

                });
            }
        }

        @Override
        protected void onRequestSuccess(OAuthToken data) {
            // Releases the lock and goes through the same token-saving path as third-party logins.
            setClickLock(false);
            saveLoginToken(data);
        }

        @Override
        public void onRequestStart() {
            // The dialog opens when the request starts, and the failure and completion paths
            // dismiss it.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    LoadingDialogFragment.newInstance(R.string.login_dialog_message).showLoading(getFragmentManager(),
                            pageName);
                }
            });
        }
    }

    private void setupClearButtonVisibility() {
        phoneNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // The clear button is shown only while the phone field has focus; INVISIBLE keeps its
            // layout space.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void setupEditorActions() {
        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next, or an unspecified action, on the phone field moves focus to the password
                // field. Returning false leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    passwordInput.setFocusable(true);
                    passwordInput.requestFocus();
                    passwordInput.setFocusableInTouchMode(true);
                }
                return false;
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go, or an unspecified action, on the password field submits the same login as
                // the mobile login button.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    loginWithMobile();
                }
                return false;
            }
        });
    }

    private void loginWithMobile() {
        // Checks run in order: an empty phone number, then an empty password, each with its own
        // toast. Only the MD5 digest of the password is sent.
        if (TextUtils.isEmpty(getPhoneNumber())) {
            Toaster.toastShort(R.string.login_phone_null);
        } else if (TextUtils.isEmpty(getPassword())) {
            Toaster.toastShort(R.string.login_password_null);
        } else {
            String MD5Password = Utils.stringToMD5(getPassword());
            if (!TextUtils.isEmpty(MD5Password)) {
                // A second tap while a request is pending returns here without any message.
                if (isClickLock()) {
                    return;
                }
                setClickLock(true);
                // The number is saved as the default before the network check, so onResume
                // pre-fills it even if this attempt never leaves the device.
                Preferences.getInstance().saveDefaultMobile(getPhoneNumber());
                if (!NetworkUtil.hasConnection()) {
                    // Without a connection the lock is released immediately, because no callback
                    // will arrive to release it.
                    setClickLock(false);
                    Toaster.toastShort(R.string.error_network_unknown);
                } else {
                    MobileLoginRequest mobileLoginRequest = new MobileLoginRequest(getActivity(),
                            getLoaderManager(), new MobileLoginCallback());
                    mobileLoginRequest.perform(getPhoneNumber(), MD5Password);
                }
            }
        }
    }

    private String getPhoneNumber() {
        return phoneNumberInput.getText().toString();
    }

    private String getPassword() {
        return passwordInput.getText().toString();
    }

    private void handleWechatLoginResult() {
        // Runs only after a WeChat attempt, and the confirmed flag is cleared so the login is sent
        // once per confirmation. Otherwise the pageName dialog left from onWechatLoginClick is
        // dismissed.
        if (sLoginCode == 2) {
            if (Variables.isWechatLoginConfirmed()) {
                Variables.setWechatLoginConfirmed(false);
                LoadingDialogFragment.newInstance(R.string.login_dialog_message).showLoading(getFragmentManager(),
                        "WECHAT_TAG");
                loginWithWechat();
            } else {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
            }
        }
    }

    private void loginWithSinaIfNeeded() {
        SinaAccount account = SinaAccount.get();
        // The deferred Sina login runs only if all of these hold: it was requested, an activity is
        // attached, a stored account exists, Sina was the last provider and no user is logged in.
        // In every case the flag ends up false.
        if (!(sSinaNeedLogin && getActivity() != null && account != null
                && sLoginCode == 0 && !AuthHelper.getInstance().isLogined())) {
            sSinaNeedLogin = false;
        } else {
            LoadingDialogFragment.newInstance(R.string.login_dialog_message).showLoading(getFragmentManager(),
                    pageName);
            SinaLoginRequest loginRequest = new SinaLoginRequest(getActivity(), getLoaderManager(),
                    new LoginCallback(account.getUid()));
            loginRequest.perform(account.getAccessToken(), account.getRefreshToken());
            sSinaNeedLogin = false;
        }
    }

    private void layoutLogo() {
        // Places the logo's centre at 18% of the screen height. For example, a screen 1920 px tall
        // and a logo 200 px tall give 345.6 - 100 = 245.6, truncated to a 245 px top margin.
        int margin = (int) (PapaApplication.getScreenHeight() * 0.18
                - ViewUtils.getDimenPx(R.dimen.login_logo_height) / 2);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, margin, 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        logoLayout.setLayoutParams(lp);
    }

    private void navigateToRegister() {
        Bundle bundle = new Bundle();
        // Registration opens the phone-number step in a new activity with bind_source 7.
        bundle.putInt("bind_source", 7);
        FragmentUtils.navigateToInNewActivity(getActivity(), new FillInPhoneNumberFragment(), bundle);
    }

    private void navigateToResetPassword() {
        Bundle bundle = new Bundle();
        // Reset password uses bind_source 9, the same value as the bound-but-unregistered case. It
        // navigates inside the current fragment manager rather than a new activity.
        bundle.putInt("bind_source", 9);
        FragmentUtils.navigateToWithAnimations(getFragmentManager(), new FillInPhoneNumberFragment(),
                bundle);
    }

    private void onSinaLoginClick() {
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastShort(R.string.error_network_unknown);
        } else {
            sLoginCode = 0;
            // After an earlier SSO cancel, the web authorize page is used; otherwise SSO is tried
            // with the shared listener. In both cases the button stays disabled until onResume.
            if (sinaAuthCanceled) {
                openSinaAuthorize();
            } else {
                getSinaSsoHandler().authorize(getSinaAuthListener());
            }
            sinaLoginButton.setEnabled(false);
        }
    }

    private void onQqLoginClick() {
        // The connection check is applied only when an activity is attached. Otherwise
        // authorization starts directly.
        if (getActivity() != null && !NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
        } else {
            sLoginCode = 1;
            QQApiUtil.startAuthorization(this, createQqAuthListener());
        }
    }

    private void onWechatLoginClick() {
        if (getActivity() != null) {
            if (!NetworkUtil.hasConnection()) {
                Toaster.toastLong(R.string.error_network_unknown);
            } else {
                sLoginCode = 2;
                // The loading dialog is shown only when authorize reports that it started. The
                // result later comes back through handleWechatLoginResult on resume.
                if (new WechatApiUtil().authorize(getActivity())) {
                    LoadingDialogFragment.newInstance(R.string.login_dialog_message).showLoading(
                            getFragmentManager(), pageName);
                }
            }
        }
    }

    private void loginWithQq() {
        // Reads the token and openid stored by the QQ auth listener or the openid lookup; without
        // them it toasts instead of sending a request.
        QQAccount qqAccount = QQAccount.get();
        if (qqAccount != null) {
            QQLoginRequest request = new QQLoginRequest(getActivity(), getLoaderManager(),
                    new LoginCallback());
            request.perform(qqAccount.getAccessToken(), qqAccount.getOpenId());
        } else {
            showErrorToast(R.string.qq_access_token_openid_fetch_err);
        }
    }

    private void loginWithWechat() {
        // Unlike QQ, the WeChat request also sends the stored refresh token.
        WechatAccount wechatAccount = WechatAccount.get();
        if (wechatAccount != null) {
            WechatLoginRequest request = new WechatLoginRequest(getActivity(), getLoaderManager(),
                    new LoginCallback());
            request.perform(wechatAccount.getAccessToken(), wechatAccount.getOpenId(),
                    wechatAccount.getRefreshToken());
        } else {
            showErrorToast(R.string.wechat_access_token_openid_fetch_err);
        }
    }

    private void setupSinaLongClick() {
        sinaLoginButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press skips SSO and always opens the web authorize page, while still
                // marking Sina as the current provider.
                sLoginCode = 0;
                openSinaAuthorize();
                return true;
            }
        });
    }

    private SinaAuthListener getSinaAuthListener() {
        // Created once and reused, so every SSO attempt reports to the same listener instance.
        if (sinaAuthListener == null) {
            sinaAuthListener = new SinaAuthListener();
        }
        return sinaAuthListener;
    }

    private com.sina.weibo.sdk.a.a.a_2 getSinaSsoHandler() {
        // Both objects are built lazily on the first SSO attempt and then reused. onActivityResult
        // depends on the same handler instance to deliver the SSO result.
        if (sinaAuthInfo == null) {
            sinaAuthInfo = new com.sina.weibo.sdk.a.a_2(getActivity(),
                    "YOUR_SINA_APP_KEY", "http://app.example/user/connect/sina/token",
                    "all,invitation_write");
        }
        if (sinaSsoHandler == null) {
            sinaSsoHandler = new com.sina.weibo.sdk.a.a.a_2(getActivity(), sinaAuthInfo);
        }
        return sinaSsoHandler;
    }

}
