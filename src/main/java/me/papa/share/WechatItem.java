/*
 * Shares invitation text through the WeChat SDK as a text message, then closes the share panel.
 */
package me.papa.share;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import me.papa.AppContext;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.share.fragment.CoPublisherShareFragment;

/**
 * Sends the invitation text to a WeChat chat, or to the moments when setShowTimeline(true).
 */
public class WechatItem extends BaseShareItem {
	private boolean showTimeline;

	public WechatItem(CoPublisherShareFragment fragment) {
		super(fragment);
	}

	public void setShowTimeline(boolean showTimeline) {
		this.showTimeline = showTimeline;
	}

	@Override
	public void share(String text, CoPublishTemplateInfo templateInfo) {
		WXTextObject textObject = new WXTextObject();
		textObject.text = text;
		WXMediaMessage message = new WXMediaMessage();
		message.mediaObject = textObject;
		message.description = text;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The millisecond time gives each request a distinct transaction tag.
		req.transaction = "text" + System.currentTimeMillis();
		req.message = message;
		// Scene 1 for the timeline and 0 for a chat, as setShowTimeline selects.
		req.scene = showTimeline ? 1 : 0;
		WXAPIFactory.createWXAPI(AppContext.getContext(), "YOUR_WECHAT_APP_ID", true).sendReq(req);
		// The panel closes right after sendReq returns, whatever the outcome of the send.
		onFinishShare();
	}
}
