/*
 * Completes a QQ OAuth login inside a web view. The WebViewClient keeps every navigation in the
 * view, and onPageStarted watches for the redirect prefix. On the first match it stops loading,
 * and handleRedirectUrl parses the parameters and stores the token through QQAccount. The activity
 * then finishes with RESULT_OK and the token, or with code 10001 when the token is absent or
 * parsing fails.
 */
package me.papa.login.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.login.utils.QQAccount;

public class QQAuthorizeWebViewFragment extends BaseAuthorizeWebViewFragment {

	/**
	 * Set first in handleRedirectUrl, so later page starts cannot deliver a second result.
	 */
	private boolean resultDelivered;

	// Reads the access token from the redirect URL's fragment or query part
	private void handleRedirectUrl(String url) {
		resultDelivered = true;
		boolean isMobile = (url.startsWith("http://app.example/?#"));
		// The mobile-style redirect carries its parameters after '#', and others carry them after
		// '?'. For example, "access_token=abc&expires_in=7" yields two pairs.
		String key_token = url.substring((isMobile ? url.indexOf('#') : url.indexOf('?')) + 1);
		HashMap<String, String> paras = new HashMap<String, String>();
		try {
			for (String key : key_token.split("&")) {
				// The limit of 2 keeps any '=' inside a value. A pair with no '=' throws on tmp[1]
				// and ends in the catch block.
				String[] tmp = key.split("=", 2);
				paras.put(tmp[0], tmp[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().setResult(10001, new Intent());
			getActivity().finish();
			return;
		}
		QQAccount.store(paras.get("access_token"), null);
		Intent intent = new Intent();
		if (paras.get("access_token") != null) {
			intent.putExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN", paras.get("access_token"));
			getActivity().setResult(Activity.RESULT_OK, intent);
		} else {
			getActivity().setResult(10001, intent);
		}
		getActivity().finish();
	}

	@Override
	protected void setupWebViewExtras() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String uri) {
				// Returning true after a manual loadUrl keeps navigation in this view. about:blank
				// is ignored.
				if (!uri.equals("about:blank")) {
					webView.loadUrl(uri);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load.
				handler.cancel();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				view.clearCache(true);
				// A redirect that starts while the fragment is not resumed is not handled.
				if (isResumed() && !resultDelivered && url.startsWith("http://app.example")) {
					view.stopLoading();
					handleRedirectUrl(url);
				}
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public String getTitle() {
				return AppContext.getString(R.string.login_qq_text);
			}
		};
	}
}
