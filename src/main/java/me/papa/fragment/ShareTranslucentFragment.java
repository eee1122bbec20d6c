/*
 * Shows a translucent share sheet for either an app post or a web page passed in the arguments,
 * and sends the chosen share to Sina Weibo, QQ, WeChat, phone contacts or the system chooser.
 * onCreate sets up the WeChat API, reads the arguments, builds the six dialog items and loads text
 * templates; onCreateView then shows the dialog. A tap goes through dispatchPostShare or
 * dispatchWebShare, which either shares at once or, when the account isn't bound yet, runs a
 * confirm, authorize and bind-request chain whose callbacks do the share on success. Finished
 * shares and errors close the host activity; declined authorizations bring the share dialog back.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.cache.PaImageCache;
import me.papa.controller.PlayListController;
import me.papa.enumeration.FeedType;
import me.papa.login.fragment.FillInPhoneNumberFragment;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.login.request.BindMobileRequest;
import me.papa.login.request.BindQQRequest;
import me.papa.login.request.BindSinaRequest;
import me.papa.login.utils.QQApiUtil;
import me.papa.login.utils.SinaAccount;
import me.papa.model.FeedInfo;
import me.papa.model.NeverBound;
import me.papa.model.PostInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.service.UpdateDataService;
import me.papa.store.FeedStore;
import me.papa.store.UserStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.wxapi.WechatApiUtil;

/**
 * The fragment owns no screen of its own: the dialog stands in for its UI, and the host activity
 * lives only as long as the share flow does.
 */
public class ShareTranslucentFragment extends BaseFragment{

	/**
	 * Keys read from the fragment arguments in readShareArguments; the two mobile keys are instead
	 * read from the result intent of the phone-binding page (request code 104).
	 */
	public static final String ARGUMENTS_KEY_EXTRA_WEB_SHARE = "web_share";
	public static final String ARGUMENTS_KEY_EXTRA_WEB_SHARE_LINK = "web_share_link";
	public static final String ARGUMENTS_KEY_EXTRA_WEB_SHARE_PIC = "web_share_pic";
	public static final String ARGUMENTS_KEY_EXTRA_WEB_SHARE_TEXT = "web_share_text";
	public static final String ARGUMENTS_KEY_EXTRA_MOBILE_PHONE_NUMBER = "phone_number";
	public static final String ARGUMENTS_KEY_EXTRA_MOBILE_CODE_NUMBER = "code_number";
	public static final String ARGUMENTS_KEY_EXTRA_AUTOGOTO = "isAuto_gotoPage";

	/**
	 * The three WeChat type strings become the prefix of each WeChat transaction id; the other
	 * SHARE_TO values go into the share-type extra passed to ShareFragment.
	 */
	public static final String SHARE_TO_WEIXIN_IMG_TYPE = "img";
	public static final String SHARE_TO_WEIXIN_WEBPAGE_TYPE = "webpage";
	public static final String SHARE_TO_WEIXIN_MUSIC_TYPE = "music";
	public static final String SHARE_TO_SINA = "sina_weibo";
	public static final String SHARE_TO_QQSPACE = "qq_space";
	public static final String SHARE_TO_QQWEIBO = "qq_weibo";
	public static final String SHARE_TO_RENREN = "renren";

	/**
	 * WeChat state set up by initCreateWeiXin; weixinSupportsApi is checked only before timeline
	 * sharing, while plain chat sharing needs only weixinInstalled.
	 */
	private WechatApiUtil wechatApiUtil;
	protected IWXAPI wxApi;
	private boolean weixinInstalled;
	private boolean weixinRegistered;
	private boolean weixinSupportsApi;
	protected List<Map<String, Object>> shareItems;

	/**
	 * Always reports a translucent fragment, so the activity behind the dialog stays visible.
	 */
	protected boolean isTranslucent() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The WeChat flags and the share items have to exist before onCreateView shows the dialog.
		// Templates are read only when a share is built, so their load order here matters less.
		super.onCreate(savedInstanceState);
		//init data 
		initCreateWeiXin();
		// Has to run before the dialog opens, because the click handler branches on isWebShare and
		// post.
		readShareArguments();
		shareItems = buildShareItems();
		initReadTemplate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Whatever view the base class inflates is returned unchanged; the visible UI is the
		// dialog opened next.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		showShareDialog();
		return v;
	}

	@Override
	public void onStartPlayList(int index, PostInfo post) {
		// Does something only when the caller set the auto-goto argument. It then drops the share
		// dialog, opens the current play-list page and closes this activity.
		if (autoGotoPage) {
			if (shareDialog != null && shareDialog.isShowing()) {
				shareDialog.dismiss();
			}
			if (getActivity() != null) {
				PlayListController.getInstance().gotoCurrentPlayListPage(
						getActivity());
				getActivity().finish();
			}
		}
	}

	/**
	 * The dialog shown last. It is kept so onStartPlayList can dismiss it; each showShareDialog
	 * call replaces it.
	 */
	private BaseDialog shareDialog; 
	public void showShareDialog() {
		if(getActivity() != null) {
			// Item positions in shareItems are the "which" values the dispatch methods switch on,
			// so the order of buildShareItems and these switch cases must stay in step.
			shareDialog = new PapaDialogBuilder(
					getActivity())
					.setTitle(R.string.share)
					.setIconItems(shareItems,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Web shares need no post. A post share with no resolved post
									// just closes the activity instead of dispatching.
									boolean webShared = isWebShare;
									if (webShared) {
										dispatchWebShare(which);
									} else {
										if (post == null) {
											getActivity()
													.finish();
										} else {
											dispatchPostShare(which);
										}

									}
								}
							}).create();
			// Backing out of the dialog, for example with the back key, ends the whole share
			// activity.
			shareDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
								DialogInterface dialog) {
							getActivity().finish();
						}
					});
			shareDialog.show();
		}
	}

	/**
	 * Fits a bitmap into width by height, keeping the aspect ratio on width and cutting from the
	 * top. Example with a 100x100 box: a 400x300 image scales by 4 to 100x75 and is not cropped; a
	 * 200x600 image scales by 2 to 100x300 and is then cropped to the top 100x100.
	 */
	protected Bitmap scaleAndCropBitmap(final Bitmap bitmap, final int width,
			final int height) {
		int orgWidth = bitmap.getWidth();
		int orgHeight = bitmap.getHeight();
		Bitmap scaledBitmap = bitmap;
		// Only an image smaller on both sides goes back untouched. An image wider than the box is
		// still scaled, and one taller than the box is still cropped.
		if (orgWidth < width && orgHeight < height) {
			return scaledBitmap;
		}
		// The new height is rounded down, so the scaled image never gets taller than the exact
		// ratio.
		if (orgWidth > width) {
			double scale = orgWidth * 1.0 / width;
			orgHeight = (int) Math.floor(orgHeight / scale);
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, orgHeight,
					false);
			orgWidth = width;
		} else {
			orgWidth = bitmap.getWidth();
		}
		// The crop starts at the top-left corner and keeps orgWidth, which is either the target
		// width or the original width when no scaling happened.
		if (orgHeight > height) {
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, orgWidth,
					height);
		}

		return scaledBitmap;
	}

	/**
	 * The id is the type followed by the current millisecond count, for example "img" plus the
	 * millis. When the type is null it is the millis alone.
	 */
	protected String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	
	/**
	 * Index to target, matching buildShareItems: 0 Sina, 1 QQ, 2 WeChat chat, 3 WeChat timeline, 4
	 * contacts, 5 system chooser. Any other index does nothing.
	 */
	protected void dispatchPostShare(final int selectedItem) {

		switch (selectedItem) {
		case 0:
			onSinaShareSelected();
			break;
		case 4:
			onMobileShareSelected();
			break;
		case 2:
			// Chat sharing checks only that WeChat is installed. The timeline case below also
			// needs the API-support flag.
			if (!weixinInstalled) {
				showDialogAndFinish(R.string.need_install_weixin_title,
						R.string.need_install_weixin_content);
			} else {
				sharePostToWeixin(false);
			}
			break;
		case 3:
			if (!weixinInstalled) {
				showDialogAndFinish(R.string.need_install_weixin_title,
						R.string.need_install_weixin_content);
			} else if(!weixinSupportsApi){
				showDialogAndFinish(R.string.need_update_weixin_title,
						R.string.need_update_weixin_content);
			} else {
				sharePostToWeixin(true);		
			}
			break;
		case 5:
			sharePostViaSystemChooser();
			break;
		case 1:
			onQqShareSelected();
			break;
		}
	}

	/**
	 * Needs a non-null post with an author, and the WeChat API set up by initCreateWeiXin. A post
	 * with no audio, or audio of length 0, goes as a web page link; otherwise it goes as a music
	 * object pointing at the audio URL.
	 */
	protected void sharePostToWeixin(final boolean circle) {
		final WXMediaMessage msg = new WXMediaMessage();
		String type;
		final String caption = post.getCaption();
		if (post.getAudio() == null || post.getAudio().getLength() == 0) {
			final WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = getPostUrl();
			msg.mediaObject = webpage;
			type = SHARE_TO_WEIXIN_WEBPAGE_TYPE;
			msg.title = AppContext.getString(R.string.share_wechat_post_title,
					post.getAuthor().getName());
			String description = null;
			// An empty caption uses the template with no caption. A caption is cut to 150
			// characters and formatted into the caption template; a 200-character caption keeps
			// only its first 150. If that template is missing, the description stays null.
			if (TextUtils.isEmpty(caption)) {
				description = getTemplateText("share.wechat.noaudio");
			} else if (getTemplateText("share.wechat.caption.noaudio") != null) {
				description = String
						.format(getTemplateText("share.wechat.caption.noaudio"),
								caption.length() > 150 ? caption.substring(0,
										150) : caption);
			}
			msg.description = description;
		} else {
			final WXMusicObject music = new WXMusicObject();
			music.musicUrl = getPostWeixinAudioUrl();
			msg.mediaObject = music;
			type = SHARE_TO_WEIXIN_MUSIC_TYPE;
			msg.title = AppContext.getString(R.string.share_wechat_post_title,
					post.getAuthor().getName());

			String description = null;
			if (TextUtils.isEmpty(caption)) {
				// Same template choice as the no-audio branch, but with the audio template keys.
				description = getTemplateText("share.wechat");
			} else if (getTemplateText("share.wechat.caption") != null) {
				description = String
						.format(getTemplateText("share.wechat.caption"),
								caption.length() > 150 ? caption.substring(0,
										150) : caption);
			}

			msg.description = description;
		}

		// Logs a different count id for timeline shares than for chat shares.
		if (circle) {
			GatherUtil.saveCountLog(200);
		} else {
			GatherUtil.saveCountLog(201);
		}

		// Uses the cached post image, or the app icon when nothing is cached. Either way the
		// thumbnail is cut to at most 100x100 before PNG encoding.
		final Bitmap thumb = loadPostShareBitmap();

		msg.thumbData = bmpToByteArray(scaleAndCropBitmap(thumb, 100, 100),
				false);

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction(type);
		req.message = msg;
		// The timeline flag picks the WeChat scene: timeline when true, a chat session otherwise.
		req.scene = circle ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
		// The activity closes right after handing the request to WeChat; the result of the send
		// isn't awaited here.
		getActivity().finish();
	}

	/**
	 * The condition reduces to: no API object yet, or WeChat not installed, or not registered. So
	 * the first call always creates the API. Registration and the API-level check happen only when
	 * WeChat reports itself installed.
	 */
	public void initCreateWeiXin() {
		wechatApiUtil = new WechatApiUtil();
		if (wxApi == null
				|| ((!weixinInstalled || !weixinRegistered) && (!weixinInstalled
						|| !weixinRegistered || !weixinSupportsApi))) {
			wxApi = WXAPIFactory.createWXAPI(AppContext.getContext(),
					wechatApiUtil.getAppId(), true);
			if (wxApi.isWXAppInstalled()) {
				weixinInstalled = true;
				wxApi.registerApp(wechatApiUtil.getAppId());
				weixinRegistered = true;
				int weixinSupportsVersion = wxApi.getWXAppSupportAPI();
				// The WeChat-reported API level is compared with a fixed minimum. Only then is
				// timeline sharing allowed.
				if (weixinSupportsVersion >= 553779201) {
					weixinSupportsApi = true;
				}
			}
		}
	}

	/**
	 * Parses the stored template JSON into a key-to-format map. If nothing is stored, or parsing
	 * throws, the map keeps its earlier contents, an empty HashMap at first, so every
	 * getTemplateText call then gives null.
	 */
	public void initReadTemplate() {
		final String templateStr = Preferences.getInstance().getTemplate();
		if (!TextUtils.isEmpty(templateStr)) {
			try {
				templates = (Map<String, String>) CustomObjectMapper
						.getInstance().readValue(templateStr, Map.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks the post image up in the in-memory cache only, giving both large and small URLs. It
	 * never downloads; on a cache miss it falls back to the app icon bitmap.
	 */
	public Bitmap loadPostShareBitmap() {
		final Bitmap thumb = PaImageCache.getInstance().preLoadBitmapFromMemory(
				post.getImageLarge(), post.getImageSmall());
		return thumb != null ? thumb : ((BitmapDrawable) AppContext
				.getDrawable(R.drawable.papa_icon)).getBitmap();
	}

	/**
	 * Same memory-only lookup as loadPostShareBitmap, but for the large image alone, with the same
	 * icon fallback.
	 */
	public Bitmap loadPostLargeBitmap() {
		final Bitmap imageBitmap = PaImageCache.getInstance()
				.preLoadBitmapFromMemory(post.getImageLarge());
		return imageBitmap != null ? imageBitmap : ((BitmapDrawable) AppContext
				.getDrawable(R.drawable.papa_icon)).getBitmap();
	}

	/**
	 * Same index mapping and WeChat checks as dispatchPostShare. Item 5 sends title plus link
	 * through the system chooser, and WeChat gets shareWebToWeixin.
	 */
	private void dispatchWebShare(final int selectedItem) {

		switch (selectedItem) {
		case 0:
			onSinaShareSelected();
			break;
		case 4:
			onMobileShareSelected();
			break;
		case 2:
			if (!weixinInstalled) {
				showDialogAndFinish(R.string.need_install_weixin_title,
						R.string.need_install_weixin_content);
			} else {
				shareWebToWeixin(false);
			}
			break;
		case 3:
			if (!weixinInstalled) {
				showDialogAndFinish(R.string.need_install_weixin_title,
						R.string.need_install_weixin_content);
			} else if (!weixinSupportsApi) {
				showDialogAndFinish(R.string.need_update_weixin_title,
						R.string.need_update_weixin_content);
			} else {
				shareWebToWeixin(true);
			}
			break;
		case 5:
			shareWebByIntent();
			break;
		case 1:
			onQqShareSelected();
			break;
		}
	}
	
	/**
	 * Looks up the web share picture URL in memory only, falling back to the app icon.
	 */
	public Bitmap loadWebShareBitmap() {
		final Bitmap imageBitmap = PaImageCache.getInstance()
				.preLoadBitmapFromMemory(sharePicUrl);
		return imageBitmap != null ? imageBitmap : ((BitmapDrawable) AppContext
				.getDrawable(R.drawable.papa_icon)).getBitmap();
	}
	

	/**
	 * Receives the results of the Sina Weibo SSO authorization.
	 */
	private class SinaAuthListener implements WeiboAuthListener {

		/**
		 * Remembers the cancel, so a later Sina confirm opens the web authorization page instead
		 * of SSO again, then reopens the share dialog.
		 */
		@Override
		public void onCancel() {

			sinaAuthCancelled = true;
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					showShareDialog();
				}
			});
		}

		@Override
		public void onComplete(final Bundle values) {
			// A null bundle does nothing, which leaves the activity open with no dialog.
			if (values != null) {
				final String token = values
						.getString("access_token");
				final String uid = values.getString("uid");
				// A bind request is sent only when both the token and the uid are present;
				// otherwise an error toast is shown and the activity closes.
				if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
					new BindSinaRequest(ShareTranslucentFragment.this,
							new BindSinaCallback()).perform(token, uid);
				} else {
					showToastAndFinish(R.string.weibo_access_token_fetch_err);
				}
			}
		}

		public void onThirdPartyAuthorize() {
			openSinaAuthorizeWebView();

		}

		@Override
		public void onWeiboException(final WeiboException e) {
			SendReport.loginErrReport(e);
			openSinaAuthorizeWebView();
		}

	}

	/**
	 * Created only when SSO authorization starts. onActivityResult hands the SSO result back to
	 * it, or falls back to the web page when it is null.
	 */
	private SsoHandler sinaSsoHandler;

	private WeiboAuth sinaAuth;

	/**
	 * Handles the result of binding QQ with an access token and an openid. Success marks QQ as
	 * bound and carries on with the share chosen before the bind.
	 */
	private class BindQqCallback extends AbstractApiCallbacks<NeverBound> {
		@Override
		protected void onRequestFail(
				final ApiResponse<NeverBound> response) {
			handleBindError(response);
			super.onRequestFail(response);
		}

		@Override
		protected void onRequestSuccess(final NeverBound response) {
			Variables.setBindQQStatus("Binded");
			// confirmUnbindQq, called with true from onQqShareSelected, sets this flag, so success
			// goes to QQ space unless the flag was set false.
			if (qqShareAfterBind) {
				sharePostToQqSpace();
			} else {
				sharePostToQqWeibo();
			}
		}

		/**
		 * Dismisses the loading dialog that fetchQqOpenIdAndBind showed before the openid fetch.
		 */
		@Override
		public void onRequestFinished() {
			LoadingDialogFragment.dismissLoading(getFragmentManager(),
					"ShareTranslucentFragment");
			super.onRequestFinished();
		}
	}

	/**
	 * Handles binding a Sina account with a token and uid from SSO or the web page. Success marks
	 * it bound and shares to Sina Weibo.
	 */
	private class BindSinaCallback extends
			AbstractApiCallbacks<NeverBound> {
		@Override
		protected void onRequestFail(
				final ApiResponse<NeverBound> response) {
			handleBindError(response);
			super.onRequestFail(response);
		}

		@Override
		protected void onRequestSuccess(final NeverBound neverBound) {
			Variables.setBindSinaStatus("Binded");
			sharePostToSinaWeibo();
		}

		@Override
		public void onRequestFinished() {
			super.onRequestFinished();
			// After every Sina bind attempt, success or failure, all WebView cookies are cleared.
			// CookieSyncManager is created first because older Android versions need it before
			// CookieManager is used.
			CookieSyncManager.createInstance(getActivity());
			CookieManager.getInstance().removeAllCookie();
			LoadingDialogFragment.dismissLoading(getFragmentManager(),
					"ShareTranslucentFragment");
		}

		@Override
		public void onRequestStart() {
			super.onRequestStart();
			// The loading dialog is posted to uiHandler and shown with state loss allowed, so it
			// can still appear if the fragment's state has already been saved.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					LoadingDialogFragment.newInstance(R.string.bind_loading)
					.showLoadingAllowingStateLoss(getFragmentManager(),
							"ShareTranslucentFragment");
				}
			});
		}
	}

	/**
	 * Handles binding a phone number with the verification code from the phone-binding page.
	 */
	private class BindMobileCallback extends AbstractApiCallbacks<NeverBound> {
		@Override
		protected void onRequestFail(
				final ApiResponse<NeverBound> response) {
			super.onRequestFail(response);
			handleBindError(response);

		}

		@Override
		protected void onRequestSuccess(final NeverBound response) {
			Variables.setBindMobileStatus("Binded");
			// Before sharing to contacts, a forced data update starts, the profile is flagged for
			// reload, and the stored user is marked as having a bound phone.
			forceUpdateData();
			Variables.setReloadProfile();
			UserStore.setBindMobile(true);
			sharePostToContacts();
		}

		@Override
		public void onRequestFinished() {
			super.onRequestFinished();
			LoadingDialogFragment.dismissLoading(getFragmentManager(),
					"ShareTranslucentFragment");
		}

		@Override
		public void onRequestStart() {
			super.onRequestStart();
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					LoadingDialogFragment.newInstance(R.string.bind_loading)
							.showLoadingAllowingStateLoss(getFragmentManager(),
									"ShareTranslucentFragment");
				}
			});

		}
	}

	/**
	 * A one-button notice. Pressing OK closes the dialog and ends the activity.
	 */
	private void showDialogAndFinish(final int titleResId,
			final int messageId) {
		new PapaDialogBuilder(getActivity())
		.setTitle(titleResId)
		.setMessage(messageId)
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
						getActivity().finish();
					}
				}).create().show();
	}

	/**
	 * A bind prompt: the positive button runs the given authorization step, while the negative
	 * button or a cancel ends the activity.
	 */
	private void showConfirmDialog(final int title,
			final android.content.DialogInterface.OnClickListener onClick) {
		final BaseDialog dialog = new PapaDialogBuilder(
				getActivity())
				.setTitle(title)
				.setMessage(R.string.bind_dialog_message)
				.setPositiveButton(
						R.string.bind_dialog_positive_btn,
						onClick)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
								getActivity().finish();
							}
						}).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				getActivity().finish();
			}
		});

		dialog.show();
	}

	/**
	 * Set when Sina SSO is cancelled. It makes authorizeSina skip SSO and use the web
	 * authorization page.
	 */
	private boolean sinaAuthCancelled;

	/**
	 * Records which QQ share to run once the QQ bind succeeds: true for QQ space, false for QQ
	 * Weibo.
	 */
	private boolean qqShareAfterBind;

	/**
	 * Opens the Sina web authorization page in a new activity for result 103, where
	 * onActivityResult reads the token and uid. The launch is posted to uiHandler because the SSO
	 * listener callbacks call this too.
	 */
	private void openSinaAuthorizeWebView() {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				final Bundle bundle = new Bundle();
				bundle.putString(
						"BaseAuthorizeWebViewFragment.ARGUMENT_URL",
						SinaAccount.getSinaAuthorizeUrl());
				FragmentUtils.navigateToInNewActivityForResult(
						ShareTranslucentFragment.this,
						new SinaAuthorizeWebViewFragment(), bundle,
						103);

			}
		});
	}

	/**
	 * Opens the phone-number page in a new activity for result 104, tagged with bind source 4.
	 * onActivityResult then binds the returned number and code.
	 */
	private void openPhoneBindPage() {
		final Bundle bundle = new Bundle();
		bundle.putInt("bind_source",
				4);
		FragmentUtils.navigateToInNewActivityForResult(
				ShareTranslucentFragment.this,
				new FillInPhoneNumberFragment(), bundle,
				104);
	}

	/**
	 * Shows the loading dialog, resolves the QQ openid for the access token, then binds with both.
	 * On failure the loading dialog is dismissed and the activity closes. On success the dialog
	 * stays up until BindQqCallback finishes.
	 */
	private void fetchQqOpenIdAndBind(final String accessToken) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				LoadingDialogFragment
				.newInstance(R.string.bind_loading)
				.showLoadingAllowingStateLoss(
						getFragmentManager(),
						"ShareTranslucentFragment");
			}
		});
		new QQApiUtil(getActivity(),
				new QQApiUtil.FetchQQListener() {

					@Override
					public void onFail() {
						LoadingDialogFragment.dismissLoading(
								getFragmentManager(),
								"ShareTranslucentFragment");
						getActivity().finish();
					}

					@Override
					public void onSuccess(
							final String openId) {
						bindQq(accessToken, openId);
					}
				}).openId(accessToken);
	}

	/**
	 * Builds six items, each a map of label and icon resource under the keys the dialog builder
	 * reads. Their list position is the index the dispatch switches use.
	 */
	private List<Map<String, Object>> buildShareItems() {
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		final Map<String, Object> sinaItem = new HashMap<String, Object>();
		sinaItem.put("single_choice_text",
				AppContext.getString(R.string.share_weibo));
		sinaItem.put("single_choice_icon",
				R.drawable.dialog_sina);

		final Map<String, Object> qzoneItem = new HashMap<String, Object>();
		qzoneItem.put("single_choice_text",
				AppContext.getString(R.string.share_qzone));
		qzoneItem.put("single_choice_icon",
				R.drawable.dialog_qzone);

		final Map<String, Object> weixinItem = new HashMap<String, Object>();
		weixinItem.put("single_choice_text",
				AppContext.getString(R.string.share_wechat));
		weixinItem.put("single_choice_icon",
				R.drawable.dialog_weixin);

		final Map<String, Object> weixinTimlineItem = new HashMap<String, Object>();
		weixinTimlineItem.put("single_choice_text",
				AppContext.getString(R.string.share_wechat_circle));
		weixinTimlineItem.put("single_choice_icon",
				R.drawable.dialog_weixin_timeline);

		final Map<String, Object> mobileItem = new HashMap<String, Object>();
		mobileItem.put("single_choice_text",
				AppContext.getString(R.string.share_contacts));
		mobileItem.put("single_choice_icon",
				R.drawable.dialog_mobile);

		final Map<String, Object> moreItem = new HashMap<String, Object>();
		moreItem.put("single_choice_text",
				AppContext.getString(R.string.more));
		moreItem.put("single_choice_icon",
				R.drawable.dialog_more);

		// This add order sets the indices 0 to 5 that dispatchPostShare and dispatchWebShare
		// depend on.
		items.add(sinaItem);
		items.add(qzoneItem);
		items.add(weixinItem);
		items.add(weixinTimlineItem);
		items.add(mobileItem);
		items.add(moreItem);
		return items;
	}

	/**
	 * Share target state filled by readShareArguments. A web share uses title, picture and link; a
	 * post share uses post. Post stays null when the post id is missing, not in FeedStore, or the
	 * feed has no post.
	 */
	private boolean isWebShare;
	private String sharePicUrl;
	private String shareLink;
	private String shareTitle;
	private PostInfo post;
	private String postId;
	private int previewIndex;
	/**
	 * Template key to format string, replaced by initReadTemplate when stored templates parse.
	 */
	public Map<String, String> templates = new HashMap<String, String>();
	private boolean autoGotoPage = false;

	/**
	 * With no arguments bundle every field keeps its default, so the share counts as a post share
	 * with a null post.
	 */
	protected void readShareArguments() {
		final Bundle bundle = getArguments();
		if (bundle != null) {
			isWebShare = bundle.getBoolean(ARGUMENTS_KEY_EXTRA_WEB_SHARE);
			autoGotoPage = bundle.getBoolean(ShareTranslucentFragment.ARGUMENTS_KEY_EXTRA_AUTOGOTO,false);
			if (!isWebShare) {
				postId = bundle.getString(
						"me.papa.fragment.ARGUMENT_EXTRA_POST_ID");

				previewIndex = bundle.getInt(
						"me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX");

				if (!TextUtils.isEmpty(postId)) {
					final FeedInfo feedInfo = FeedStore.getInstance()
							.get(postId);
					if (feedInfo != null) {
						// For a likes feed with a non-empty likes list, the shared post is the
						// liked post at the preview index, which must be within that list. Any
						// other feed uses its own post when it has one.
						if (StringUtils.equals(feedInfo.getType(),
								FeedType.Likes.getValue())
								&& !CollectionUtils.isEmpty(feedInfo.getLikes())) {
							post = feedInfo.getLikes().get(previewIndex);
						} else {
							if (feedInfo.getPost() != null) {
								post = feedInfo.getPost();
							}
						}
					}
				}

			} else {
				shareTitle = bundle
						.getString(ARGUMENTS_KEY_EXTRA_WEB_SHARE_TEXT);
				sharePicUrl = bundle
						.getString(ARGUMENTS_KEY_EXTRA_WEB_SHARE_PIC);
				shareLink = bundle
						.getString(ARGUMENTS_KEY_EXTRA_WEB_SHARE_LINK);
			}
		}
	}

	/**
	 * Returns null both for a missing key and for an empty format string, so callers need only a
	 * null check.
	 */
	protected String getTemplateText(final String key) {
		return (templates == null || TextUtils.isEmpty(templates.get(key))) ? null
				: templates.get(key);
	}

	/**
	 * Builds the arguments for a separate share screen and opens it in a new activity. Web shares
	 * go to ShareWebFragment with type 3; post shares go to ShareFragment with the post id, image,
	 * author, QQ-space type, no-audio flag and the caption when present.
	 */
	protected void sharePostToQqSpace() {
		final Bundle bundle = new Bundle();
		if (isWebShare) {
			bundle.putInt("web_share_type",
					3);
			bundle.putString("web_share_text", shareTitle);
			bundle.putString("web_share_pic", sharePicUrl);
			bundle.putString("web_share_link", shareLink);
			
			FragmentUtils.navigateToInNewActivity(
					getActivity(), new ShareWebFragment(),
					bundle);
		} else {
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_POSTID",
					post.getId());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL",
					post.getImageLarge());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_USER_ID",
					post.getAuthor().getId());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PAPAUSER",
					post.getAuthor().getName());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE",
					SHARE_TO_QQSPACE);
			// A post counts as having no audio when the audio is missing or its length is 0, the
			// same test sharePostToWeixin uses.
			bundle.putBoolean(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO",
					post.getAudio() == null || post.getAudio().getLength() == 0);
			if (post.getCaption() != null) {
				bundle.putString(
						"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_CAPITON",
						post.getCaption());
			}
			FragmentUtils.navigateToInNewActivity(
					getActivity(), new ShareFragment(),
					bundle);
		}
		// Closes this activity once the share screen is launched, so returning from it doesn't
		// show the share dialog again.
		getActivity().finish();
	}

	/**
	 * Same shape as sharePostToQqSpace, but with web share type 2 and the QQ Weibo share type for
	 * posts.
	 */
	private void sharePostToQqWeibo() {
		final Bundle bundle = new Bundle();
		if (isWebShare) {
			bundle.putInt("web_share_type",
					2);
			bundle.putString("web_share_text", shareTitle);
			bundle.putString("web_share_pic", sharePicUrl);
			bundle.putString("web_share_link", shareLink);
			
			FragmentUtils.navigateToInNewActivity(
					getActivity(), new ShareWebFragment(),
					bundle);
		} else {
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_POSTID",
					post.getId());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL",
					post.getImageLarge());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_USER_ID",
					post.getAuthor().getId());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PAPAUSER",
					post.getAuthor().getName());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE",
					SHARE_TO_QQWEIBO);
			bundle.putBoolean(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO",
					post.getAudio() == null || post.getAudio().getLength() == 0);
			if (post.getCaption() != null) {
				bundle.putString(
						"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_CAPITON",
						post.getCaption());
			}
			FragmentUtils.navigateToInNewActivity(
					getActivity(),new ShareFragment(),
					bundle);
		}
		getActivity().finish();
	}

	/**
	 * Timeline shares send the link as a web page; chat shares send the same link as an image URL.
	 * Both use the web title, a single-space description and the thumbnail from
	 * loadWebShareBitmap, cut to 100x100.
	 */
	private void shareWebToWeixin(final boolean timeshare) {
		final WXMediaMessage msg = new WXMediaMessage();
		String type;
		if (timeshare) {
			final WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = shareLink;
			msg.mediaObject = webpage;
			type = SHARE_TO_WEIXIN_WEBPAGE_TYPE;
		} else {
			final WXImageObject image = new WXImageObject();
			image.imageUrl = shareLink;
			msg.mediaObject = image;
			type = SHARE_TO_WEIXIN_IMG_TYPE;
		}
		msg.title = shareTitle;
		msg.description = " ";
		final Bitmap thumb = loadWebShareBitmap();
		msg.thumbData = bmpToByteArray(scaleAndCropBitmap(thumb, 100, 100),
				false);
		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction(type);
		req.message = msg;
		req.scene = timeshare ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
		getActivity().finish();
	}

	/**
	 * The bound check ignores case; anything else, including null, starts Sina authorization.
	 */
	private void onSinaShareSelected() {
		if (StringUtils.equalsIgnoreCase(Variables.getBindSinaStatus(),
				"Binded")) {
			sharePostToSinaWeibo();
		} else {
			authorizeSina();
		}
	}

	/**
	 * Opens the Sina share screen, with web share type 1 or the post extras and the Sina share
	 * type, then closes this activity. It needs a non-null post for post shares.
	 */
	protected void sharePostToSinaWeibo() {
		final Bundle bundle = new Bundle();
		if (isWebShare) {
			bundle.putInt("web_share_type",
					1);
			bundle.putString("web_share_text", shareTitle);
			bundle.putString("web_share_pic", sharePicUrl);
			bundle.putString("web_share_link", shareLink);
			
			FragmentUtils.navigateToInNewActivity(
					getActivity(), new ShareWebFragment(),
					bundle);
		} else {
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_POSTID",
					post.getId());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL",
					post.getImageLarge());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_USER_ID",
					post.getAuthor().getId());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PAPAUSER",
					post.getAuthor().getName());
			bundle.putString(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE",
					SHARE_TO_SINA);
			bundle.putBoolean(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO",
					post.getAudio() == null || post.getAudio().getLength() == 0);
			if (post.getCaption() != null) {
				bundle.putString(
						"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_CAPITON",
						post.getCaption());
			}
			FragmentUtils.navigateToInNewActivity(
					getActivity(),new ShareFragment(),
					bundle);
		}
		getActivity().finish();
	}

	/**
	 * When QQ is already bound it goes straight to QQ space; otherwise it asks to authorize and
	 * sets the flag so the bind continues to QQ space.
	 */
	private void onQqShareSelected() {
		if (StringUtils.equalsIgnoreCase(Variables.getBindQQStatus(),
				"Binded")) {
			sharePostToQqSpace();
		} else {
			confirmUnbindQq(true);
		}
	}

	/**
	 * A bound phone shares to contacts at once; otherwise the phone-binding page opens and the
	 * share resumes from BindMobileCallback.
	 */
	private void onMobileShareSelected() {
		if (StringUtils.equalsIgnoreCase(Variables.getBindMobileStatus(),
				"Binded")) {
			sharePostToContacts();
		} else {
			openPhoneBindPage();
		}
	}

	/**
	 * After the user confirms, it tries SSO unless SSO was cancelled earlier in this fragment, in
	 * which case it uses the web page. The SSO result comes back through onActivityResult.
	 */
	private void authorizeSina() {
		showConfirmDialog(R.string.unbind_sina_weibo_title,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						if (sinaAuthCancelled) {
							openSinaAuthorizeWebView();
						} else {
							sinaAuth = new WeiboAuth(
									getActivity(),
									"YOUR_SINA_APP_KEY",
									"http://share-host.example/user/connect/sina/token",
									"all,invitation_write");
							sinaSsoHandler = new SsoHandler(
									getActivity(), sinaAuth);
							sinaSsoHandler.authorize(new SinaAuthListener());
						}
					}
				});
	}

	/**
	 * Fills the no-audio Sina template when the post has no audio object, otherwise the regular
	 * one, with "@" plus the author name, then appends the post URL. When the needed template is
	 * missing, content stays null and the text extra is null.
	 */
	protected void sharePostViaSystemChooser() {
		String content = null;
		if (post.getAudio() == null
				&& getTemplateText("share.sina.noaudio") != null) {
			content = String
					.format(getTemplateText("share.sina.noaudio"),
							"@" + post.getAuthor().getName())
					+ " " + getPostUrl();
		} else if (getTemplateText("share.sina") != null) {
			content = String
					.format(getTemplateText("share.sina"),
							"@" + post.getAuthor().getName())
					+ " " + getPostUrl();
		}

		// A failure to start the chooser is only printed; the activity closes either way.
		try {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT,
					AppContext.getString(R.string.share_more_post_title));
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(Intent.createChooser(intent,
					AppContext.getString(R.string.share)));
		} catch (final Exception e) {
			e.printStackTrace();
		}

		getActivity().finish();
	}

	/**
	 * Opens the contacts share screen. Web shares pass the link and the title under the URL and
	 * author keys; post shares pass the post URL, author name, no-audio flag and caption.
	 */
	protected void sharePostToContacts() {
		final Bundle bundle = new Bundle();
		if (isWebShare) {
			bundle.putString("post_url",
					shareLink);
			bundle.putString("author",
					shareTitle);
		} else {
			bundle.putString("post_url",
					getPostUrl());
			bundle.putString("author",
					post.getAuthor().getName());
			bundle.putBoolean(
					"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO",
					post.getAudio() == null || post.getAudio().getLength() == 0);
			if (post.getCaption() != null) {
				bundle.putString(
						"me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_CAPITON",
						post.getCaption());
			}
		}
		FragmentUtils.navigateToInNewActivity(getActivity(), 
				new ShareContactsFragment(), bundle);

		getActivity().finish();
	}

	/**
	 * Result codes 10001 and 10002 are checked before the request code, so they show an
	 * authorization error toast for any request, without reopening the dialog or closing the
	 * activity.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 10001
				|| resultCode == 10002) {
			Toaster.toastShort(R.string.authorization_err);
		} else {
			switch (requestCode) {
			// Handles a result that carries a QQ access token. Anything but OK with data brings
			// the share dialog back.
			case 101:
				if (data != null && resultCode == Activity.RESULT_OK) {
					final String accessToken = data
							.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
					fetchQqOpenIdAndBind(accessToken);
				} else {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							showShareDialog();
						}
					});
				}
				break;
			// Sina Weibo SSO authorization request code
			case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
				// The Sina SSO result goes back to the SSO handler, which reports through
				// SinaAuthListener. If the handler is gone, for example after the fragment was
				// re-created, the web authorization page opens instead.
				if (sinaSsoHandler != null) {
					sinaSsoHandler.authorizeCallBack(requestCode, resultCode,
							data);
				} else {
					openSinaAuthorizeWebView();
				}

				break;
			case 103:
				if (data != null && resultCode == Activity.RESULT_OK) {
					final String token = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
					final String uid = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_SINA_UID");
					// Binding needs both the token and the uid from the web page; if either is
					// empty, an error toast is shown and the activity closes.
					if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid)) {
						showToastAndFinish(R.string.weibo_access_token_fetch_err);
					} else {
						new BindSinaRequest(
								ShareTranslucentFragment.this,
								new BindSinaCallback()).perform(token,
										uid);
					}
				} else {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							showShareDialog();
						}
					});
				}
				break;
			case 104:
				// The bind request is sent with whatever number and code the page returned; they
				// aren't checked here.
				if (data != null && resultCode == Activity.RESULT_OK) {
					final String mobileNumber = data
							.getStringExtra(ARGUMENTS_KEY_EXTRA_MOBILE_PHONE_NUMBER);
					final String code = data.getStringExtra(ARGUMENTS_KEY_EXTRA_MOBILE_CODE_NUMBER);
					new BindMobileRequest(
							ShareTranslucentFragment.this,
							new BindMobileCallback()).perform(
									mobileNumber, code);
				} else {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							showShareDialog();
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * The parameter picks where the share goes after a successful QQ bind. It is stored only when
	 * the user confirms, just before QQ authorization starts.
	 */
	private void confirmUnbindQq(final boolean afterShareToQqSpace) {
		showConfirmDialog(R.string.unbind_qq_weibo_title,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						qqShareAfterBind = afterShareToQqSpace;
						QQApiUtil.startAuthorization(ShareTranslucentFragment.this, null);
					}
				});
	}

	/**
	 * BindQqCallback handles the result and goes on to the QQ share that was chosen.
	 */
	private void bindQq(final String accessToken, final String openId) {
		new BindQQRequest(this, new BindQqCallback()).perform(accessToken,
				openId);
	}

	/**
	 * Prefers the server's error text and falls back to a generic bind error. Either way the
	 * message is toasted and the activity closes.
	 */
	private void handleBindError(final ApiResponse<NeverBound> apiResponse) {
		final String message;
		if (apiResponse != null
				&& !TextUtils.isEmpty(apiResponse.getErrorDescription())) {
			message = apiResponse.getErrorDescription();
		} else {
			message = AppContext.getString(R.string.bind_err);
		}
		Toaster.toastLong(message);
		getActivity().finish();
	}

	/**
	 * Formats the fixed share host, the segment "post" and the post id into an http URL; post id
	 * 42 ends in "/post/42".
	 */
	public String getPostUrl() {
		return String.format("http://%s/%s/%s", "share-host.example",
				"post", post.getId());
	}

	/**
	 * Same pattern as getPostUrl with the segment "audio"; WeChat music shares use it as the music
	 * URL.
	 */
	public String getPostWeixinAudioUrl() {
		return String.format("http://%s/%s/%s", "share-host.example",
				"audio", post.getId());
	}

	/**
	 * Encodes to PNG, where the quality of 80 has no effect because PNG is lossless. Both callers
	 * pass false, leaving the bitmap, possibly a cached or shared one, usable.
	 */
	public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 80, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The shared text is the title, a space, then the link; a null title or link appears as
	 * "null". Chooser errors are only printed, and the activity closes either way.
	 */
	private void shareWebByIntent() {
		try {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT,
					AppContext.getString(R.string.share_more_post_title));
			intent.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareLink);
			startActivity(Intent.createChooser(intent,
					AppContext.getString(R.string.share)));
		}catch (Exception e) {
			e.printStackTrace();
		}	
		getActivity().finish();
	}

	/**
	 * Starts UpdateDataService with the force flag set, so data tied to the newly bound phone is
	 * reloaded.
	 */
	private void forceUpdateData() {
		final Intent intent = new Intent(AppContext.getContext(),
				UpdateDataService.class);
		intent.putExtra("force_update", true);
		AppContext.getContext().startService(intent);
	}

	/**
	 * Posted to uiHandler so dismissing the loading dialog, toasting and closing the activity all
	 * run on that handler's thread, whichever thread the auth or result callback came from.
	 */
	private void showToastAndFinish(final int messageId) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				LoadingDialogFragment.dismissLoading(getFragmentManager(),
						"ShareTranslucentFragment");
				Toaster.toastLong(messageId);
				getActivity().finish();
			}
		});

	}

	/**
	 * No action bar is configured for this dialog-only screen.
	 */
	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

}
