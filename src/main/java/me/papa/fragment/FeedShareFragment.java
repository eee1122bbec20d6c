/*
 * Shows a share dialog for one feed post and sends each choice to a target. WeChat messages are
 * built here; Weibo, QQ, Qzone and contacts posting go through BaseShareFragment static helpers;
 * other targets use a system chooser or the clipboard. The post is looked up in FeedStore from an
 * argument id in onCreate, and the dialog opens from onCreateView. When a target needs an account
 * binding that Variables does not record as "Binded", the fragment first runs an authorization
 * screen and then a bind request, whose callback records the status and performs the share. Nearly
 * every finishing path calls the activity's onBackPressed, so the fragment lasts for one share.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.cache.PaImageCache;
import me.papa.login.fragment.FillInPhoneNumberFragment;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.api.request.BindMobileRequest;
import me.papa.api.request.BindQzoneRequest;
import me.papa.api.request.BindSinaRequest;
import me.papa.login.utils.QQApiUtil;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.model.FeedInfo;
import me.papa.model.NeverBinded;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.service.UpdateDataService;
import me.papa.store.UserStore;
import me.papa.utils.BitmapUtil;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.ShareDialogBuilder;
import me.papa.wxapi.WechatShareListener;
import me.papa.wxapi.WechatShareUtil;

public class FeedShareFragment extends BaseFragment implements WechatShareListener {

	/**
	 * Weibo app credentials and permission scope, rebuilt each time authorizeSina starts SSO.
	 */
	private WeiboAuth weiboAuth;
	/**
	 * Set only by authorizeSina; onActivityResult forwards the SSO result to it and falls back to
	 * the web-view flow when it is null.
	 */
	private SsoHandler ssoHandler;
	/**
	 * Stays null when there are no arguments or the id is empty; getPost then supplies an empty
	 * PostInfo.
	 */
	private FeedInfo feedInfo;
	/**
	 * Read by BindQQCallback after a successful QQ bind: true shares to Qzone, false to QQ Weibo.
	 */
	private boolean qzoneShare;
	private BaseDialog shareDialog;
	/**
	 * Set once the user cancels Weibo SSO; later Weibo authorizations skip SSO and open the web
	 * view directly.
	 */
	private boolean sinaCancelled;
	/**
	 * Created in onCreate with this fragment as its WechatShareListener; also supplies every share
	 * text template.
	 */
	protected WechatShareUtil wechatShareUtil;
	/**
	 * Replaced on each showShareDialog call, so a cancelled authorization re-shows a fresh dialog;
	 * onDestroy dismisses both it and shareDialog.
	 */
	private ShareDialogBuilder shareDialogBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The post must be loaded and wechatShareUtil created before any share path or
		// getShareTemplate runs.
		super.onCreate(savedInstanceState);
		loadPostFromArguments();
		wechatShareUtil = new WechatShareUtil(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results of the authorization screens this fragment starts: Weibo SSO, the Weibo
		// web view (102), a QQ token screen (101) and phone binding (103). A result with data and
		// RESULT_OK starts the matching bind request; anything else re-shows the share dialog,
		// deferred through postHandler.
		super.onActivityResult(requestCode, resultCode, data);
		// these result codes report a failed authorization
		if (resultCode != 110 && resultCode != 111) {
			switch (requestCode) {
			// Weibo SSO authorization
			case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
				if (this.ssoHandler != null) {
					ssoHandler.authorizeCallBack(requestCode, resultCode, data);
				} else {
					// No SSO handler exists to take this result, so the web-view authorization is
					// opened instead.
					openSinaAuthorizeWebView();
				}
				break;
			case 102:
				if (data != null && resultCode == Activity.RESULT_OK) {
					String access_token = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
					String uid = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_SINA_UID");
					// The Weibo bind needs both token and uid; if either is empty the user gets an
					// error toast and the fragment leaves.
					if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(uid)) {
						new BindSinaRequest(getActivity(), getLoaderManager(), new BindSinaCallback()).submitUid(access_token, uid);
					} else {
						toastLongAndGoBack(R.string.weibo_access_token_fetch_err);
					}
				} else {
					postHandler.post(new Runnable() {

						@Override
						public void run() {
							showShareDialog();
						}
					});
				}
				break;
			case 101:
				if (data != null && resultCode == Activity.RESULT_OK) {
					String access_token = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
					// The QQ access token must first be exchanged for an openId before the bind
					// request can be sent.
					fetchQQOpenId(access_token);
				} else {
					postHandler.post(new Runnable() {

						@Override
						public void run() {
							showShareDialog();
						}
					});
				}
				break;
			case 103:
				if (data != null && resultCode == Activity.RESULT_OK) {
					String phoneNumber = data.getStringExtra("phone_number");
					String code = data.getStringExtra("code_number");
					// The phone number and verification code from the phone screen are submitted
					// together in one bind request.
					new BindMobileRequest(getActivity(), getLoaderManager(), new BindMobileCallback()).submitMobileCode(phoneNumber, code);
				} else {
					postHandler.post(new Runnable() {

						@Override
						public void run() {
							showShareDialog();
						}
					});
				}
				break;
			default:
				break;
			}
		} else {
			Toaster.toastShort(R.string.authorization_err);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog opens as soon as the view exists; the base view stays behind it.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		showShareDialog();
		return view;
	}

	@Override
	public void onDestroy() {
		if (shareDialog != null && !shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		if (shareDialogBuilder != null) {
			shareDialogBuilder.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On a resume where isFirstCreated() reports false, the fragment backs out of the
		// activity, ending the share flow.
		if (!this.isFirstCreated()) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		}
	}

	@Override
	public void onShareInvalid() {
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void shareToWechat(boolean isTimeline) {
		PostInfo post = getPost();
		WXMediaMessage msg = new WXMediaMessage();
		String type = null;
		String caption = getPost().getCaption();
		if (getPost().getAudio() != null && getPost().getAudio().getLength() != 0) {
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = post.getPostWeixinAudioUrl();
			msg.mediaObject = music;
			type = "music";
			msg.title = String.format(AppContext.getContext().getResources().getString(R.string.share_wechat_post_title), getPost().getAuthor().getName());
			if (!TextUtils.isEmpty(caption)) {
				msg.description = String.format(getShareTemplate("share.wechat.caption"), caption.length() > 150 ? caption.substring(0, 150) : caption);
			} else {
				msg.description = getShareTemplate("share.wechat");
			}
		} else {
			WXWebpageObject music = new WXWebpageObject();
			music.webpageUrl = post.getPostUrl();
			msg.mediaObject = music;
			type = "webpage";
			msg.title = String.format(AppContext.getContext().getResources().getString(R.string.share_wechat_post_title), getPost().getAuthor().getName());
			if (!TextUtils.isEmpty(caption)) {
				msg.description = String.format(getShareTemplate("share.wechat.caption.noaudio"), caption.length() > 150 ? caption.substring(0, 150) : caption);
			} else {
				msg.description = getShareTemplate("share.wechat.noaudio");
			}
		}

		if (isTimeline) {
			// Separate count-log ids distinguish timeline shares from friend shares.
			GatherUtil.saveCountLog(200);
		} else {
			GatherUtil.saveCountLog(201);
		}

		// The thumbnail is scaled to 100 by 100 pixels before its bytes become thumbData, keeping
		// the payload small.
		Bitmap thumbBmp = BitmapUtil.resizeBitmap(getShareThumbnail(), 100, 100);
		msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, false);

		SendMessageToWX.Req request = new SendMessageToWX.Req();
		// The transaction id is the media type followed by the current milliseconds, for example
		// "music" plus a 13-digit timestamp.
		request.transaction = appendTimestamp(type);
		request.message = msg;
		// WeChat scene 1 posts to the timeline; 0 sends to a chat.
		request.scene = isTimeline ? 1 : 0;
		wechatShareUtil.sendReq(request);
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	private void toastLongAndGoBack(final int resId) {
		// Runs on postHandler so it also clears the loading dialog a bind request opened, before
		// toasting and leaving.
		postHandler.post(new Runnable() {

			@Override
			public void run() {
				LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				Toaster.toastLong(resId);
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		});
	}

	private void bindQQ(String oauth, String openId) {
		BindQzoneRequest request = new BindQzoneRequest(getActivity(), getLoaderManager(), new BindQQCallback());
		request.submitToken(oauth, openId);
	}

	private void handleBindError(ApiResponse<NeverBinded> response) {
		// The server's error description is preferred; a null response or empty description falls
		// back to the generic bind error text.
		if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
			Toaster.toastLong(response.getErrorDescription());
		} else {
			Toaster.toastLong(AppContext.getString(R.string.bind_err));
		}
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	private void fetchQQOpenId(final String access_token) {
		// The loading dialog shown here is dismissed by onFail or, after a successful openId, by
		// BindQQCallback.onRequestFinished. onFail dismisses it directly, without postHandler.
		postHandler.post(new Runnable() {

			@Override
			public void run() {
				LoadingDialogFragment.newInstance(R.string.bind_loading).showLoading(getFragmentManager(), getSimpleName());
			}
		});
		QQApiUtil qqApiUtil = new QQApiUtil(getActivity(), new QQApiUtil.FetchQQListener() {

			@Override
			public void onFail() {
				LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}

			@Override
			public void onSuccess(String qqOpenId) {
				bindQQ(access_token, qqOpenId);
			}
		});
		qqApiUtil.openId(access_token);
	}

	private Bitmap getShareThumbnail() {
		// The large and small image keys are both offered to the in-memory cache; if it yields no
		// bitmap, the app icon's bitmap is used.
		Bitmap bmp = PaImageCache.getInstance().preLoadBitmapFromMemory(new String[] { getPost().getImageLarge(), getPost().getImageSmall() });
		if (bmp == null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.papa_icon);
			bmp = bitmapDrawable.getBitmap();
		}
		return bmp;
	}

	private void showShareDialog() {
		// Nothing is shown once the fragment is detached. Cancelling the dialog by back or outside
		// touch dismisses it and leaves the activity.
		if (this.getActivity() != null) {
			shareDialogBuilder = new ShareDialogBuilder(getActivity(), this.isPost());
			shareDialog = shareDialogBuilder.create();
			setShareListeners(shareDialogBuilder);
			shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					if (getActivity() != null) {
						getActivity().onBackPressed();
					}
				}
			});
			shareDialog.show();
		}
	}

	private void shareSina() {
		// The stored status is compared case-insensitively with "Binded"; when unbound,
		// authorization runs and BindSinaCallback shares after a successful bind.
		if (StringUtils.equalsIgnoreCase(Variables.getBindSinaStatus(), "Binded")) {
			shareToSina();
		} else {
			authorizeSina();
		}
	}

	private void shareQQFriendAction() {
		shareToQQFriend();
	}

	private void shareContactsAction() {
		// An unbound phone opens the phone-binding screen; BindMobileCallback shares to contacts
		// once that bind succeeds.
		if (StringUtils.equalsIgnoreCase(Variables.getBindMobileStatus(), "Binded")) {
			shareToContacts();
		} else {
			openBindMobile();
		}
	}

	private void copyPostLink() {
		// Uses the older android.text.ClipboardManager API, whose setText replaces the clipboard
		// with the post URL.
		ClipboardManager cmb = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(getPost().getPostUrl());
		Toaster.toastShort(R.string.copy_success);
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	private void shareQQWeibo() {
		if (getActivity() != null) {
			BaseShareFragment.shareToQQWeibo(getActivity(), getPost());
			getActivity().onBackPressed();
		}
	}

	private void authorizeSina() {
		// SSO reports back through onActivityResult, which forwards the result to ssoHandler; the
		// SDK then calls SinaAuthListener.
		if (sinaCancelled) {
			openSinaAuthorizeWebView();
		} else {

			weiboAuth = new WeiboAuth(getActivity(), "YOUR_WEIBO_APP_KEY", "http://app.example/user/connect/sina/token", "all,invitation_write");

			ssoHandler = new SsoHandler(getActivity(), weiboAuth);
			ssoHandler.authorize(new SinaAuthListener());
		}
	}

	private void openSinaAuthorizeWebView() {
		// The new activity's result returns to onActivityResult as request 102, carrying token and
		// uid extras.
		postHandler.post(new Runnable() {

			@Override
			public void run() {
				Bundle args = new Bundle();
				args.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaWeiboAccount.getSinaAuthorizeUrl());
				FragmentUtils.navigateToInNewActivityForResult(FeedShareFragment.this, new SinaAuthorizeWebViewFragment(), args, 102);
			}
		});
	}

	private void openBindMobile() {
		Bundle args = new Bundle();
		// The result returns as request 103 with "phone_number" and "code_number" extras.
		args.putInt("bind_source", 4);
		FragmentUtils.navigateToInNewActivityForResult(FeedShareFragment.this, new FillInPhoneNumberFragment(), args, 103);
	}

	private void forceUpdateData() {
		// After a phone bind, UpdateDataService is started with the force_update flag so cached
		// user data is refreshed.
		Intent mIntent = new Intent(AppContext.getContext(), UpdateDataService.class);
		mIntent.putExtra("force_update", true);
		AppContext.getContext().startService(mIntent);
	}

	protected String appendTimestamp(String source) {
		// A null source yields only the milliseconds; "webpage" yields "webpage" followed by the
		// milliseconds, so ids differ between shares a millisecond apart.
		if (source == null) {
			return String.valueOf(System.currentTimeMillis());
		}
		return source + System.currentTimeMillis();
	}

	protected void setShareListeners(ShareDialogBuilder shareDialogBuilder) {
		// Sina, more, WeChat, WeChat timeline and QQ buttons need a logged-in user; otherwise the
		// login screen opens and the dialog stays up. The contact and copy-link buttons skip the
		// login check, and the done button only closes. Each action logs its own analytics event
		// and dismisses the dialog.
		shareDialogBuilder.setShareSinaOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AuthHelper.getInstance().isLogined()) {
					shareSina();
					AnalyticsManager.getAnalyticsLogger().logOnClick(FeedShareFragment.this, "c_more_weibo");
					shareDialog.dismiss();
				} else {
					if (getActivity() != null) {
						LoginRegisterActivity.showUp(getActivity());
					}
				}
			}
		});

		shareDialogBuilder.setShareMoreOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AuthHelper.getInstance().isLogined()) {
					AnalyticsManager.getAnalyticsLogger().logOnClick(FeedShareFragment.this, "c_share");
					shareDialog.dismiss();
					// Here the dialog is dismissed before the chooser starts, unlike the Sina
					// button, which shares first.
					shareMoreViaIntent();
				} else {
					if (getActivity() != null) {
						LoginRegisterActivity.showUp(getActivity());
					}
				}
			}
		});

		shareDialogBuilder.setShareDoneOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		});

		shareDialogBuilder.setShareWeixinOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AuthHelper.getInstance().isLogined()) {
					wechatShareUtil.shareToWechatFriend(getActivity());
					AnalyticsManager.getAnalyticsLogger().logOnClick(FeedShareFragment.this, "c_more_wechatfriend");
					shareDialog.dismiss();
				} else {
					if (getActivity() != null) {
						LoginRegisterActivity.showUp(getActivity());
					}
				}
			}
		});

		shareDialogBuilder.setShareWeixinTimelineOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AuthHelper.getInstance().isLogined()) {
					wechatShareUtil.shareToWechatCircle(getActivity());
					AnalyticsManager.getAnalyticsLogger().logOnClick(FeedShareFragment.this, "c_more_wechatcircle");
					shareDialog.dismiss();
				} else {
					if (getActivity() != null) {
						LoginRegisterActivity.showUp(getActivity());
					}
				}
			}
		});

		shareDialogBuilder.setShareQQFriendOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AuthHelper.getInstance().isLogined()) {
					shareQQFriendAction();
					AnalyticsManager.getAnalyticsLogger().logOnClick(FeedShareFragment.this, "c_more_qq_friend");
					shareDialog.dismiss();
				} else {
					if (getActivity() != null) {
						LoginRegisterActivity.showUp(getActivity());
					}
				}
			}
		});

		shareDialogBuilder.setShareContactOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareContactsAction();
				AnalyticsManager.getAnalyticsLogger().logOnClick(FeedShareFragment.this, "c_more_addresslist");
				shareDialog.dismiss();
			}
		});

		shareDialogBuilder.setShareLinkOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				copyPostLink();
				AnalyticsManager.getAnalyticsLogger().logOnClick(FeedShareFragment.this, "c_more_copyclick");
				shareDialog.dismiss();
			}
		});
	}

	protected String getShareTemplate(String type) {
		// shareMoreViaIntent treats a null template as absent; shareToWechat formats the result
		// without a null check.
		return wechatShareUtil.getTemplate(type);
	}

	protected void loadPostFromArguments() {
		// Missing arguments or an empty post id leave feedInfo null rather than failing.
		Bundle args = this.getArguments();
		if (args != null) {
			String postId = args.getString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID");
			if (!TextUtils.isEmpty(postId)) {
				feedInfo = FeedStore.getInstance().get(postId);
			}
		}
	}

	protected void shareToSina() {
		if (getActivity() != null) {
			BaseShareFragment.shareToSina(getActivity(), getPost());
			getActivity().onBackPressed();
		}
	}

	protected void shareToQQFriend() {
		if (getActivity() != null) {
			BaseShareFragment.shareToQQFriend(getActivity(), getPost());
			getActivity().onBackPressed();
		}
	}

	protected void shareToQzone() {
		if (getActivity() != null) {
			BaseShareFragment.shareToQzone(getActivity(), getPost());
			getActivity().onBackPressed();
		}
	}

	public PostInfo getPost() {
		// Never returns null: without a loaded post a fresh empty PostInfo is returned, so share
		// paths still run but with empty fields.
		if (feedInfo != null && feedInfo.getPost() != null) {
			return feedInfo.getPost();
		}
		return new PostInfo();
	}

	protected void shareToContacts() {
		if (getActivity() != null) {
			BaseShareFragment.shareToContacts(getActivity(), getPost());
			getActivity().onBackPressed();
		}
	}

	public boolean isPost() {
		// Passed to ShareDialogBuilder to choose the dialog layout; this class always answers
		// true.
		return true;
	}

	protected void shareMoreViaIntent() {
		// With no audio and a "share.sina.noaudio" template, that template is used; otherwise
		// "share.sina". The author appears as "@" plus the name, then a space and the post URL. If
		// neither template exists, the chooser gets a null text.
		PostInfo post = getPost();
		String message = null;
		if (post.getAudio() == null && getShareTemplate("share.sina.noaudio") != null) {
			message = String.format(getShareTemplate("share.sina.noaudio"), "@" + post.getAuthor().getName()) + " " + post.getPostUrl();
		} else if (getShareTemplate("share.sina") != null) {
			message = String.format(getShareTemplate("share.sina"), "@" + post.getAuthor().getName()) + " " + post.getPostUrl();
		}

		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppContext.getContext().getString(R.string.share_more_post_title));
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(sendIntent, AppContext.getContext().getString(R.string.share)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Cancel remembers the choice and re-shows the dialog; completion binds with token and uid; an
	 * SDK exception is reported and the web-view flow takes over. A null values bundle on
	 * completion does nothing.
	 */
	private class SinaAuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			sinaCancelled = true;
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					showShareDialog();
				}
			});
		}

		@Override
		public void onComplete(Bundle values) {
			if (values != null) {
				String token = values.getString("access_token");
				String uid = values.getString("uid");
				if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
					new BindSinaRequest(getActivity(), getLoaderManager(), new BindSinaCallback()).submitUid(token, uid);
				} else {
					toastLongAndGoBack(R.string.weibo_access_token_fetch_err);
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			SendReport.loginErrReport(e);
			openSinaAuthorizeWebView();
		}
	}

	/**
	 * onResponse sends the response to handleBindError, which toasts and leaves. onSuccess2
	 * records the binding and then shares to Weibo.
	 */
	private class BindSinaCallback extends AbstractApiCallbacks<NeverBinded> {

		@Override
		protected void onResponse(final ApiResponse<NeverBinded> response) {
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					handleBindError(response);
				}
			});
		}

		@Override
		protected void onSuccess2(NeverBinded result) {

			Variables.setBindSinaStatus("Binded");
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					shareToSina();
				}
			});

		}

		@Override
		public void onRequestFinished() {
			// CookieSyncManager is created before CookieManager is used, as older Android
			// requires; all WebView cookies are then removed.
			CookieSyncManager.createInstance(getActivity());
			CookieManager.getInstance().removeAllCookie();
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				}
			});
		}

		@Override
		public void onRequestStart() {
			super.onRequestStart();
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					// The state-loss variant lets the loading dialog appear even if the fragment
					// manager's state is already saved.
					LoadingDialogFragment.newInstance(R.string.bind_loading)
						.showLoadingAllowingStateLoss(getFragmentManager(), getSimpleName());
				}
			});
		}
	}

	private class BindMobileCallback extends AbstractApiCallbacks<NeverBinded> {

		@Override
		protected void onResponse(final ApiResponse<NeverBinded> response) {
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					handleBindError(response);
				}
			});
		}

		@Override
		protected void onSuccess2(NeverBinded result) {
			Variables.setBindMobileStatus("Binded");
			forceUpdateData();
			BindFragment.setReloadProfile();
			UserStore.setBindMobile(true);
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					shareToContacts();
				}
			});

		}

		@Override
		public void onRequestFinished() {
			super.onRequestFinished();
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				}
			});
		}

		@Override
		public void onRequestStart() {
			super.onRequestStart();
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					LoadingDialogFragment.newInstance(R.string.bind_loading).showLoading(getFragmentManager(), getSimpleName());
				}
			});
		}
	}

	/**
	 * Has no onRequestStart override because fetchQQOpenId already showed the loading dialog that
	 * onRequestFinished dismisses.
	 */
	private class BindQQCallback extends AbstractApiCallbacks<NeverBinded> {

		@Override
		protected void onResponse(final ApiResponse<NeverBinded> response) {
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					handleBindError(response);
				}
			});
		}

		@Override
		protected void onSuccess2(NeverBinded result) {
			Variables.setBindQQStatus("Binded");
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					if (qzoneShare) {
						shareToQzone();
					} else {
						shareQQWeibo();
					}
				}
			});
		}

		@Override
		public void onRequestFinished() {
			postHandler.post(new Runnable() {

				@Override
				public void run() {
					LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				}
			});
		}
	}
}
