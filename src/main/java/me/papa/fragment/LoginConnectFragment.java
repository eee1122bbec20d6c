/*
 * Login screen that offers Qzone, Sina Weibo and mobile sign-in, choosing its layout and which
 * buttons show from the server constants stored in Preferences. Each platform button records
 * loginType and then starts Qzone auth, Sina SSO through SsoHandler, or the web Sina login
 * launched for result with request code 102. Results come back through handleActivityResult and
 * WeiboAuthCallback, which send the platform token to the server with QzoneLoginRequest or
 * SinaLoginRequest. LoginCallback then either finishes the login in onLoginSucceeded or, on a
 * user_not_exist error, fetches the platform profile and opens FillInPhoneNumberFragment to
 * register. Several callbacks post their UI work to handler and check isResumed before navigating.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.MainFragmentActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.request.QzoneLoginRequest;
import me.papa.api.request.SinaLoginRequest;
import me.papa.model.ApiConstants;
import me.papa.model.OAuthToken;
import me.papa.qzone.QzoneAccount;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.utils.AfterLoginUtil;
import me.papa.utils.ChannelUtil;
import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;
import me.papa.utils.QzoneApiUtils;
import me.papa.utils.QzoneSimpleInfoUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.utils.WeiboInfoUtils;
import me.papa.widget.PapaDialogBuilder;

public class LoginConnectFragment extends BaseFragment {
    /**
     * Set only by markSinaAuthorized after an SSO failure; from then on both Sina buttons skip
     * SsoHandler and open the web login.
     */
    boolean sinaAuthorized;
    private LinearLayout qzoneLoginButton;
    private LinearLayout sinaLoginButton;
    private LinearLayout mobileLoginButton;
    private TextView skipButton;
    private TextView channelText;
    private LinearLayout contentContainer;
    /**
     * True hides the skip button; it stays false unless the stored constants say otherwise.
     */
    private boolean mobileRegisterForbidden;
    /**
     * Defaults to true, so missing or unparsable constants select login_connect_01 and the Qzone
     * button's choice dialog.
     */
    boolean qqRegisterForbidden = true;

    /**
     * Set by both Sina token paths before SinaLoginRequest runs, so it is filled by the time
     * fetchWeiboInfo reads it after a user_not_exist error.
     */
    public Oauth2AccessToken sinaToken;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // Title comes from R.string.connect and the right button is hidden.
        return new StandardActionBar(this) {
            @Override
            public boolean isShowRightButton() {
                return false;
            }

            @Override
            public String getTitle() {
                return LoginConnectFragment.this.getActivity().getString(R.string.connect);
            }
        };
    }

    /**
     * Built anew for each SSO attempt; handleActivityResult forwards the SSO result to it and
     * falls back to the web login while it is null.
     */
    SsoHandler ssoHandler;
    /**
     * Assigned in onCreateView before either click handler can build an SsoHandler from it.
     */
    Weibo weiboAuthInfo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // These three values are only used to place contentContainer in onCreateView.
        screenWidth = ViewUtils.getScreenWidth(getActivity());

        pixelOffset = ViewUtils.dipToPx(getActivity(), 52);

        // Example: a 1080 px wide screen where 52 dip is 156 px gives 1080 * 0.3 - 156 = 168 px of
        // top margin.
        topMargin = (int)(screenWidth * (1 - 0.7) - pixelOffset);

        // With no stored constants json is null and both flags keep their defaults; a parse
        // failure forces qqRegisterForbidden back to true.
        String json = Preferences.getInstance(AppContext.getContext()).getConstants();
        if (json != null) {
            ApiConstants constants = ApiConstants.parse(json);
            if (constants == null) {
                qqRegisterForbidden = true;
            } else {
                qqRegisterForbidden = constants.getForbidden_qqregister();
                mobileRegisterForbidden = constants.getForbidden_mobileregister();
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two layouts must both hold every id looked up below, since the views are cast and
        // used without null checks.
        View view = inflater.inflate(qqRegisterForbidden ? R.layout.login_connect_01
                : R.layout.login_connect, container, false);
        contentContainer = (LinearLayout)view.findViewById(R.id.layoutContent);
        channelText = (TextView)view.findViewById(R.id.txtChannel);
        qzoneLoginButton = (LinearLayout)view.findViewById(R.id.btnQQ);
        sinaLoginButton = (LinearLayout)view.findViewById(R.id.btnSina);
        mobileLoginButton = (LinearLayout)view.findViewById(R.id.btnMobile);
        skipButton = (TextView)view.findViewById(R.id.btnSkip);
        // Cleared for every new view so the channel stub of this layout is inflated exactly once
        // below.
        channelViewInflated = false;

        qzoneLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When QQ registration is forbidden the button opens a dialog letting the user
                // pick Qzone or Sina instead of starting Qzone directly.
                if (qqRegisterForbidden) {
                    PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
                    builder.setMessage(R.string.already_connect_sina)
                            .setItems(new String[] {
                                    AppContext.getContext().getString(R.string.switch_qq),
                                    AppContext.getContext().getString(R.string.login_sina) },
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the index into the items array: 0 is the
                                            // Qzone entry, 1 the Sina entry.
                                            switch (which) {
                                                case 0:
                                                    //check network
                                                    if (getActivity() != null && ApiHttpClient.getInstance(getActivity()).isNetworkAvailable() == false) {
                                                        Toaster.showShort(getActivity(), R.string.error_http_no_internet);
                                                        return;
                                                    }
                                                    // Qzone login
                                                    loginType = 1;

                                                    QzoneApiUtils.startQzoneAuth(getActivity());
                                                    break;
                                                case 1:
                                                    //check network
                                                    if (getActivity() != null && ApiHttpClient.getInstance(getActivity()).isNetworkAvailable() == false) {
                                                        Toaster.showShort(getActivity(), R.string.error_http_no_internet);
                                                        return;
                                                    }
                                                    // Sina login
                                                    loginType = 0;

                                                    // Same branch as the Sina button's click handler:
                                                    // after an SSO failure go straight to the web login.
                                                    if (sinaAuthorized) {
                                                        startSinaLogin();
                                                    } else {
                                                        ssoHandler = new SsoHandler(getActivity(), weiboAuthInfo);
                                                        ssoHandler.authorize(new WeiboAuthCallback(LoginConnectFragment.this, (byte) 0));
                                                    }
                                                    break;
                                            }
                                        }

                                    });

                    builder.getDialog().show();
                } else {
                    //check network
                    if (getActivity() != null && ApiHttpClient.getInstance(getActivity()).isNetworkAvailable() == false) {
                        Toaster.showShort(getActivity(), R.string.error_http_no_internet);
                        return;
                    }
                    // Qzone login
                    loginType = 1;

                    QzoneApiUtils.startQzoneAuth(getActivity());
                }
            }
        });

        // Key and redirect URL used by every SsoHandler the click handlers build.
        weiboAuthInfo = Weibo.getInstance("YOUR_SINA_APP_KEY",
                "http://app.example/user/connect/sina/token");
        sinaLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //check network
                if (getActivity() != null && ApiHttpClient.getInstance(getActivity()).isNetworkAvailable() == false) {
                    Toaster.showShort(getActivity(), R.string.error_http_no_internet);
                    return;
                }
                // Sina login
                loginType = 0;

                // First attempt uses SSO; WeiboAuthCallback.onWeiboException flips sinaAuthorized
                // so later clicks use the web login.
                if (sinaAuthorized) {
                    startSinaLogin();
                } else {
                    ssoHandler = new SsoHandler(getActivity(), weiboAuthInfo);
                    ssoHandler.authorize(new WeiboAuthCallback(LoginConnectFragment.this, (byte) 0));
                }
            }
        });
        // long click skips SSO and opens the web login directly
        sinaLoginButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Sets loginType to 0 so LoginCallback treats the result as a Sina login.
                loginType = 0;
                
                startSinaLogin();
                // Returning true consumes the long press, so lifting the finger does not run the
                // click listener above.
                return true;
            }
        });

        mobileLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile button only navigates; loginType is left unchanged.
                FragmentUtils.showFragment(getActivity(), new LoginMobileFragment(), null);
            }
        });

        if (mobileRegisterForbidden) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setVisibility(View.VISIBLE);
        }
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // The skip path opens the same phone form as the registration paths, tagged with
                // bind_source 7 instead of 3 (Sina) or 2 (Qzone).
                b.putInt("bind_source", 7);
                FragmentUtils.showFragment(getActivity(), new FillInPhoneNumberFragment(), b);
            }
        });

        // Star channel installs record the fact in Preferences and show an extra view from the
        // layout's channelStub.
        if (ChannelUtil.isStarChannel()) {
            Preferences pref = Preferences.getInstance(AppContext.getContext());
            pref.markStarChannel();
            // A ViewStub can be inflated only once. The flag is cleared above for each new view,
            // so each new layout's stub is inflated once.
            if (!channelViewInflated) {
                ViewStub stub = (ViewStub)view.findViewById(R.id.channelStub);
                stub.inflate();
                channelViewInflated = true;
            }
        }

        // An empty or null sign value hides channelText.
        String sign = ChannelUtil.getChannelSignValue();
        if (!TextUtils.isEmpty(sign)) {
            channelText.setText(sign);
            channelText.setVisibility(View.VISIBLE);
        } else {
            channelText.setVisibility(View.GONE);
        }

        // These params replace the container's own layout params, so its width and height become
        // wrap_content with only the computed top margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, topMargin, 0, 0);
        contentContainer.setLayoutParams(layoutParams);
        return view;
    }

    /** Opens the web based Sina login page. */
    final void startSinaLogin() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentUtils.navigateToForResult(getActivity(), new LoginSinaFragment(), null, 102);
            }
        });
    }

    /**
     * Finishes a login once the server returns a token: the previous login is cleared before the
     * new serialized token is saved, then the push id is bound to the new access token and
     * AfterLoginUtil loads the remaining data.
     */
    void onLoginSucceeded(Context context, OAuthToken token) {
        AuthHelper.getInstance().clearLogin();
        String oAuthTokenSerialized = token.getOAuthTokenSerialized();
        Preferences.getInstance(context).saveOAuthToken(oAuthTokenSerialized);
        String pushCid = PushService.getInstance(getActivity()).getPushCid();
        PushService.getInstance(context).bindPushCid(getActivity(), token.getAccess_token(), pushCid);
        // onProfileLoaded closes the loading dialog and opens the main screen; onConfigLoaded
        // shows the success toast.
        new AfterLoginUtil(context, getLoaderManager(), new AfterLoginUtil.AfterLoginListener() {

            @Override
            public void onProfileLoaded() {
                LoadingDialog.dismissLoading();
                // Navigation happens only while the fragment is resumed, so a callback after the
                // user left does not start the main activity or finish the host.
                if (isResumed()) {
                    MainFragmentActivity.launch((Context) getActivity(), (Bundle) null);
                    getActivity().finish();
                }

            }

            @Override
            public void onConfigLoaded() {
                if (isResumed()) {
                    showToast(R.string.login_success);
                }
            }
        }).load();
    }

    /**
     * Loads the Weibo profile for uid and opens the phone form prefilled with it for registration
     * with bind_source 3.
     */
    void fetchWeiboInfo(String uid) {
        new WeiboInfoUtils(getActivity(), sinaToken.b(), new WeiboInfoUtils.FetchWeiboInfoListener() {

            @Override
            public void onInfoFetched(final String userName, final String userDescription,
                    final String userAvatarUrl) {
                final Bundle b = new Bundle();
                b.putInt("bind_source", 3);
                // Empty profile fields are left out of the bundle rather than stored as empty
                // strings.
                if (!TextUtils.isEmpty(userName)) {
                    b.putString("username", userName);
                }
                if (!TextUtils.isEmpty(userDescription)) {
                    b.putString("description", userDescription);
                }

                // Avatar URLs ending in /0/1 or /0/0 are left out, so the phone form gets no
                // avatar for them.
                if (!TextUtils.isEmpty(userAvatarUrl) && !userAvatarUrl.endsWith("/0/1")
                        && !userAvatarUrl.endsWith("/0/0")) {
                    b.putString("avatar", userAvatarUrl);
                }
                // The listener is not assumed to run on the main thread, so the dialog and
                // navigation are posted to handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        if (isResumed()) {
                            FragmentUtils.showFragment(getActivity(), new FillInPhoneNumberFragment(), b);
                        }
                    }
                });
            }
        }).fetchInfo(uid);
    }

    /**
     * Qzone counterpart of fetchWeiboInfo: loads nickname and avatar and opens the phone form with
     * bind_source 2.
     */
    void fetchQzoneInfo(String accessToken, String openId) {
        new QzoneSimpleInfoUtils(getActivity(), new QzoneSimpleInfoUtils.FetchQzoneSimpleInfoListener() {

            @Override
            public void onSuccess(final String nickname, final String processedAvatarUrl) {
                final Bundle b = new Bundle();
                b.putInt("bind_source", 2);
                if (!TextUtils.isEmpty(nickname))
                    b.putString("username", nickname);
                if (!TextUtils.isEmpty(processedAvatarUrl))
                    b.putString("avatar", processedAvatarUrl);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        if (isResumed()) {
                            FragmentUtils.showFragment(getActivity(), new FillInPhoneNumberFragment(), b);
                        }
                    }
                });
            }
        }).fetchSimpleInfo(accessToken, openId);
    }

    /**
     * Called from WeiboAuthCallback when SSO fails.
     */
    void markSinaAuthorized() {
        sinaAuthorized = true;
    }

    /**
     * Used by the static callbacks; posting lets them call it from any thread, and it also closes
     * the loading dialog.
     */
    void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismissLoading();
                Toaster.showShort(AppContext.getContext(), message);
            }
        });
    }

    /**
     * Same as showMessage but for a string resource; also used by onConfigLoaded, where it closes
     * the loading dialog.
     */
    private void showToast(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismissLoading();
                Toaster.showShort(AppContext.getContext(), resId);
            }
        });
    }

    /**
     * Entry point for activity results of the Qzone, Sina SSO and web Sina flows, chosen by
     * requestCode.
     */
    public final void handleActivityResult(int requestCode, final int resultCode, Intent data) {
        // Result code 11003 shows the cancel toast whatever the request code, and no flow
        // continues.
        if (resultCode == 11003) {
            Toaster.showLong(getActivity(), R.string.papa_message_cancel_auth);
        } else {
            switch (requestCode) {
                // Qzone authorization result
                case 101:
                    // A cancelled or empty result does nothing.
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        // The token extra is only passed to fetchOpenId; the server login below
                        // uses the stored QzoneAccount instead.
                        final String qzAccessToken = data
                                .getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");

                        // The loading dialog stays up until LoginCallback, showToast or a fetch
                        // listener closes it.
                        LoadingDialog.showLoadingResId(getActivity(), R.string.logining);

                        QzoneApiUtils qzoneApiUtils = new QzoneApiUtils(getActivity(),
                                new QzoneApiUtils.FetchQzoneListener() {
                                    @Override
                                    public void onSuccess(String openId) {
                                        // The openId argument is not used; the account saved by
                                        // the Qzone flow supplies both token and open id, and a
                                        // missing account counts as an auth failure.
                                        QzoneAccount qzoneAccount = QzoneAccount.load(getActivity());
                                        if (qzoneAccount != null) {
                                            new QzoneLoginRequest(getActivity(),
                                                    getLoaderManager(), new LoginCallback(LoginConnectFragment.this))
                                                    .submitToken(qzoneAccount.getAccessToken(),
                                                            qzoneAccount.getOpenId());
                                        } else {
                                            showToast(R.string.login_qzone_error_auth_fail);
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        showToast(R.string.login_qzone_error_auth_fail);
                                    }
                                });
                        qzoneApiUtils.fetchOpenId(qzAccessToken);
                    }
                    break;
                // Weibo SSO authorization result
                case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
                    // ssoHandler is set only by the click handlers, so a result arriving without
                    // one falls back to the web login.
                    if (ssoHandler != null) {
                        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                    } else {
                        startSinaLogin();
                    }
                    break;
                // result of the web based Sina login
                case 102:
                    // A cancelled result or one without data does nothing and leaves no dialog
                    // open.
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        final String sinaAccessToken = data
                                .getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                        final String sinaUid = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_WEIBO_UID");
                        // A missing expiry extra gives 0, which is passed to the token as "0".
                        long expirse = data.getLongExtra("me.papa.ARGUMENTS_KEY_EXTRA_EXPIRES_IN", 0L);
                        sinaToken = new Oauth2AccessToken(sinaAccessToken, String.valueOf(expirse));
                        // This check on the new token decides between the server login and the
                        // auth failure toast.
                        if (sinaToken.a()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.showLoadingResId(getActivity(), R.string.logining);
                                    SinaLoginRequest sinaLoginRequest = new SinaLoginRequest(getActivity(),
                                            getLoaderManager(), new LoginCallback(LoginConnectFragment.this, sinaUid));
                                    sinaLoginRequest.loginWithToken(sinaAccessToken);
                                }
                            });
                        } else {
                            showToast(R.string.login_sina_error_auth_fail);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Guards the one-time inflation of channelStub; reset in each onCreateView.
     */
    private boolean channelViewInflated;
    private int topMargin;
    private float pixelOffset;

    private int screenWidth;
    /**
     * 0 means Sina, 1 means Qzone; set by the click handlers and read by LoginCallback.onError.
     */
    public int loginType;

    /**
     * Result of a Sina or Qzone login. A token finishes the login; an account that does not exist
     * yet goes on to registration with the platform's profile (Sina by its uid, Qzone by the stored
     * account); any other failure shows the server's message.
     */
    private static class LoginCallback extends AbstractApiCallbacks<OAuthToken> {
        private final LoginConnectFragment fragment;
        private final String sinaUid;

        LoginCallback(LoginConnectFragment fragment) {
            this(fragment, null);
        }

        LoginCallback(LoginConnectFragment fragment, String sinaUid) {
            this.fragment = fragment;
            this.sinaUid = sinaUid;
        }

        @Override
        protected void onSuccess(OAuthToken token) {
            // A null token or a detached fragment shows the generic failure message instead of
            // finishing the login.
            if (token != null && fragment.getActivity() != null) {
                fragment.onLoginSucceeded(fragment.getActivity(), token);
            } else {
                fragment.showMessage(AppContext.getString(R.string.login_failed));
            }
        }

        @Override
        protected void onError(ApiResponse<OAuthToken> response) {
            // The error description is matched ignoring case; only user_not_exist leads to
            // registration.
            if (response != null && "user_not_exist".equalsIgnoreCase(response.getErrorDescription())) {
                // The Sina branch needs both loginType 0 and a uid, so a Qzone callback, built
                // without a uid, never takes it.
                if (fragment.loginType == 0 && !TextUtils.isEmpty(sinaUid)) {
                    fragment.fetchWeiboInfo(sinaUid);
                    return;
                }
                // With no stored Qzone account the code falls through to the error message below.
                QzoneAccount qzoneAccount = fragment.loginType == 1 ? QzoneAccount.load(AppContext.getContext()) : null;
                if (qzoneAccount != null) {
                    fragment.fetchQzoneInfo(qzoneAccount.getAccessToken(), qzoneAccount.getOpenId());
                    return;
                }
            }
            // Shows the server's description when present, otherwise the generic login_failed
            // text.
            fragment.showMessage(response != null && !TextUtils.isEmpty(response.getErrorDescription())
                    ? response.getErrorDescription() : AppContext.getString(R.string.login_failed));
        }
    }

    /**
     * Sina single sign-on: a valid token logs in with Sina; when SSO is not possible the web login
     * page is used from then on.
     */
    private static class WeiboAuthCallback implements com.weibo.sdk.android.WeiboAuthListener {
        private final LoginConnectFragment fragment;

        WeiboAuthCallback(LoginConnectFragment fragment, byte unused) {
            this.fragment = fragment;
        }

        @Override
        public void onComplete(Bundle values) {
            // Null values leave token and uid null, which makes the token check below fail and
            // shows the auth error.
            final String accessToken = values != null ? values.getString("access_token") : null;
            final String uid = values != null ? values.getString("uid") : null;
            fragment.sinaToken = new Oauth2AccessToken(accessToken, values != null ? values.getString("expires_in") : null);
            // The token check and a detached fragment both stop here with the auth failure
            // message.
            if (!fragment.sinaToken.a() || fragment.getActivity() == null) {
                fragment.showMessage(AppContext.getString(R.string.login_sina_error_auth_fail));
                return;
            }
            LoadingDialog.showLoadingResId(fragment.getActivity(), R.string.logining);
            new SinaLoginRequest(fragment.getActivity(), fragment.getLoaderManager(),
                    new LoginCallback(fragment, uid)).loginWithToken(accessToken);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // SSO failed, so mark it and switch to the web login now and for every later Sina
            // click.
            fragment.markSinaAuthorized();
            fragment.startSinaLogin();
        }
    }

}
