/*
 * Connects the app to the WeChat SDK and routes share requests. The constructor first sets up and
 * registers the SDK API, then loads share templates that are stored in preferences as JSON. The
 * share entry points check the cached install and timeline flags. They then either call the
 * listener to do the share or show a dialog that ends in onShareInvalid. Text invites and other
 * requests go straight to the shared API object.
 */
package me.papa.wxapi;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.HashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.GatherUtil;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;

public class WechatShareUtil {

    public WechatShareListener listener;
    private IWXAPI api;
    /**
     * These flags are only ever set to true and never cleared, so they keep the result of the last
     * successful detection.
     */
    private boolean wxAppInstalled;
    private boolean supportsTimeline;
    private boolean registered;
    public static final String SHARE_TO_WEIXIN_IMG_TYPE = "img";
    public static final String SHARE_TO_WEIXIN_MUSIC_TYPE = "music";
    public static final String SHARE_TO_WEIXIN_TYPE_TEXT = "text";
    public static final String SHARE_TO_WEIXIN_WEBPAGE_TYPE = "webpage";

    // share templates read from preferences, looked up by key
    public Map<String, String> templates = new HashMap<String, String>();

    public WechatShareUtil(WechatShareListener listener) {
        this.listener = listener;
        // The boolean result is dropped here; the share methods read the install state from the
        // flags instead.
        initCreateWechatShare();
        initReadTemplate();
    }

    /**
     * With a null context no dialog appears and the listener is never told; pressing OK or
     * cancelling both end in onShareInvalid.
     */
    private void showDialog(Context context, int title, int message) {
        if (context != null) {
            final BaseDialog dialog = new PapaDialogBuilder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onShareInvalid();
                            }
                        }
                    }).create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onShareInvalid();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns null for a missing key and for an empty value, so any non-null result is non-empty.
     */
    public String getTemplate(String key) {
        if (templates != null && !TextUtils.isEmpty(templates.get(key))) {
            return templates.get(key);
        }
        return null;
    }

    public boolean initCreateWechatShare() {
        // A new API object is built when none exists yet, or when the app was not found or not
        // registered. Once both flags are set, later calls return true without using the SDK.
        if (api == null || (!wxAppInstalled || !registered) && (!wxAppInstalled || !registered || !supportsTimeline)) {
            api = WXAPIFactory.createWXAPI(AppContext.getContext(), "YOUR_WECHAT_APP_ID", true);
            if (api.isWXAppInstalled()) {
                wxAppInstalled = true;
                api.registerApp("YOUR_WECHAT_APP_ID");
                registered = true;
                // Timeline sharing is turned on only when the installed app reports a support
                // level at or above this value.
                if (api.getWXAppSupportAPI() >= 553779201) {
                    supportsTimeline = true;
                }
                return true;
            } else {
                // The new API object is kept even though the app is missing, so the next call
                // tries detection again.
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public void initReadTemplate() {
        String s = Preferences.getInstance().getTemplate();
        // On an empty stored string or a parse error the old map stays, which after construction
        // is the empty map.
        if (!TextUtils.isEmpty(s)) {
            try {
                templates = (Map<String, String>) CustomObjectMapper.getInstance(AppContext.getContext()).readValue(s,
                        Map.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void inviteWeixinFriend(String content) {

        GatherUtil.saveCountLog(204);

        // The same content fills both the text object and the description.
        WXMediaMessage msg = new WXMediaMessage();
        WXTextObject textObj = new WXTextObject();
        textObj.text = content;
        msg.mediaObject = textObj;
        msg.description = content;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = SHARE_TO_WEIXIN_TYPE_TEXT;
        req.message = msg;
        req.scene = 0;
        api.sendReq(req);
    }

    public void sendReq(BaseReq req) {
        api.sendReq(req);
    }

    public void shareToWechatCircle(Context context) {
        // For example, if the app is installed but its support level is too low, the update dialog
        // shows; if it is not installed, the install dialog shows. Only when both flags are set is
        // the listener called with true.
        if (wxAppInstalled && supportsTimeline) {
            if (listener != null) {
                listener.shareToWechat(true);
            }
        } else if (wxAppInstalled && !supportsTimeline) {
            showDialog(context, R.string.need_update_weixin_title, R.string.need_update_weixin_content);
        } else {
            showDialog(context, R.string.need_install_weixin_title, R.string.need_install_weixin_content);
        }
    }

    public void shareToWechatFriend(Context context) {
        // Sharing to friends needs only the install flag, not timeline support.
        if (wxAppInstalled) {
            if (listener != null) {
                listener.shareToWechat(false);
            }
        } else {
            showDialog(context, R.string.need_install_weixin_title, R.string.need_install_weixin_content);
        }
    }
}
