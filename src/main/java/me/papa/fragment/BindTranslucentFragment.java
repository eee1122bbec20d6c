/*
 * Authorizes a Weibo account and binds it to the current user, then closes the hosting activity.
 * onCreate reads two flags, and onCreateView starts the flow when bindSina is set. The password
 * way opens SinaAuthorizeWebViewFragment for result 102; otherwise sinaAuthorizer authorizes with
 * WeiboAuthListener. Both paths end by sending an access token and uid through BindSinaRequest,
 * whose callback records the Sina binding on success and finishes the activity. Errors, cancels
 * and missing tokens show a toast or finish, and an exception in the listener falls back to the
 * web view.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.weibo.sdk.a.a_2;
import com.sina.weibo.sdk.a.c;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.api.request.BindSinaRequest;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.model.NeverBinded;
import me.papa.utils.FragmentUtils;
import me.papa.utils.SendReport;
import me.papa.utils.Toaster;

public class BindTranslucentFragment extends BaseFragment {
    public static final String TAG = "BindTranslucentFragment";

    public static final String ARGUMENTS_KEY_EXTRA_BIND_SINA = "bindSina";
    public static final String ARGUMENTS_KEY_EXTRA_BIND_SINA_PASSWORD_WAY = "bindSinaPasswordWay";

    /**
     * When bindSina is false, onCreateView starts no authorization and nothing closes the
     * activity.
     */
    public boolean bindSina;
    private boolean bindSinaPasswordWay;
    private a_2 sinaSsoHandler;
    private com.sina.weibo.sdk.a.a.a sinaAuthorizer;

    /**
     * Runs on handler: it dismisses the loading dialog, shows errorMessage as a long toast and
     * finishes the activity.
     */
    private void showErrorAndFinish(final int errorMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
                Toaster.toastLong(errorMessage);
                getActivity().finish();
            }
        });
    }

    /**
     * Uses the server's error description when there is one, otherwise the generic bind_err text.
     */
    private void showBindError(ApiResponse<NeverBinded> apiResponse) {
        if (apiResponse != null && !TextUtils.isEmpty(apiResponse.getErrorDescription())) {
            Toaster.toastLong(apiResponse.getErrorDescription());
        } else {
            Toaster.toastLong(AppContext.getString(R.string.bind_err));
        }
        getActivity().finish();
    }

    private class BindSinaCallback extends AbstractApiCallbacks<NeverBinded> {

        @Override
        protected void onRequestFail(ApiResponse<NeverBinded> apiResponse) {
            showBindError(apiResponse);
            if (getActivity() != null) {
                getActivity().finish();
            }
            super.onRequestFail(apiResponse);
        }

        @Override
        protected void onSuccess(NeverBinded neverBinded) {
            Variables.setBindSinaStatus("Binded");

            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        /**
         * Clears all WebView cookies after every bind attempt, successful or not, so the web
         * authorization page starts without the previous session's cookies.
         */
        @Override
        public void onRequestFinished() {
            super.onRequestFinished();
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().removeAllCookie();

            LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
        }

        /**
         * The dialog is posted to handler and shown allowing state loss; onRequestFinished
         * dismisses it.
         */
        @Override
        public void onRequestStart() {
            super.onRequestStart();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment.newInstance(R.string.bind_loading).showLoadingAllowingStateLoss(getFragmentManager(), TAG);
                }
            });
        }
    }

    private class WeiboAuthListener implements c {

        /**
         * Binding needs both access_token and uid from the bundle. A null bundle is ignored, and
         * the activity then stays open.
         */
        @Override
        public void onComplete(Bundle bundle) {
            if (bundle != null) {
                String accessToken = bundle.getString("access_token");
                String uid = bundle.getString("uid");

                if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(uid)) {
                    showErrorAndFinish(R.string.weibo_access_token_fetch_err);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    });
                } else {
                    new BindSinaRequest(getActivity(), getLoaderManager(),
                            new BindSinaCallback()).submitUid(accessToken, uid);
                }
            }
        }

        /**
         * Reports the error, then retries through the web authorization page.
         */
        @Override
        public void onWeiboException(com.sina.weibo.sdk.b.c e) {
            SendReport.loginErrReport(e);
            openSinaAuthorizeWebView();
        }

        @Override
        public void onCancel() {
            getActivity().finish();
        }

        /**
         * Routes to the web authorization page in place of the SDK flow.
         */
        public void onThirdPartyAuthorize() {
            openSinaAuthorizeWebView();
        }
    }

    /**
     * Passes the URL from SinaWeiboAccount under BaseAuthorizeWebViewFragment.ARGUMENT_URL; the
     * result returns to onActivityResult with request code 102.
     */
    private void openSinaAuthorizeWebView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle arguments = new Bundle();
                arguments.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaWeiboAccount.getSinaAuthorizeUrl());
                FragmentUtils.navigateToInNewActivityForResult(BindTranslucentFragment.this, new SinaAuthorizeWebViewFragment(),
                        arguments, 102);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 111 is checked before the request code; it only shows authorization_err and
        // does not finish the activity.
        if (resultCode == 111) {
            Toaster.toastShort(R.string.authorization_err);
        } else {
            switch (requestCode) {
                case 102:
                    // The web view returns the token and uid as extras, and both must be non-empty
                    // to bind. Any other outcome, including a cancel, finishes the activity.
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        String accessToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                        String weiboUid = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_SINA_UID");
                        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(weiboUid)) {
                            new BindSinaRequest(getActivity(), getLoaderManager(), new BindSinaCallback()).submitUid(accessToken, weiboUid);
                        } else {
                            showErrorAndFinish(R.string.weibo_access_token_fetch_err);
                            getActivity().finish();
                        }
                    } else {
                        getActivity().finish();
                    }
                    break;
                // request code used by the Weibo SSO flow
                case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
                    // Hands the result back to sinaAuthorizer, which started the authorization; if
                    // it was never created, the web view is opened instead.
                    if (sinaAuthorizer != null) {
                        sinaAuthorizer.authorizeCallBack(requestCode, resultCode, data);
                    } else {
                        openSinaAuthorizeWebView();
                    }
                    break;
                // Any other request code ends the activity.
                default:
                    getActivity().finish();
                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            bindSina = arguments.getBoolean(ARGUMENTS_KEY_EXTRA_BIND_SINA);
            bindSinaPasswordWay = arguments.getBoolean(ARGUMENTS_KEY_EXTRA_BIND_SINA_PASSWORD_WAY);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (bindSina) {
            if (bindSinaPasswordWay) {
                openSinaAuthorizeWebView();
            } else {
                // The SDK flow is used when the password way is off; sinaAuthorizer is kept so
                // onActivityResult can forward the result to it.
                sinaSsoHandler = new a_2(getActivity(), "YOUR_SINA_APP_KEY", "http://app.example/user/connect/sina/token",
                        "all,invitation_write");
                sinaAuthorizer = new com.sina.weibo.sdk.a.a.a(getActivity(), sinaSsoHandler);
                sinaAuthorizer.authorize(new WeiboAuthListener());
            }
        }
        return root;
    }

}
