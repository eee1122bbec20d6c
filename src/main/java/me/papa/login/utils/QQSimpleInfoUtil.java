/*
 * Fetches a QQ user's nickname and avatar for registration, using an access token and open id.
 * userInfo stores both for error reports, sends a GET with the app key and a JSON format flag, and
 * parses the reply into QQSimpleInfo. On success it passes the nickname and the chosen avatar to
 * FetchRegisterInfoListener on the main thread. An empty body, a request error or an unparsable
 * reply calls onFail and posts a toast. The empty-body and request-error cases also send a report.
 */
package me.papa.login.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

import me.papa.AppContext;
import me.papa.R;
import me.papa.listener.FetchRegisterInfoListener;
import me.papa.model.QQSimpleInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;
import me.papa.utils.SendReport;
import me.papa.utils.Toaster;

public class QQSimpleInfoUtil {
	/**
	 * Set on each userInfo call and read only by the error reports inside its callbacks.
	 */
	private String accessToken, openId;

	private Context context;

	private Handler handler = new Handler(Looper.getMainLooper());

	private FetchRegisterInfoListener listener;

	public QQSimpleInfoUtil(Context context, FetchRegisterInfoListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Returns the first non-empty URL, trying the third argument first. In userInfo that means
	 * figureurl_qq_2, then figureurl_qq_1, then figureurl. For example, if qq_2 is empty and qq_1
	 * is "x", it returns "x". If all three are empty or null, it returns null.
	 */
	private String chooseFigureUrl(String figureUrl1, String figureUrl2,
			String figureUrl3) {
		String avatarUrl = null;
		if (!TextUtils.isEmpty(figureUrl3)) {
			avatarUrl = figureUrl3;
		} else if (!TextUtils.isEmpty(figureUrl2)) {
			avatarUrl = figureUrl2;
		} else if (!TextUtils.isEmpty(figureUrl1)) {
			avatarUrl = figureUrl1;
		}
		return avatarUrl;
	}

	private void handleFetchError(final int msgRes) {
		// onFail runs at once on the calling thread; only the toast is posted to the main thread.
		listener.onFail();
		handler.post(new Runnable() {

			@Override
			public void run() {

				Toaster.toastShort(msgRes);
			}
		});
	}

	public void userInfo(String accessToken, String openId) {
		this.accessToken = accessToken;
		this.openId = openId;
		ThirdParams params = new ThirdParams();
		params.add("access_token", accessToken);
		params.add("oauth_consumer_key", QQAccount.CLIENT_ID);
		params.add("openid", openId);
		params.add("format", "json");
		HttpManager.request(context, QQAccount.QQ_GET_SIMPLE_INFO_URL, params, null,
				"GET", new HttpManager.ThirdPartyListener() {

					@Override
					public void onError(Exception e) {
						handleFetchError(R.string.qq_userinfo_fetch_err);
						SendReport.loginErrReport(e, QQSimpleInfoUtil.this.accessToken, QQSimpleInfoUtil.this.openId, AppContext.getString(R.string.register_err_qq_fetch));

					}

					@Override
					public void onComplete(String response) {
						if (!TextUtils.isEmpty(response)) {

							CustomObjectMapper objectMapper = CustomObjectMapper
									.getInstance();
							QQSimpleInfo registerInfo = null;
							try {
								registerInfo = objectMapper.readValue(response,
										QQSimpleInfo.class);
							} catch (IOException e) {
								// On a parse error the raw response is appended to the report
								// message. registerInfo stays null, so the JSON-error toast below
								// follows.
								SendReport.loginErrReport(QQSimpleInfoUtil.this.accessToken, QQSimpleInfoUtil.this.openId, AppContext.getString(
										R.string.register_err_qq_read) + response);
							}
							if (registerInfo != null) {
								final String nickname = registerInfo.getNickname();
								final String figureUrl = chooseFigureUrl(
										registerInfo.getFigureurl(),
										registerInfo.getFigureurl_qq_1(),
										registerInfo.getFigureurl_qq_2());
								handler.post(new Runnable() {

									@Override
									public void run() {
										// The nickname and URL are captured in final locals before
										// posting, so the main-thread runnable reads fixed values.
										listener.onSuccess(nickname, figureUrl);
									}
								});
							} else {
								handleFetchError(R.string.qq_userinfo_json_err);
							}
						} else {
							// An empty body is treated as a fetch failure, with the same toast as
							// a request error.
							handleFetchError(R.string.qq_userinfo_fetch_err);
							SendReport.loginErrReport(QQSimpleInfoUtil.this.accessToken, QQSimpleInfoUtil.this.openId, AppContext.getString(R.string.register_err_qq_fetch));
						}

					}
				});
	}

	/**
	 * The register-info listener under the name the bind screen uses.
	 */
	public interface FetchQQSimpleInfoListener extends FetchRegisterInfoListener {
	}
}
