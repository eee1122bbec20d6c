/*
 * Runs the Sina Weibo OAuth flow in a web view and returns the result to the host activity. The
 * web view client watches each page start for the Sina redirect URI; the first match stops the
 * load, and its code is exchanged through SinaAccessTokenRequest. A token with a uid is stored in
 * SinaAccount and returned with RESULT_OK, and every missing code, empty response or incomplete
 * token falls back to initWebView(), which finishes with result code 10002. The tokenHandled flag
 * makes sure the redirect is handled once per fragment.
 */
package me.papa.login.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.login.request.SinaAccessTokenRequest;
import me.papa.login.utils.SinaAccount;
import me.papa.utils.WeiboErrorUtil;
import me.papa.model.WeiboAccessTokenInfo;

public class SinaAuthorizeWebViewFragment extends
		BaseAuthorizeWebViewFragment {
	/**
	 * Callbacks for the code-for-token exchange; onRequestStart and onRequestFinished show and
	 * dismiss the loading dialog under one shared tag.
	 */
	private class SinaTokenCallbacks extends AbstractApiCallbacks<WeiboAccessTokenInfo> {

		@Override
		protected void onResponse(ApiResponse<WeiboAccessTokenInfo> apiResponse) {
			// Ends the screen with result code 10002, the same path as a missing code.
			initWebView();
		}

		@Override
		protected void onSuccess(WeiboAccessTokenInfo response) {
			// A non-null response still goes on to onTokenReceived after any error toast, and that
			// method finishes with 10002 if the token or uid is empty.
			if (response != null) {
				showTokenError(response);
				onTokenReceived(response);
			} else {
				initWebView();
			}
		}

		@Override
		public void onRequestFinished() {
			LoadingDialogFragment.dismissLoading(getFragmentManager(),
					"BaseAuthorizeWebViewFragment");
		};

		@Override
		public void onRequestStart() {
			super.onRequestStart();
			// Uses the same tag that onRequestFinished, showTokenError and onTokenReceived
			// dismiss.
			LoadingDialogFragment.newInstance(R.string.login_dialog_message)
					.showLoading(getFragmentManager(),
							"BaseAuthorizeWebViewFragment");
		};
    };
    
    private void handleRedirectUrl(String url) {
		// Set before parsing, so later redirects are ignored even when this attempt fails.
		tokenHandled = true;
		String code = null;
		try {
			// Everything after the code parameter is used; for example, "...token?code=abc" gives
			// "abc". A denial carries no code parameter (its "error_code=" does not count).
			int startPos = url.indexOf("?code=");
			if (startPos < 0) startPos = url.indexOf("&code=");
			// Any later parameters stay in the code, so "?code=abc&state=x" gives "abc&state=x".
			if (startPos >= 0) code = url.substring(startPos + 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(code)) {
			initWebView();
		} else {
		    SinaAccessTokenRequest request = new SinaAccessTokenRequest(getActivity(), getLoaderManager(), new SinaTokenCallbacks());
		    request.perform(code);
		}
	}
    
    private void showTokenError(WeiboAccessTokenInfo tokenInfo) {
	    int errorCode = tokenInfo.getError_code();
	    // Zero means no error was reported, so no toast is shown and the dialog stays open.
	    if (errorCode != 0) {
	    	WeiboErrorUtil.showToaster(getActivity(), errorCode);
	    	LoadingDialogFragment.dismissLoading(getFragmentManager(), "BaseAuthorizeWebViewFragment");
	    }
	}
    
    private void onTokenReceived(WeiboAccessTokenInfo tokenInfo) {
		String access_token = tokenInfo.getAccess_token();
		long expires_in = tokenInfo.getExpires_in();
		String uid = tokenInfo.getUid();
		if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(uid)) {
			initWebView();
		} else {
	
			// The token is stored with a null second value and its expiry, then the uid is stored
			// separately.
			SinaAccount.store(access_token, null, expires_in);
			SinaAccount.store(uid);
			LoadingDialogFragment.dismissLoading(getFragmentManager(),
					"BaseAuthorizeWebViewFragment");
			
			Intent data = new Intent();
	        data.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN", access_token);
	        data.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_SINA_UID", uid);
	        data.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_EXPIRES_IN", expires_in);
	        // Cookies are cleared before finishing, so later web views start without this login's
	        // session cookies.
	        CookieSyncManager.createInstance(AppContext.getContext());
	        CookieManager.getInstance().removeAllCookie();
	        getActivity().setResult(Activity.RESULT_OK, data);
	        getActivity().finish();
		}
	}
    
    /**
     * False until the first redirect is seen; never reset in this class.
     */
    private boolean tokenHandled;
    
    /**
     * Despite its name, this clears all WebView cookies and finishes the host activity with result
     * code 10002 and no data intent.
     */
    private void initWebView() {
        CookieSyncManager.createInstance(AppContext.getContext());
        CookieManager.getInstance().removeAllCookie();
        getActivity().setResult(10002, null);
        getActivity().finish();
    }
    
    @Override
    protected void setupWebViewExtras() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The cache is cleared on every page start, including the intercepted redirect.
                view.clearCache(true);
				// The redirect is caught only while resumed and only once; stopping the load keeps
				// the redirect page from showing.
				if (isResumed() && !tokenHandled
						&& url.startsWith(SinaAccount.SINA_RedirectURI)) {
					view.stopLoading();
					handleRedirectUrl(url);
				}
            	
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load rather than proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation loads in this same web view, and returning true keeps the
                // system from handling it; about:blank is dropped without loading.
                if(!url.equals("about:blank"))
                    webView.loadUrl(url);
                return true;
            }

        });
    }


	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public String getTitle() {
				return AppContext.getString(R.string.login_sina_text);
			}
		};
	}

}
