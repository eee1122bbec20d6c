/*
 * After a user binds or registers with Sina Weibo, QQ or Renren, decides whether to follow the
 * app's account and post a promotional status, either at once or after a confirm dialog.
 * loadSettings must run first: it fills registerValues with the post texts and image URL from a
 * stored template, and apiConstants with the stored flags. While apiConstants is null, each entry
 * point falls back to a dialog. The entry points store the tokens in fields that the dialog
 * listeners read when the user taps, and every network call goes through HttpManager with a
 * listener that only reports errors.
 */
package me.papa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.model.ApiConstants;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;

public class ThirdPartyShareUtil {

	/**
	 * Replaced with the application context by the network methods if it is null; the dialog
	 * methods use it as given.
	 */
	Context context;
	/**
	 * sinaToken, qqToken and qqOpenId are set by the entry points and read at click time, so a
	 * later entry call before the tap changes what the dialog sends.
	 */
	String sinaToken;
	String qqToken;
	String qqOpenId;
	/**
	 * Keys read here are "register.sina", "register.renren", "register.qqspace",
	 * "register.qqspace.img" and "register.qqweibo". A missing key yields null. If parsing fails,
	 * the previous map is kept, which starts out empty.
	 */
	public Map registerValues = new HashMap();
	/**
	 * Null until loadSettings finds stored constants. While null, each entry point asks by dialog.
	 */
	private ApiConstants apiConstants;

	public ThirdPartyShareUtil(Context context) {
		this.context = context;
	}

	// Gives the Renren dialog listener access to the private syncRenren
	static void runSyncRenren(ThirdPartyShareUtil util, Activity activity, RenrenApiUtils client) {
		util.syncRenren(activity, client);
	}

	/**
	 * Uses the default Qzone prompt text as the content.
	 */
	private void showFollowDialog(boolean followFlag, int message) {
		showFollowDialog(followFlag, message, R.string.sync_thirdparty_qzone_content);
	}

	/**
	 * Confirm runs the QQ follow (when followFlag is set) and the QQ posts; cancel only dismisses.
	 */
	private void showFollowDialog(boolean followFlag, int title, int content) {
		DialogUtils.showDialog(context, title, content,
				new QqFollowConfirmListener(this, followFlag), new QqFollowCancelListener(this));
	}

	/**
	 * followFlag false means the follow already ran and only the upload is offered; listener may
	 * be null.
	 */
	private void showSyncDialog(boolean followFlag, int message, OnSyncDialogClickListener listener) {
		DialogUtils.showDialog(context, message, R.string.sync_thirdparty_sina_content,
				new SinaSyncConfirmListener(this, followFlag, listener),
				new SinaSyncCancelListener(this, listener));
	}

	/**
	 * Uses the template's Renren text as the photo description, which is null if the template
	 * lacks it.
	 */
	private void syncRenren(Activity activity, RenrenApiUtils client) {
		client.uploadPhoto(activity, (String) registerValues.get("register.renren"));
	}

	/**
	 * Follows a fixed Sina account; only failures are acted on, by reporting them with the token.
	 */
	final void followSinaUser(String accessToken) {
		if (context == null) {
			context = AppContext.getContext();
		}
		ThirdParams params = new ThirdParams();
		params.add("access_token", accessToken);
		params.add("uid", "YOUR_SINA_UID");
		HttpManager.request(context, "https://api.weibo.com/2/friendships/create.json", params,
				null, "POST", new SinaFollowErrorListener(this, accessToken));
	}

	/**
	 * Posts the template text with a bundled image; if the asset cannot be opened, nothing is sent
	 * and nothing is reported.
	 */
	final void uploadSinaStatus(String accessToken) {
		if (context == null) {
			context = AppContext.getContext();
		}
		String text = (String) registerValues.get("register.sina");
		ThirdParams params = new ThirdParams();
		params.add("access_token", accessToken);
		params.add("status", text);

		try {
			InputStream inputStream = context.getAssets().open("register_sina.jpg");
			HttpManager.request(context, "https://upload.api.weibo.com/2/statuses/upload.json",
					params, inputStream, "POST",
					new SinaStatusErrorListener(this, accessToken));
		} catch (IOException e) {
		}
	}

	/**
	 * Adds a fixed QQ account as an idol for the user identified by openId.
	 */
	final void followQqUser(String accessToken, String openId) {
		if (context == null) {
			context = AppContext.getContext();
		}
		String appId = "YOUR_QQ_APP_ID";
		ThirdParams params = new ThirdParams();
		params.add("access_token", accessToken);
		params.add("oauth_consumer_key", appId);
		params.add("openid", openId);
		params.add("format", "json");
		params.add("fopenids", "YOUR_QQ_OPENID");
		HttpManager.request(context, "https://graph.qq.com/relation/add_idol", params, null,
				"POST", new QqFollowErrorListener(this, accessToken, openId));
	}

	/**
	 * Sends two independent requests: a Qzone topic that carries the template image URL, then a QQ
	 * Weibo post with the bundled image. A failure in one does not stop the other.
	 */
	final void syncQqSpace(String accessToken, String openId) {
		if (context == null) {
			context = AppContext.getContext();
		}
		String appId = "YOUR_QQ_APP_ID";
		String qqSpaceImgUrl = (String) registerValues.get("register.qqspace.img");
		String qqSpaceText = (String) registerValues.get("register.qqspace");
		String qqWeiboText = (String) registerValues.get("register.qqweibo");
		int qzoneWidth = 640;
		int qzoneHeight = 640;
		// For an image URL U this gives "url=U&width=640&height=640".
		String richval = String.format("url=%s&width=%s&height=%s", qqSpaceImgUrl,
				String.valueOf(qzoneWidth), String.valueOf(qzoneHeight));
		ThirdParams params = new ThirdParams();
		params.add("access_token", accessToken);
		params.add("oauth_consumer_key", appId);
		params.add("openid", openId);
		params.add("format", "json");
		params.add("richtype", "1");
		params.add("richval", richval);
		params.add("con", qqSpaceText);
		HttpManager.request(context, "https://graph.qq.com/shuoshuo/add_topic", params, null,
				"POST", new QzonePostErrorListener(this, accessToken, openId));

		ThirdParams weiboParams = new ThirdParams();
		weiboParams.add("access_token", accessToken);
		weiboParams.add("oauth_consumer_key", appId);
		weiboParams.add("openid", openId);
		weiboParams.add("format", "json");
		weiboParams.add("content", qqWeiboText);

		try {
			// An error opening the asset skips only this second post; the Qzone request has
			// already been sent.
			InputStream inputStream = context.getAssets().open("register_sina.jpg");
			HttpManager.request(context, "https://graph.qq.com/t/add_pic_t", weiboParams,
					inputStream, "POST", new QqPicturePostErrorListener(this, accessToken, openId));
		} catch (Exception e) {
		}
	}

	public final void loadSettings() {
		CustomObjectMapper objmapper = CustomObjectMapper.getInstance(context);
		String templateObj = Preferences.getInstance(context).getTemplate();
		try {
			// A parse error is printed, and the earlier map stays in place.
			registerValues = (Map) objmapper.readValue(templateObj, Map.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String constObj = Preferences.getInstance(context).getConstants();
		// Without stored constants, apiConstants keeps its previous value.
		if (constObj != null) {
			apiConstants = ApiConstants.parse(constObj);
		}
	}

	/**
	 * Syncs at once when the flag allows it. Otherwise confirming the dialog runs the sync through
	 * runSyncRenren, and cancelling does nothing, because that listener's callback is null.
	 */
	public final void bindRenren(Activity activity, RenrenApiUtils client) {
		if (apiConstants != null && apiConstants.getRenren_sync_on_bind()) {
			syncRenren(activity, client);
		} else {
			DialogUtils.showDialog(context, R.string.sync_thirdparty_bind_title, R.string.sync_thirdparty_renren_content,
					new RenrenSyncConfirmListener(this, activity, client),
					new RenrenSyncCancelListener(this));
		}
	}

	/**
	 * Ignored for an empty token. Without constants, a dialog offers follow and upload. With
	 * sync_on_bind, both run without asking. With follow_on_bind, the follow runs now and the
	 * dialog offers only the upload. The last branch covers every remaining case and offers both.
	 */
	public final void onSinaBind(String accessToken) {
		sinaToken = accessToken;
		if (!TextUtils.isEmpty(sinaToken)) {
			if (apiConstants == null) {
				showSyncDialog(true, R.string.sync_thirdparty_bind_title, null);
			} else {
				if (apiConstants.getSina_sync_on_bind()) {
					followSinaUser(sinaToken);
					uploadSinaStatus(sinaToken);
				} else if (apiConstants.getSina_follow_on_bind()) {
					followSinaUser(sinaToken);
					showSyncDialog(false, R.string.sync_thirdparty_bind_title, null);
				} else if (!apiConstants.getSina_follow_on_bind()) {
					showSyncDialog(true, R.string.sync_thirdparty_bind_title, null);
				}
			}
		}
	}

	/**
	 * Proceeds when either the token or the openId is non-empty, unlike the Sina methods, which
	 * need the token. The flags then choose between silent sync, follow plus prompt, or a full
	 * prompt, as in onSinaBind.
	 */
	public final void onQqRegister(String accessToken, String openId) {
		qqToken = accessToken;
		qqOpenId = openId;
		if (!TextUtils.isEmpty(qqToken) || !TextUtils.isEmpty(qqOpenId)) {
			if (apiConstants == null) {
				showFollowDialog(true, R.string.sync_thirdparty_register_title);
			} else {
				if (apiConstants.getQq_sync_on_register()) {
					followQqUser(qqToken, qqOpenId);
					syncQqSpace(qqToken, qqOpenId);
				} else if (apiConstants.getQq_follow_on_register()) {
					followQqUser(qqToken, qqOpenId);
					showFollowDialog(false, R.string.sync_thirdparty_register_title);
				} else if (!apiConstants.getQq_follow_on_register()) {
					showFollowDialog(true, R.string.sync_thirdparty_register_title);
				}
			}
		}
	}

	/**
	 * Like onSinaBind, but uses the register flags and passes listener on to the dialog so the
	 * caller hears the choice.
	 */
	public final void onSinaRegister(String accessToken, OnSyncDialogClickListener listener) {
		sinaToken = accessToken;
		if (!TextUtils.isEmpty(sinaToken)) {
			if (apiConstants == null) {
				showSyncDialog(true, R.string.sync_thirdparty_register_title, listener);
			} else {
				// Follow and upload both run without asking, then the listener hears of the sync.
				if (apiConstants.getSina_sync_on_register()) {
					followSinaUser(sinaToken);
					uploadSinaStatus(sinaToken);
					if (listener != null)
						listener.onSyncConfirmed();
				} else if (apiConstants.getSina_follow_on_register()) {
					followSinaUser(sinaToken);
					showSyncDialog(false, R.string.sync_thirdparty_register_title, listener);
				} else if (!apiConstants.getSina_follow_on_register()) {
					showSyncDialog(true, R.string.sync_thirdparty_register_title, listener);
				}
			}
		}
	}

	/**
	 * Same decision as onQqRegister, driven by the bind flags.
	 */
	public final void onQqBind(String accessToken, String openId) {
		qqToken = accessToken;
		qqOpenId = openId;
		if (!TextUtils.isEmpty(qqToken) || !TextUtils.isEmpty(qqOpenId)) {
			if (apiConstants == null) {
				showFollowDialog(true, R.string.sync_thirdparty_bind_title);
			} else {
				if (apiConstants.getQq_sync_on_bind()) {
					followQqUser(qqToken, qqOpenId);
					syncQqSpace(qqToken, qqOpenId);
				} else if (apiConstants.getQq_follow_on_bind()) {
					followQqUser(qqToken, qqOpenId);
					showFollowDialog(false, R.string.sync_thirdparty_bind_title);
				} else if (!apiConstants.getQq_follow_on_bind()) {
					showFollowDialog(true, R.string.sync_thirdparty_bind_title);
				}
			}
		}
	}

	/**
	 * As onQqBind, with the title and text of the prompt given.
	 */
	public final void syncQzoneOnBind(String accessToken, String openId, int title, int content) {
		qqToken = accessToken;
		qqOpenId = openId;
		if (!TextUtils.isEmpty(qqToken) || !TextUtils.isEmpty(qqOpenId)) {
			if (apiConstants == null) {
				// Unlike onQqBind, the given title and content are used in both dialog variants.
				showFollowDialog(true, title, content);
			} else if (apiConstants.getQq_sync_on_bind()) {
				followQqUser(qqToken, qqOpenId);
				syncQqSpace(qqToken, qqOpenId);
			} else if (apiConstants.getQq_follow_on_bind()) {
				followQqUser(qqToken, qqOpenId);
				showFollowDialog(false, title, content);
			} else {
				showFollowDialog(true, title, content);
			}
		}
	}

	/**
	 * As onQqRegister, with the title and text of the prompt given.
	 */
	public final void syncQQOnRegister(String accessToken, String openId, int title, int content) {
		qqToken = accessToken;
		qqOpenId = openId;
		if (!TextUtils.isEmpty(qqToken) || !TextUtils.isEmpty(qqOpenId)) {
			if (apiConstants == null) {
				// The given title and content replace the fixed register title and the default
				// Qzone text.
				showFollowDialog(true, title, content);
			} else if (apiConstants.getQq_sync_on_register()) {
				followQqUser(qqToken, qqOpenId);
				syncQqSpace(qqToken, qqOpenId);
			} else if (apiConstants.getQq_follow_on_register()) {
				followQqUser(qqToken, qqOpenId);
				showFollowDialog(false, title, content);
			} else {
				showFollowDialog(true, title, content);
			}
		}
	}

	/**
	 * Its callback listener is always null here, so a click only starts the Renren sync.
	 */
	static final class RenrenSyncConfirmListener implements DialogInterface.OnClickListener {
		final ThirdPartyShareUtil outer;
		private final Activity activity;
		private final RenrenApiUtils utils;
		private final OnSyncDialogClickListener listener;

		RenrenSyncConfirmListener(ThirdPartyShareUtil shareUtil,
				Activity activity, RenrenApiUtils client) {
			outer = shareUtil;
			this.activity = activity;
			utils = client;
			listener = null;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			ThirdPartyShareUtil.runSyncRenren(outer, activity, utils);
			if (listener != null)
				listener.onSyncConfirmed();
		}
	}

	/**
	 * Reports a failed Qzone post with the token, openId and a localized message; success is
	 * ignored.
	 */
	static final class QzonePostErrorListener implements HttpManager.ThirdPartyListener {

		final ThirdPartyShareUtil outer;

		private final String token;
		private final String openId;

		QzonePostErrorListener(ThirdPartyShareUtil shareUtil, String token, String openId) {
			outer = shareUtil;
			this.token = token;
			this.openId = openId;
		}

		@Override
		public final void onError(Exception e) {
			SendReport.loginErrReport(e, token, openId, outer.context
					.getResources().getString(
							R.string.qzone_post_report_error));
		}

		@Override
		public final void onSuccess(String response) {

		}
	}

	/**
	 * Reports a failed QQ Weibo picture post the same way.
	 */
	static final class QqPicturePostErrorListener implements HttpManager.ThirdPartyListener {

		final ThirdPartyShareUtil outer;

		private final String token;
		private final String openId;

		QqPicturePostErrorListener(ThirdPartyShareUtil shareUtil, String token, String openId) {
			outer = shareUtil;
			this.token = token;
			this.openId = openId;
		}

		@Override
		public final void onError(Exception e) {
			SendReport.loginErrReport(e, token, openId, outer.context
					.getResources().getString(
							R.string.qq_picture_report_error));
		}

		@Override
		public final void onSuccess(String response) {

		}
	}

	/**
	 * listener is always null, so the click has no further effect.
	 */
	static final class RenrenSyncCancelListener implements DialogInterface.OnClickListener {
		final ThirdPartyShareUtil outer;
		private final OnSyncDialogClickListener listener;

		RenrenSyncCancelListener(ThirdPartyShareUtil shareUtil) {
			outer = shareUtil;
			listener = null;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (listener != null)
				listener.onSyncCancelled();
		}
	}

	/**
	 * Reads outer.sinaToken when clicked. The follow runs only when followFlag is set, the upload
	 * always runs, and the caller is told afterwards.
	 */
	static final class SinaSyncConfirmListener implements DialogInterface.OnClickListener {
		final ThirdPartyShareUtil outer;
		private final boolean followFlag;
		private final OnSyncDialogClickListener listener;

		SinaSyncConfirmListener(ThirdPartyShareUtil shareUtil, boolean follow,
				OnSyncDialogClickListener sync) {
			outer = shareUtil;
			followFlag = follow;
			listener = sync;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (followFlag)
				outer.followSinaUser(outer.sinaToken);
			outer.uploadSinaStatus(outer.sinaToken);
			if (listener != null)
				listener.onSyncConfirmed();
		}
	}

	/**
	 * Dismisses the dialog and then tells the caller the sync was declined.
	 */
	static final class SinaSyncCancelListener implements DialogInterface.OnClickListener {
		final ThirdPartyShareUtil outer;
		private final OnSyncDialogClickListener listener;

		SinaSyncCancelListener(ThirdPartyShareUtil shareUtil,
				OnSyncDialogClickListener sync) {
			outer = shareUtil;
			listener = sync;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (listener != null)
				listener.onSyncCancelled();
		}
	}

	/**
	 * Reads the QQ token and openId when clicked. It follows only when followFlag is set and
	 * always calls syncQqSpace.
	 */
	static final class QqFollowConfirmListener implements DialogInterface.OnClickListener {
		final ThirdPartyShareUtil outer;
		private final boolean followFlag;

		QqFollowConfirmListener(ThirdPartyShareUtil shareUtil, boolean follow) {
			outer = shareUtil;
			followFlag = follow;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (followFlag)
				outer.followQqUser(outer.qqToken, outer.qqOpenId);
			outer.syncQqSpace(outer.qqToken, outer.qqOpenId);
		}
	}

	/**
	 * Only dismisses; no follow or post is sent.
	 */
	static final class QqFollowCancelListener implements DialogInterface.OnClickListener {
		final ThirdPartyShareUtil outer;

		QqFollowCancelListener(ThirdPartyShareUtil shareUtil) {
			outer = shareUtil;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Reports a failed Sina follow with the token.
	 */
	static final class SinaFollowErrorListener implements HttpManager.ThirdPartyListener {

		final ThirdPartyShareUtil outer;
		private final String token;

		SinaFollowErrorListener(ThirdPartyShareUtil shareUtil, String token) {
			outer = shareUtil;
			this.token = token;
		}

		@Override
		public final void onError(Exception e) {
			SendReport.loginErrReport(e, token,
					outer.context.getResources()
							.getString(R.string.follow_sina_report_error));
		}

		@Override
		public final void onSuccess(String response) {

		}
	}

	/**
	 * Reports a failed QQ follow with the token and openId.
	 */
	static final class QqFollowErrorListener implements HttpManager.ThirdPartyListener {

		final ThirdPartyShareUtil outer;

		private final String token;
		private final String openId;

		QqFollowErrorListener(ThirdPartyShareUtil shareUtil, String token, String openId) {
			outer = shareUtil;
			this.token = token;
			this.openId = openId;
		}

		@Override
		public final void onError(Exception e) {
			SendReport.loginErrReport(e, token, openId,
					outer.context.getResources()
							.getString(R.string.follow_qq_report_error));
		}

		@Override
		public final void onSuccess(String response) {

		}
	}

	/**
	 * Reports a failed Sina status upload with the token.
	 */
	static final class SinaStatusErrorListener implements HttpManager.ThirdPartyListener {

		final ThirdPartyShareUtil outer;
		private final String token;

		SinaStatusErrorListener(ThirdPartyShareUtil shareUtil, String token) {
			outer = shareUtil;
			this.token = token;
		}

		@Override
		public final void onError(Exception e) {
			SendReport.loginErrReport(e, token, outer.context.getResources()
					.getString(R.string.upload_sina_report_error));
		}

		@Override
		public final void onSuccess(String response) {

		}
	}

	/**
	 * onSyncConfirmed fires after a confirmed upload or after an automatic sync in onSinaRegister;
	 * onSyncCancelled fires when the Sina dialog is cancelled.
	 */
	public abstract interface OnSyncDialogClickListener {

		public abstract void onSyncCancelled();

		public abstract void onSyncConfirmed();
	}
}
