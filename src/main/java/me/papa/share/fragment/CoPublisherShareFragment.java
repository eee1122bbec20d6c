/*
 * Runs a share dialog for a co-publisher. onCreate picks a random share text for the publisher
 * code, loads its template, and records in a bit set which of Sina Weibo and WeChat are installed.
 * onCreateView wires the three share buttons and a close button to onClick, which uses those bits
 * to send each button to SinaShareActivity, a WechatItem, or a toast when the app is missing.
 */
package me.papa.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Random;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.SinaShareActivity;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.share.WechatItem;
import me.papa.utils.Toaster;

public class CoPublisherShareFragment extends BaseShareFragment {
	public static final String EXTRA_PUBLISHER_CODE = "EXTRA_PUBLISHER_CODE";

	private CoPublishTemplateInfo templateInfo;

	private String shareText;
	private String publisherCode;
	private View animatedView;

	// bit 2: Sina Weibo installed, bit 4: WeChat installed
	private int shareFlags = 0;

	/**
	 * True only when every bit of flag is set: with shareFlags 6, hasFlag(4) gives 6 & 4 = 4, so
	 * true; with shareFlags 4, hasFlag(2) gives 0, so false.
	 */
	private boolean hasFlag(int flag) {
		return (shareFlags & flag) == flag;
	}

	private void detectInstalledApps() {
		Context context = AppContext.getContext();
		IWeiboShareAPI weiboApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
		if (weiboApi.isWeiboAppInstalled()) { // 已安装新浪微博
			// Registration is attempted only when the app is present, together with setting bit 2.
			shareFlags |= 2;
			// 将应用注册到微博
			weiboApi.registerApp();
		}

		if (WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true).isWXAppInstalled()) {
			shareFlags |= 4;
		}
	}

	@Override
	public void finish() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	@Override
	public String getDesc() {
		return shareText;
	}

	@Override
	public String getTitle() {
		return AppContext.getContext().getString(R.string.share);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.item10: {
			finish();
			break;
		}
		case R.id.share: {
			if (hasFlag(2)) {
				// The share text is passed twice, and the dialog closes whether or not Weibo is
				// installed.
				SinaShareActivity.show(getActivity(), getString(R.string.share), shareText, shareText, publisherCode);
			} else {
				Toaster.toastLong(R.string.uninstall_sina);
			}
			finish();
			break;
		}
		case R.id.share_wechat: {
			if (hasFlag(4)) {
				// Unlike the Weibo branch, the dialog is not finished here when WeChat is
				// available; only the missing-app branch calls finish.
				WechatItem wechatItem = new WechatItem(this);
				wechatItem.share(shareText, templateInfo);
			} else {
				Toaster.toastLong(R.string.need_install_weixin_title);
				finish();
			}
			break;
		}
		case R.id.share_wechat_circle: {
			if (hasFlag(4)) {
				WechatItem wechatItem = new WechatItem(this);
				// This is the same as the WeChat branch, except that the timeline flag is set
				// before sharing.
				wechatItem.setShowTimeline(true);
				wechatItem.share(shareText, templateInfo);
			} else {
				Toaster.toastLong(R.string.need_install_weixin_title);
				finish();
				break;
			}
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			publisherCode = getArguments().getString(EXTRA_PUBLISHER_CODE);
			// Each array entry is a format string whose placeholder gets the publisher code, so a
			// pattern containing %s with code "abc" yields that text with abc in place. Without
			// arguments, shareText stays null.
			String[] shareTexts = AppContext.getContext().getResources().getStringArray(R.array.share_copublishers);
			if (shareTexts != null && shareTexts.length > 0) {
				Random random = new Random();
				shareText = String.format(shareTexts[random.nextInt(shareTexts.length)], publisherCode);
			}
			if (!TextUtils.isEmpty(publisherCode)) {
				templateInfo = CoPublishTemplateInfo.loadSerializedTemplate(publisherCode);
			}
		}
		// This runs even without arguments, so the install bits are computed before onCreateView
		// attaches the click listeners.
		detectInstalledApps();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_show_copublisher_layout, null);
		view.findViewById(R.id.share_wechat).setOnClickListener(this);
		view.findViewById(R.id.share_wechat_circle).setOnClickListener(this);
		view.findViewById(R.id.share).setOnClickListener(this);
		super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.item10).setOnClickListener(this);
		// The panel is kept for the delayed animation started in onViewCreated.
		animatedView = view.findViewById(R.id.item9);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts the down_in animation on the panel 50 ms after view creation, through the
		// inherited postHandler.
		postHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animatedView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.down_in));
			}
		}, 50);
	}

}
