/*
 * Handles QQ sign-in. It builds the authorize URL and opens it in a web-view fragment for a
 * result, creates one shared Tencent SDK instance on demand, and exchanges an access token for the
 * open id. openId sends a GET, removes the callback wrapper from the reply, parses it as JSON,
 * stores the open id and reports to FetchQQListener. Toasts and onSuccess are posted to the main
 * thread; onFail is called directly on the thread that sees the error.
 */
package me.papa.login.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.b;

import java.io.IOException;

import me.papa.AppContext;
import me.papa.R;
import me.papa.login.fragment.QQAuthorizeWebViewFragment;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;
import me.papa.utils.FragmentUtils;
import me.papa.utils.SendReport;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

public class QQApiUtil {
	protected Handler handler = new Handler(Looper.getMainLooper());
	private static Tencent tencent;
	private Context context;
	private FetchQQListener listener;
	/**
	 * Kept from the last openId call so that error reports can include it.
	 */
	private String accessToken;

	public QQApiUtil(Context context, FetchQQListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Joins the QQAccount fragments with '&' after '?'. Each fragment is already "key=value" and
	 * the redirect is already percent-encoded, so nothing is encoded here.
	 */
	private static String buildAuthorizeUrl() {
		String url = String.format("%s?%s&%s&%s&%s&%s", QQAccount.QQ_AUTHORIZE_URL,
				QQAccount.PARAM_RESPONSE_TYPE, QQAccount.PARAM_CLIENT_ID,
				QQAccount.PARAM_REDIRECT_URL, QQAccount.PARAM_SCOPE, QQAccount.PARAM_DISPLAY);
		return url;
	}

	/**
	 * 显示提示
	 */
	private void showToast(final int string) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toaster.toastShort(string);
			}
		});
	}

	private void handleOpenIdResponse(String response) {
		if (TextUtils.isEmpty(response)) {
			// 获取OPENID失败
			showToast(R.string.qq_openid_fetch_err);
			SendReport.loginErrReport(accessToken, AppContext.getString(R.string.register_err_openid_null));
			listener.onFail();
		} else {
			// Keeps only what is inside a lowercase-named call wrapper, then trims it. For
			// example, "callback( {"openid":"X"} );" becomes {"openid":"X"}. A body without a
			// wrapper passes through unchanged.
			response = response.replaceAll("([a-z]*)\\(([^\\)]*)\\);", "$2").trim();
			CustomObjectMapper objectMapper = CustomObjectMapper.getInstance();
			JsonNode rootNode = null;
			try {
				// A parse failure is only reported; rootNode stays null and the JSON-error branch
				// below handles it.
				rootNode = objectMapper.readValue(response, JsonNode.class);
			} catch (IOException e) {
				SendReport.loginErrReport(e, accessToken, AppContext.getString(R.string.register_err_read_openid));
			}
			if (rootNode != null && rootNode.get("openid") != null) {
				// toString on a text node includes its quotes, so they are removed: "ABC" in
				// quotes becomes ABC.
				final String openId = rootNode.get("openid").toString().replace("\"", "");
				// A null token leaves the stored token unchanged, so only the open id is updated.
				QQAccount.store(null, openId);
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onSuccess(openId);
					}
				});
			} else {
				showToast(R.string.qq_openid_json_err);
				listener.onFail();
			}
		}
	}

	/**
	 * synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized Tencent getTencent() {
		if (tencent == null)
			tencent = Tencent.createInstance(Utils.getQQAppId(), AppContext.getContext());
		return tencent;
	}

	public static void startAuthorization(Fragment fragment, b uiListener) {
		Bundle bundle = new Bundle();
		bundle.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", buildAuthorizeUrl());
		// The result comes back with request code 101, which the fragment's result handling must
		// match. uiListener is not used on this path.
		FragmentUtils.navigateToInNewActivityForResult(fragment,
				new QQAuthorizeWebViewFragment(), bundle, 101);
	}

	public void openId(String accessToken) {
		this.accessToken=accessToken;
		ThirdParams params = new ThirdParams();
		params.add("access_token", accessToken);
		HttpManager.request(context, QQAccount.QQ_OPEN_ID_URL, params, null, "GET",
				new HttpManager.ThirdPartyListener() {

					@Override
					public void onError(Exception e) {
						// 获取OPENID失败
						showToast(R.string.qq_openid_fetch_err);
						SendReport.loginErrReport(e, QQApiUtil.this.accessToken, AppContext.getString(R.string.register_err_openid_fetch));
						listener.onFail();

					}

					@Override
					public void onComplete(String response) {
						handleOpenIdResponse(response);

					}
				});
	}

	public interface FetchQQListener {
		public void onSuccess(String openid);

		public void onFail();
	}

	public static void startAuthorization(Fragment fragment) {
		startAuthorization(fragment, null);
	}
}
