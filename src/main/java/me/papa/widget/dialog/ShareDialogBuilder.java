/*
 * Builds a share dialog anchored to the bottom of the screen, with a row of targets: WeChat
 * friend, WeChat Moments, Weibo, QQ friend and copy link. The constructor that takes a fragment
 * and a post wires these to its own share methods, which need a logged-in user. The activity
 * constructor leaves the wiring to the set...OnClickListener methods. Either way, create() must
 * follow to size the row. The builder hands itself to WechatApiUtil as its WechatShareListener,
 * and shareToWechat assembles and sends the WeChat message for the post.
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.cache.PaImageCache;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BaseShareFragment;
import me.papa.fragment.BindFragment;
import me.papa.listener.WechatShareListener;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.login.utils.SinaAccount;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.BitmapUtil;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.wxapi.WechatApiUtil;

public class ShareDialogBuilder implements WechatShareListener {
    private BaseFragment fragment;

    /**
     * The dialog this builder fills and create() returns; every dismiss path closes it.
     */
    private final BaseDialog dialog;

    private TextView weiboView;

    private TextView wechatView;

    private TextView wechatCircleView;

    private TextView qqFriendView;

    private TextView linkView;

    private PostInfo post;

    /**
     * Created with this builder as its listener in the fragment constructor only; the activity
     * constructor leaves it null.
     */
    protected WechatApiUtil wechatApi;

    /**
     * When Weibo is not bound, this flag chooses web authorization over the bind screen. It is
     * false by default, so the bind screen is used.
     */
    private boolean sinaWebAuthEnabled;

    private ViewGroup shareLayout;

    private ViewGroup pageRoot;

    private TextView doneView;

    private TextView contactView;

    private TextView moreView;

    /**
     * Vertical padding of each item, read once from the normal_margin dimension when the builder
     * is created; a quarter of it separates the icon from the label.
     */
    private int margin = ViewUtils.getDimenPx(R.dimen.normal_margin);

    /**
     * Order matters here. shareLayout must be looked up before initShareItems adds the five items,
     * and those items must exist before bindClickListeners attaches handlers to them.
     */
    public ShareDialogBuilder(final BaseFragment fragment, final PostInfo post) {
        dialog = new BaseDialog(fragment.getActivity(), R.style.papaMoreDialog);
        this.fragment = fragment;
        this.post = post;
        this.wechatApi = new WechatApiUtil(this);
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        dialog.setContentView(inflater.inflate(R.layout.feed_share_dialog, null));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        pageRoot = (ViewGroup) dialog.findViewById(R.id.page_root);
        shareLayout = (ViewGroup) dialog.findViewById(R.id.share_layout);
        initShareItems(true);
        doneView = (TextView) dialog.findViewById(R.id.done);
        bindClickListeners();
    }

    /**
     * The older share screen sets each item's action itself, through the set...OnClickListener
     * methods. It adds sharing with contacts, shown only for a post, and sharing through other
     * apps (more).
     */
    public ShareDialogBuilder(final FragmentActivity activity, final boolean isPost) {
        dialog = new BaseDialog(activity, R.style.papaMoreDialog);
        dialog.setContentView(LayoutInflater.from(activity).inflate(R.layout.feed_share_dialog, null));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        pageRoot = (ViewGroup) dialog.findViewById(R.id.page_root);
        shareLayout = (ViewGroup) dialog.findViewById(R.id.share_layout);
        initShareItems(true);
        // The contacts item is always created but added to the row only for a post; more is always
        // added last, after the five standard items.
        contactView = createShareItem(AppContext.getContext(), R.string.share_contacts, R.drawable.dialog_mobile);
        moreView = createShareItem(AppContext.getContext(), R.string.more, R.drawable.dialog_more);
        if (isPost) {
            shareLayout.addView(contactView);
        }
        shareLayout.addView(moreView);
        doneView = (TextView) dialog.findViewById(R.id.done);
    }

    public void setShareSinaOnClickListener(View.OnClickListener listener) {
        weiboView.setOnClickListener(listener);
    }

    public void setShareWeixinOnClickListener(View.OnClickListener listener) {
        wechatView.setOnClickListener(listener);
    }

    public void setShareWeixinTimelineOnClickListener(View.OnClickListener listener) {
        wechatCircleView.setOnClickListener(listener);
    }

    public void setShareQQFriendOnClickListener(View.OnClickListener listener) {
        qqFriendView.setOnClickListener(listener);
    }

    public void setShareLinkOnClickListener(View.OnClickListener listener) {
        linkView.setOnClickListener(listener);
    }

    /**
     * This setter and setShareMoreOnClickListener need the activity constructor, the only one that
     * creates those two views.
     */
    public void setShareContactOnClickListener(View.OnClickListener listener) {
        contactView.setOnClickListener(listener);
    }

    public void setShareMoreOnClickListener(View.OnClickListener listener) {
        moreView.setOnClickListener(listener);
    }

    public void setShareDoneOnClickListener(View.OnClickListener listener) {
        doneView.setOnClickListener(listener);
    }

    private TextView createShareItem(final Context context, final int nameRes, final int iconRes) {
        return createShareItemWithPadding(context, nameRes, iconRes, 0, 0);

    }

    /**
     * Builds one item: a 14 sp gray label with its icon drawn above it, centered. With a margin of
     * 16 px, the item gets 16 px padding top and bottom and 4 px between icon and text. Items
     * created here have zero horizontal padding.
     */
    private TextView createShareItemWithPadding(final Context context, final int nameRes, final int iconRes, final int paddingLeft,
            final int paddingRight) {
        TextView view = new TextView(context);
        view.setText(nameRes);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(AppContext.getColor(R.color.gray_enable));
        view.setPadding(paddingLeft, margin, paddingRight, margin);
        view.setCompoundDrawablePadding(margin / 4);
        view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Makes a WeChat transaction id by appending the current time in milliseconds to type, so
     * "webpage" becomes "webpage" followed by digits; a null type yields the digits alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Needs fragment, so only the fragment constructor calls it. WeChat, Moments, Weibo and QQ ask
     * for login first and otherwise open the login screen; copy link and done work without login.
     * Each completed action logs its click event for analytics and closes the dialog. Only the
     * Weibo and WeChat handlers check the fragment's activity first.
     */
    private void bindClickListeners() {
        weiboView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (fragment != null && fragment.getActivity() != null) {
                    if (AuthHelper.getInstance().isLogined()) {
                        shareToWeibo();
                        AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_more_weibo");
                        dismiss();
                    } else {
                        LoginRegisterActivity.showUp(fragment.getActivity());
                    }
                }
            }
        });

        wechatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (fragment != null && fragment.getActivity() != null) {
                    if (AuthHelper.getInstance().isLogined()) {
                        wechatApi.shareToWechatFriend(fragment.getActivity());
                        AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_more_wechatfriend");
                        dismiss();
                    } else {
                        LoginRegisterActivity.showUp(fragment.getActivity());
                    }
                }
            }
        });

        wechatCircleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (AuthHelper.getInstance().isLogined()) {
                    wechatApi.shareToWechatCircle(fragment.getActivity());
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_more_wechatcircle");
                    dialog.dismiss();

                } else {
                    LoginRegisterActivity.showUp(fragment.getActivity());
                }
            }
        });

        qqFriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (AuthHelper.getInstance().isLogined()) {
                    shareToQQ();
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_more_qq_friend");
                    dialog.dismiss();
                } else {
                    LoginRegisterActivity.showUp(fragment.getActivity());
                }
            }
        });

        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                copyPostLink();
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_more_copyclick");
                dismiss();
            }
        });

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
    }

    /**
     * Creates the five standard items and adds them in the row order WeChat, Moments, Weibo, QQ,
     * link, which differs from the order they are created in.
     */
    private void initShareItems(final boolean weiboEnabled) {
        weiboView = createShareItem(AppContext.getContext(), R.string.share_weibo, R.drawable.share_sina);
        wechatView = createShareItem(AppContext.getContext(), R.string.share_wechat, R.drawable.share_weixin);
        wechatCircleView = createShareItem(AppContext.getContext(), R.string.share_wechat_circle,
                R.drawable.share_weixin_circle);
        qqFriendView = createShareItem(AppContext.getContext(), R.string.share_qq_friend, R.drawable.share_qq_friend);
        linkView = createShareItem(AppContext.getContext(), R.string.share_link, R.drawable.share_link);
        shareLayout.addView(wechatView);
        shareLayout.addView(wechatCircleView);
        shareLayout.addView(weiboView);
        shareLayout.addView(qqFriendView);
        shareLayout.addView(linkView);
    }

    /**
     * A Weibo bind status of "Binded", compared ignoring case, posts straight away; any other
     * status goes to binding or authorization.
     */
    private void shareToWeibo() {
        if (StringUtils.equalsIgnoreCase(Variables.getBindSinaStatus(), "Binded")) {
            postToSina();
        } else {
            bindSinaOrAuthorize();
        }
    }

    private void postToSina() {
        if (fragment.getActivity() != null) {
            BaseShareFragment.shareToSina(fragment.getActivity(), post);
            dismiss();
        }
    }

    /**
     * Opens the web authorization page when sinaWebAuthEnabled is set. Otherwise it opens the bind
     * fragment in a new activity, but only if the fragment still has an activity.
     */
    private void bindSinaOrAuthorize() {
        if (sinaWebAuthEnabled) {
            openSinaAuthorize();
        } else {
            if (fragment.getActivity() != null) {
                FragmentUtils.navigateToInNewActivity(fragment.getActivity(), new BindFragment(), null);
            }
        }
    }

    private void openSinaAuthorize() {
        // Posted to the fragment's handler rather than run directly. The authorize URL goes in
        // under the literal key "BaseAuthorizeWebViewFragment.ARGUMENT_URL", and the screen is
        // opened for a result with request code 103.
        fragment.getHandle().post(new Runnable() {

            @Override
            public void run() {
                Bundle arguments = new Bundle();
                arguments.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaAccount.getSinaAuthorizeUrl());
                FragmentUtils.navigateToInNewActivityForResult(fragment, new SinaAuthorizeWebViewFragment(), arguments,
                        103);
            }
        });
    }

    private void shareToQQ() {
        BaseShareFragment.shareToQQFriend(fragment.getActivity(), post);
        dismiss();
    }

    /**
     * Copies the post URL to the clipboard as plain text, confirms with a toast and closes the
     * dialog.
     */
    private void copyPostLink() {
        ClipboardManager clipboardManager = (ClipboardManager) AppContext.getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(post.getPostUrl());
        Toaster.toastShort(R.string.copy_success);
        dismiss();
    }

    /**
     * Asks the in-memory image cache for the post's large or small image. If neither is cached, it
     * uses the app icon's bitmap, so the WeChat thumbnail always has a source.
     */
    private Bitmap loadShareThumbnail() {
        Bitmap bmp = PaImageCache.getInstance().preLoadBitmapFromMemory(
                new String[]{post.getImageLarge(), post.getImageSmall()});
        if (bmp == null) {
            bmp = ((BitmapDrawable) AppContext.getDrawable(R.drawable.papa_icon)).getBitmap();
        }
        return bmp;
    }

    /**
     * Call after the constructor: the items have layout params only once added to shareLayout.
     * The items share the screen width equally, for example five on 1080 px get 216 px each, and
     * the sheet spans the full width.
     */
    public BaseDialog create() {
        // Integer division can leave a remainder unused: seven items on 1080 px get 154 px each, 2
        // px short of the width. Both constructors add at least five items, so the divisor is
        // never zero.
        int itemWidth = PapaApplication.getScreenWidth() / shareLayout.getChildCount();
        for (int i = 0; i < shareLayout.getChildCount(); i++) {
            shareLayout.getChildAt(i).getLayoutParams().width = itemWidth;
        }

        pageRoot.getLayoutParams().width = PapaApplication.getScreenWidth();
        pageRoot.requestLayout();
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Listener callback that closes the dialog without sharing.
     */
    @Override
    public void onShareInvalid() {
        dismiss();
    }

    @Override
    public void shareToWechat(final boolean shareToFriendCircle) {
        WXMediaMessage msg = new WXMediaMessage();

        String title = post.getTitle();
        String desc = post.getCaption();

        String textTransaction = "";
        if (post.isAudioAvailable()) {
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = post.getPostWeixinAudioUrl();
            msg.mediaObject = music;
            textTransaction = "music";
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = post.getPostUrl();
            msg.mediaObject = webpage;
            textTransaction = "webpage";
        }

        msg.title = AppContext.getString(R.string.share_wechat_post_title);

        // The description is title and caption joined by a space, whichever one is present, or
        // empty, so desc is never null after this step. For example, title "A" and caption "B"
        // give "A B".
        if (TextUtils.isEmpty(title)) {
            if (TextUtils.isEmpty(desc)) {
                desc = "";
            }
        } else {
            desc = TextUtils.isEmpty(desc) ? title : title + ' ' + desc;
        }

        // Longer text is cut to 149 characters plus an ellipsis, so a 200-character description
        // becomes exactly 150 characters. An empty description is left off the message.
        int maxLength = 150;
        if (desc.length() > maxLength) {
            desc = desc.substring(0, maxLength - 1) + "…";
        }

        if (!TextUtils.isEmpty(desc)) {
            msg.description = desc;
        }

        if (shareToFriendCircle) {
            GatherUtil.saveCountLog(200);
        } else {
            GatherUtil.saveCountLog(201);
        }

        // The thumbnail is scaled to 100 by 100 and converted to bytes for thumbData.
        Bitmap bmp = loadShareThumbnail();
        Bitmap thumbBmp = BitmapUtil.resizeBitmap(bmp, 100, 100);
        msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, false);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the transaction id with "music" or "webpage", matching the media object chosen
        // above.
        req.transaction = buildTransaction(textTransaction);
        req.message = msg;
        req.scene = shareToFriendCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wechatApi.sendReq(req);
        dismiss();
    }
}
