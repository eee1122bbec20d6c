/*
 * Offers a user partway through mobile registration the chance to link a Sina Weibo account,
 * carrying along the phone, verification code and password it got in its arguments. Tapping the
 * Sina button first tries SDK single sign-on. An SDK exception, the SDK's third-party callback, or
 * any tap after a cancel opens a web-view authorization started for result with request code 102.
 * Either path yields an access token that goes to SinaLoginRequest. A "user_not_exist" error, or
 * the skip button, hands the stored registration fields (plus the token, if any) to
 * RegisterMobileFragment in a new activity and finishes this one.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sina.weibo.sdk.a.a_2;
import com.sina.weibo.sdk.a.c;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.login.fragment.RegisterMobileFragment;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.login.request.SinaLoginRequest;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.model.ApiConstants;
import me.papa.model.OAuthToken;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;

public class RecommendBindThirdPartyFragment extends BaseFragment {

    public static final String ARGUMENTS_KEY_EXTRA_PHONE_NUMBER = "phone_number";
    public static final String BIND_SOURCE = "bind_source";

    /**
     * Registration fields from the arguments, forwarded unchanged to RegisterMobileFragment; they
     * stay null unless all three argument keys were present.
     */
    private String phone;
    private String verifyCode;
    private String password;

    private TextView sinaLoginButton;


    /**
     * Built in initSinaButton and handed to every new SSO handler created in startSinaAuthorize.
     */
    private a_2 weiboAuth;
    /**
     * Null until the first SSO attempt; onActivityResult uses that to choose between forwarding
     * the SDK result and opening the web view.
     */
    private com.sina.weibo.sdk.a.a.a ssoHandler;

    /**
     * Rebuilt from every token that arrives by either path; only its isSessionValid result is used
     * here.
     */
    public com.sina.weibo.sdk.a.b sinaSession;

    /**
     * Set when the SSO listener reports a cancel and never cleared here, so every later tap on the
     * Sina button goes straight to the web view.
     */
    private boolean authCancelled;
    public int loginAttempt;
    private TextView skipButton;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new BaseFragment.StandardActionBar() {
            @Override
            public String getTitle() {
                return getString(R.string.recommend_bind_sina_title);
            }

            @Override
            public boolean showBackButton() {
                return Boolean.TRUE;
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recommend_bind_third_party;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 111 is checked before the request code, so it shows the authorization error
        // whatever request produced it.
        if (resultCode == 111) {
            Toaster.toastShort(R.string.authorization_err);
        } else {
            switch (requestCode) {
                // Result of the SDK's SSO authorization
                case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
                    // If this instance never started SSO, the SDK result cannot be delivered, so
                    // the web view flow is opened instead.
                    if (ssoHandler != null) {
                        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                    } else {
                        navigateToSinaAuthorizeWebView();
                    }
                    break;

                // Result of the web view authorization
                case 102:

                    // The token is read back from SinaWeiboAccount rather than from the result
                    // intent; a non-OK result is dropped without a message.
                    if (resultCode == Activity.RESULT_OK) {
                        final SinaWeiboAccount sinaWeiboAccount = SinaWeiboAccount.get(getActivity());
                        final String accessToken = sinaWeiboAccount.getAccessToken();
                        // The expiry number is turned into text by concatenation, e.g. 7200
                        // becomes "7200", to match the string-based session constructor.
                        final String expiresIn = sinaWeiboAccount.getExpireIn() + "";
                        sinaSession = new com.sina.weibo.sdk.a.b(accessToken, expiresIn);
                        if (sinaSession.isSessionValid()) {    // 获取 token 成功
                            loginWithSina(accessToken);
                        } else {
                            showToast(R.string.weibo_access_token_fetch_err);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Posted through handler so SDK and request callbacks can call it.
     */
    private void showToast(final int errResId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toaster.toastLong(errResId);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // All three keys must be present; if any one is missing none is read, so a partial bundle
        // leaves all three fields null.
        if (args != null && args.containsKey("me.papa.fragment.ARGUMENT_EXTRA_PHONE")
                && args.containsKey("me.papa.fragment.ARGUMENT_EXTRA_VERIFY_CODE")
                && args.containsKey("me.papa.fragment.ARGUMENT_EXTRA_PASSWORD")) {
            phone = args.getString("me.papa.fragment.ARGUMENT_EXTRA_PHONE");
            verifyCode = args.getString("me.papa.fragment.ARGUMENT_EXTRA_VERIFY_CODE");
            password = args.getString("me.papa.fragment.ARGUMENT_EXTRA_PASSWORD");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResource(), container, false);
        sinaLoginButton = (TextView) root.findViewById(R.id.sina_login_btn);
        skipButton = (TextView) root.findViewById(R.id.do_skip);
        initSkipButton();
        initSinaButton();
        // The root inflated here is what gets returned; the superclass call runs only after both
        // buttons are wired and its result is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    private void loginWithSina(final String sinaToken) {
        // The dialog is posted through the handler because this method is reached from SDK and
        // activity-result callbacks, and the state-loss-allowing variant is used for the same
        // reason.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialogFragment.newInstance(R.string.bind_loading).showLoadingAllowingStateLoss(getFragmentManager(), getSimpleName());
            }
        });
        // Only the Sina token is sent, with null as the second argument; the callback keeps the
        // token for the registration path.
        new SinaLoginRequest(getActivity(), getLoaderManager(), new SinaLoginCallback(sinaToken)).perform(sinaToken, null);
    }

    private class SinaLoginCallback extends AbstractApiCallbacks<OAuthToken> {

        /**
         * Kept so that a "user_not_exist" error can pass the token on to registration.
         */
        private String sinaToken;

        private SinaLoginCallback(String sinaToken) {
            this.sinaToken = sinaToken;
        }

        @Override
        protected void onError(ApiResponse<OAuthToken> response) {
            // A null response shows nothing; the loading dialog is still closed by
            // onRequestFinished.
            if (response == null)
                return;

            // The literal description "user_not_exist", compared ignoring case, leads to
            // registration with the token; any other description is shown as a toast.
            if (StringUtils.equalsIgnoreCase(response.getErrorDescription(), "user_not_exist")) {
                navigateToRegister(sinaToken);
            } else {
                dismissLoadingWithToast(response.getErrorDescription());
            }
        }


        @Override
        protected void onSuccess(OAuthToken oAuthToken) {
            // Success only shows a toast; this fragment stays open.
            showToast(R.string.has_bind_sina_account);
        }

        @Override
        public void onRequestFinished() {
            // Runs after either outcome, so the dialog is closed even when onError returned early.
            LoadingDialogFragment.dismissLoading(RecommendBindThirdPartyFragment.this.getFragmentManager(),
                    RecommendBindThirdPartyFragment.this.getSimpleName());
        }
    }

    private class SinaAuthListener implements c {
        @Override
        public void onCancel() {
            // A cancel only records the flag; no message is shown and no web view opens until the
            // next tap.
            authCancelled = true;
        }

        @Override
        public void onComplete(Bundle values) {
            // A null bundle is ignored with no message.
            if (values == null) {
                return;
            }
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            sinaSession = new com.sina.weibo.sdk.a.b(token, expires_in);
            if (sinaSession.isSessionValid()) {
                // NumberUtils parses the expiry text, e.g. "7200" becomes 7200L, and the token is
                // stored with a null second value before the login request starts.
                long expiresIn = NumberUtils.toLong(expires_in);
                SinaWeiboAccount.store(AppContext.getContext(), token, null, expiresIn);
                loginWithSina(token);
            } else {
                showToast(R.string.weibo_access_token_fetch_err);
            }
        }

        public void onThirdPartyAuthorize() {
            navigateToSinaAuthorizeWebView();
        }

        @Override
        public void onWeiboException(com.sina.weibo.sdk.b.c e) {
            // Shows a toast, reports the exception, then falls back to the web view, so an SDK
            // failure still leaves a way to authorize.
            showToast(R.string.weibosdk_access_token_fetch_err);
            SendReport.loginErrReport(e);
            navigateToSinaAuthorizeWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    private void navigateToRegister(String sinaToken) {
        Bundle bundle = new Bundle();
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_PASSWORD", password);
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_PHONE", phone);
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_VERIFY_CODE", verifyCode);
        // A null or empty token leaves out the bind key, which is how the skip path registers
        // without Sina.
        if (!TextUtils.isEmpty(sinaToken)) {
            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_NEED_BIND_SINA", sinaToken);
        }

        FragmentUtils.navigateToInNewActivity(getActivity(), new RegisterMobileFragment(), bundle);
        // Finishes the hosting activity so Back from registration does not return to this screen.
        getActivity().finish();
    }

    private void initSinaButton() {
        // The auth object is created once per view creation with the app key, redirect URL and
        // scope string, and is reused for every SSO attempt.
        weiboAuth = new a_2(getActivity(), "YOUR_SINA_APP_KEY",
                "http://app.example/user/connect/sina/token", "all,invitation_write");
        sinaLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSinaAuthorize();
            }
        });

        sinaLoginButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press skips SSO and ignores authCancelled, opening the web view directly.
                loginAttempt = 0;
                navigateToSinaAuthorizeWebView();
                return true;
            }
        });
    }

    private void dismissLoadingWithToast(final String message) {
        // Posted so that closing the dialog and showing the toast happen through the handler, like
        // the other callback-driven UI updates.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialogFragment.dismissLoading(RecommendBindThirdPartyFragment.this.getFragmentManager(),
                        RecommendBindThirdPartyFragment.this.getSimpleName());
                Toaster.toastLong(message);
            }
        });
    }

    private void startSinaAuthorize() {

        // The connectivity check runs only while the fragment is attached; when detached it is
        // skipped and authorization proceeds.
        if (getActivity() != null && !NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unkown);
            return;
        }

        loginAttempt = 0;

        // After the SSO authorization was cancelled once, fall back to the web view
        if (authCancelled) {
            navigateToSinaAuthorizeWebView();
        } else {
            // A fresh SSO handler is made on every attempt, so onActivityResult forwards results
            // to the latest one.
            ssoHandler = new com.sina.weibo.sdk.a.a.a(getActivity(), weiboAuth);
            ssoHandler.authorize(new SinaAuthListener());
        }
    }

    private void navigateToSinaAuthorizeWebView() {
        // Request code 102 here must match the web-view case in onActivityResult, or the returned
        // token is never read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaWeiboAccount.getSinaAuthorizeUrl());
                FragmentUtils.navigateToInNewActivityForResult(RecommendBindThirdPartyFragment.this,
                        new SinaAuthorizeWebViewFragment(), bundle, 102);
            }
        });
    }

    private void initSkipButton() {
        ApiConstants constants = ApiConstants.getApiConstants();
        // The skip button is visible only when the API constants exist and enable it; null
        // constants hide it.
        if (constants != null && constants.getSkip_mobile_sina_bind_on_register()) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.GONE);
        }
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored unless the fragment is resumed; registration then starts with
                // no Sina token.
                if (isResumed())
                    navigateToRegister(null);
            }
        });
    }

}
