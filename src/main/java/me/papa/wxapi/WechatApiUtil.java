/*
 * Wraps the WeChat SDK so that screens can log in, share and invite friends through the installed
 * WeChat app. Each constructor first reads the app id and secret and then creates and registers
 * the API object, which records whether WeChat is installed, registered and new enough for
 * timeline posts. The share constructor also loads message templates from preferences. The
 * authorize and share methods check those flags: they either send a request or hand off to the
 * listener, or else show a dialog whose dismissal reports onShareInvalid to the share listener.
 */
package me.papa.wxapi;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.listener.WechatLoginListener;
import me.papa.listener.WechatShareListener;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.GatherUtil;
import me.papa.utils.Utils;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;

public class WechatApiUtil {

    public static final String SHARE_TO_WECHAT_TYPE_TEXT = "text";

    public static final String SHARE_TO_WECHAT_IMG_TYPE = "img";

    public static final String SHARE_TO_WECHAT_MUSIC_TYPE = "music";

    public static final String SHARE_TO_WECHAT_WEBPAGE_TYPE = "webpage";

    public static final String WECHAT_LOGIN_SCOPE = "snsapi_userinfo";

    public static final String WECHAT_LOGIN_STATE = "papa_wechat_login";

    /**
     * Read from Utils by loadWechatConfig; it must be set before initCreateWechat, which passes it
     * to the SDK factory and to registerApp.
     */
    private String appId;

    private String secret;

    private IWXAPI wxApi;

    private boolean wxInstalled;

    /**
     * Set only when the installed WeChat reports an API level at or above the threshold checked in
     * initCreateWechat; authorize and shareToWechatCircle require it.
     */
    private boolean wxSupportsTimeline;

    // 避免反复注册
    private boolean wxRegistered;

    /**
     * Tag-to-text map, empty unless initReadTemplate parses a stored template string; if parsing
     * fails it keeps its previous contents.
     */
    public Map<String, String> templates = new HashMap<String, String>();
    private WechatShareListener shareListener;

    private WechatLoginListener loginListener;

    /**
     * Plain constructor with no listener, so dialogs shown from it notify nobody.
     */
    public WechatApiUtil() {
        loadWechatConfig();
        initCreateWechat();
    }

    /**
     * Only this constructor loads templates, after the SDK setup.
     */
    public WechatApiUtil(WechatShareListener listener) {
        this.shareListener = listener;
        loadWechatConfig();
        initCreateWechat();
        initReadTemplate();
    }

    /**
     * Only the login listener is set here, so the dialogs in authorize notify no listener.
     */
    public WechatApiUtil(WechatLoginListener listener) {
        this.loginListener = listener;
        loadWechatConfig();
        initCreateWechat();
    }

    /**
     * 加载微信配置
     */
    private void loadWechatConfig() {
        appId = Utils.getWechatAppId();
        secret = Utils.getWechatSecret();
    }

    public String getAppId() {
        return appId;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Returns null both for an unknown tag and for a tag mapped to an empty string, so callers see
     * only non-empty text. The null check guards against templates being replaced by a null parse
     * result.
     */
    public String getTemplate(String tag) {
        if (templates != null && !TextUtils.isEmpty(templates.get(tag))) {
            return templates.get(tag);
        } else {
            return null;
        }

    }

    /**
     * Because wxInstalled and wxRegistered are always set together, the condition amounts to "no
     * API object yet, or WeChat not installed". A first call with wxApi null therefore creates the
     * API. A later call after a successful install check skips all work and returns true. When
     * WeChat is missing, the API object is still created but the method returns false and the
     * flags stay false.
     */
    public boolean initCreateWechat() {
        boolean status = true;
        if (wxApi == null || (!wxInstalled || !wxRegistered)
                && (!wxInstalled || !wxRegistered || !wxSupportsTimeline)) {
            wxApi = WXAPIFactory.createWXAPI(AppContext.getContext(), appId, true);

            if (wxApi.isWXAppInstalled()) {
                wxInstalled = true;

                wxApi.registerApp(appId);
                wxRegistered = true;

                // 最低支持朋友圈的微信接口版本
                if (wxApi.getWXAppSupportAPI() >= 553779201) {
                    wxSupportsTimeline = true;
                }
            } else {
                status = false;
            }
        }

        return status;
    }

    /**
     * A parse exception is printed and swallowed, so templates falls back to whatever it held
     * before.
     */
    public void initReadTemplate() {
        String templateStr = Preferences.getInstance().getTemplate();
        if (!TextUtils.isEmpty(templateStr)) {
            try {
                templates = CustomObjectMapper.getInstance().readValue(templateStr, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends plain text to a single WeChat chat (WXSceneSession) without checking wxInstalled. The
     * text is used as both the object body and the message description.
     */
    public void inviteWechatFriend(String text) {
        GatherUtil.saveCountLog(204);
        // 初始化一个WXTextObject对象
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = text;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = SHARE_TO_WECHAT_TYPE_TEXT;
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        sendReq(req);
    }

    /**
     * Depends on wxApi having been created by initCreateWechat, which every constructor calls.
     */
    public void sendReq(BaseReq req) {
        // 调用api接口，发送数据到微信
        wxApi.sendReq(req);
    }

    /**
     * A null context shows nothing and notifies no listener. Both the OK button and cancelling the
     * dialog report onShareInvalid, so the share flow ends either way.
     */
    private void showWechatDialog(Context context, int titleResid, int messageResid) {
        if (context != null) {
            BaseDialog dialog = new PapaDialogBuilder(context).setTitle(titleResid).setMessage(messageResid)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (shareListener != null) {
                                shareListener.onShareInvalid();
                            }
                        }
                    }).create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (shareListener != null) {
                        shareListener.onShareInvalid();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns true only when the auth request was actually sent. Login requires the same
     * timeline-capable WeChat version as timeline sharing. An outdated version and a missing app
     * each get their own dialog.
     */
    public boolean authorize(Context context) {
        boolean authorize = false;
        if (wxInstalled && wxSupportsTimeline) {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = WechatApiUtil.WECHAT_LOGIN_SCOPE;
            req.state = WechatApiUtil.WECHAT_LOGIN_STATE;

            sendReq(req);
            authorize = true;
            if (loginListener != null) {
                loginListener.loginToWechat();
            }
        } else if (wxInstalled && !wxSupportsTimeline) {
            showWechatDialog(context, R.string.need_update_weixin_title, R.string.need_update_weixin_content);
        } else {
            showWechatDialog(context, R.string.need_install_weixin_title, R.string.need_install_weixin_content);
        }
        return authorize;
    }

    /**
     * 发送朋友圈
     */
    public void shareToWechatCircle(Context context) {
        // The listener builds and sends the actual message; true selects the timeline.
        if (wxInstalled && wxSupportsTimeline) {
            if (shareListener != null) {
                shareListener.shareToWechat(true);
            }
        } else if (wxInstalled && !wxSupportsTimeline) {
            showWechatDialog(context, R.string.need_update_weixin_title, R.string.need_update_weixin_content);
        } else {
            showWechatDialog(context, R.string.need_install_weixin_title, R.string.need_install_weixin_content);
        }
    }

    /**
     * 发送微信好友
     */
    public void shareToWechatFriend(Context context) {
        // Friend sharing has no version requirement, so only a missing app triggers a dialog.
        if (wxInstalled) {
            if (shareListener != null) {
                shareListener.shareToWechat(false);
            }
        } else {
            showWechatDialog(context, R.string.need_install_weixin_title, R.string.need_install_weixin_content);
        }
    }

}
