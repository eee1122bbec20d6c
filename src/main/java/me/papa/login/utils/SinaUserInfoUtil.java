/*
 * Fetches a Weibo user's profile for registration. The token is fixed when the object is built;
 * the uid is given on each fetchSinaInfo call. A successful reply is parsed into SinaRegisterInfo,
 * and its name, description and large avatar are posted to FetchSinaInfoListener on the main
 * thread. An empty body, a request error or an unparsable reply calls onFail and posts a toast.
 * The empty-body and request-error cases also send a report.
 */
package me.papa.login.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.SinaRegisterInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;
import me.papa.utils.SendReport;
import me.papa.utils.Toaster;

public class SinaUserInfoUtil {
	public static final String KEY_UID = "uid";

	private FetchSinaInfoListener listener;
	private String accessToken = null;
	private Context context;

	protected Handler handler = new Handler(Looper.getMainLooper());

	public SinaUserInfoUtil(Context context, String accessToken,
			FetchSinaInfoListener listener) {
		this.context = context;
		this.listener = listener;
		this.accessToken = accessToken;
	}

	/**
	 * onFail runs at once on the calling thread; only the toast is posted to the main thread.
	 */
	private void handleFetchError(final int msgRes) {
		listener.onFail();
		handler.post(new Runnable() {

			@Override
			public void run() {

				Toaster.toastShort(msgRes);
			}
		});
	}

	/**
	 * 获取微博用户信息
	 */
	public void fetchSinaInfo(String uid) {
		// Uses the token given to the constructor, so one instance can fetch several uids with the
		// same token.
		ThirdParams params = new ThirdParams();
		params.add("access_token", accessToken);
		params.add(KEY_UID, uid);
		HttpManager.request(context, SinaAccount.URL_GET_USER_INFO, params, null,
				"GET", new HttpManager.ThirdPartyListener() {

					@Override
					public void onComplete(String response) {
						if (!TextUtils.isEmpty(response)) {

							CustomObjectMapper objectMapper = CustomObjectMapper
									.getInstance();
							SinaRegisterInfo registerInfo = null;
							try {
								registerInfo = objectMapper.readValue(response,
										SinaRegisterInfo.class);
							} catch (IOException e) {
								// A parse error is only reported, with the raw response appended.
								// registerInfo stays null, so the JSON-error toast follows.
								SendReport.loginErrReport(accessToken, AppContext.getString(R.string.register_err5)
										+ response);
							}
							if (registerInfo != null) {
								final String name = registerInfo.getName();
								final String description = registerInfo.getDescription();
								final String avatarLarge = registerInfo
										.getAvatar_large();

								handler.post(new Runnable() {

									@Override
									public void run() {

										listener.onSuccess(name, description, avatarLarge);

									}
								});
							} else {
								handleFetchError(R.string.sina_show_json_err);
							}

						} else {
							handleFetchError(R.string.weibo_show_fetch_err);
							SendReport.loginErrReport(accessToken, AppContext.getString(R.string.register_err4_1));
						}

					}

					@Override
					public void onError(Exception e) {
						// The report is sent before onFail and the toast. Its message text comes
						// from context's resources rather than AppContext.
						SendReport.loginErrReport(e, accessToken, context.getResources()
								.getString(R.string.register_err4));
						handleFetchError(R.string.weibo_show_fetch_err);

					}
				});
	}

	public interface FetchSinaInfoListener {

		void onSuccess(String name, String description, String avatarLarge);

		void onFail();
	}

}
