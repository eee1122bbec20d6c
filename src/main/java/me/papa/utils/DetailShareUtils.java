/*
 * Builds and shows the share menu for one post and carries out the chosen share. buildMenuItems
 * picks item labels from the static sina and qq bind states, and showShareMenu's click handler
 * maps the clicked index back to an action by checking the same states again, so the two must
 * agree. Weibo and qq space shares open ShareFragment with a bundle of post fields. Contacts
 * either opens ShareContactsFragment or sends the user to bind a phone, and Weixin shares send a
 * music message with a thumbnail through the API object registerWeixin creates. Call
 * registerWeixin and buildMenuItems before showShareMenu.
 */
package me.papa.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import java.io.ByteArrayOutputStream;

import me.papa.R;
import me.papa.fragment.BindContactPhoneFragment;
import me.papa.fragment.ShareContactsFragment;
import me.papa.fragment.ShareFragment;
import me.papa.imagecache.PapaImageCache;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;

public class DetailShareUtils {
    /**
     * Static and public, so one set of bind states is shared by every instance; only a value equal
     * to "Binded" counts as bound, and it is read both when the menu is built and when an item is
     * tapped.
     */
    public static String sinaBindState;
    public static String qqBindState;
    public static String contactBindState;
    private FragmentManager fragmentManager;
    private PostInfo post;
    /**
     * Null until registerWeixin runs; shareWeixinMusic uses it without a check.
     */
    private com.tencent.mm.sdk.openapi.b wxApi;
    /**
     * Left null until buildMenuItems finds a bound state; showShareMenu passes whatever is here to
     * the dialog.
     */
    private String[] menuItems = null;
    /**
     * The Weixin flags start false and only registerWeixin sets them; the menu handler reads
     * wxInstalled and wxTimelineSupported to choose between sharing and an alert.
     */
    Boolean wxInstalled = false;
    Boolean wxTimelineSupported = false;
    private Boolean wxRegistered = false;
    private Context context;

    public DetailShareUtils(Context context, FragmentManager fragmentManager, PostInfo mPost) {
        this.context=context;
        this.fragmentManager=fragmentManager;
        setPost(mPost);
    }


    public PostInfo getPost() {
        return post;
    }

    /**
     * Joins a fixed host, the "post" segment and the post id; needs a non-null post.
     */
    public String getPostUrl() {
        return String.format(
                "http://%s/%s/%s",
                "audio-share.example", "post", getPost().getId());
    }

    public void setPost(PostInfo post) {
        this.post = post;
    }

    /**
     * Does nothing without a context; otherwise shows a dialog whose single button only dismisses
     * it.
     */
    final void showAlert(int titleRes, int msgRes) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(titleRes)
                    .setMessage(msgRes)
                    .setPositiveButton(R.string.popover_button_dismiss, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create()
                    .show();
        }
    }

    /**
     * The music URL comes from getWeixinAudioUrl, the title is share_sub_text formatted with the
     * author name, and the description is left empty.
     */
    private void  shareWeixinMusic(Boolean mFriendsCircle) {
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = getWeixinAudioUrl();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = String.format(context.getResources().getString(R.string.share_sub_text), getPost().getAuthor().getName());
        msg.description = "";

        Bitmap bitmap = null;
        // The thumbnail falls back from the large cached image to the small cached image, then to
        // the bundled share_small drawable.
        PapaImageCache photoService = PapaImageCache.getInstance(context);
        if (photoService != null) {
            bitmap = photoService.getCachedBitmap(post.getImageLarge());
            if (bitmap == null) {
                bitmap = photoService.getCachedBitmap(post.getImageSmall());
            }
            if (bitmap == null) {
                Resources res = context.getResources();
                bitmap = ((BitmapDrawable) res.getDrawable(R.drawable.share_small)).getBitmap();
            }
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Limits the thumbnail to at most 100 by 100: a wider image is scaled to width 100 keeping
        // its aspect, then anything taller than 100 is cropped to its top 100 rows. 400x300
        // becomes 100x75; 200x500 becomes 100x250, then 100x100; 80x300 is only cropped, to
        // 80x100; 100x100 passes unchanged.
        if (w >= 100 || h >= 100) {
            if (w > 100) {
                double ratio = w * 1.0 / 100;
                h = (int) Math.floor(h / ratio);
                w = 100;
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
            }
            if (h > 100) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, 100);
            }
        }

        byte[] data = compressBitmap(bitmap);

        msg.thumbData = data;

        com.tencent.mm.sdk.openapi.d req = new com.tencent.mm.sdk.openapi.d();
        // The millisecond timestamp makes this string differ between calls.
        req.a = "music" + System.currentTimeMillis();
        req.b = msg;
        // 1: 分享到朋友圈, 0: 分享到会话
        req.c_3 = mFriendsCircle ? 1 : 0;

        wxApi.a(req);
    }

    /**
     * PNG is lossless, so the quality of 100 does not change the output; the whole encoded image
     * is returned as bytes.
     */
    private static byte[] compressBitmap(Bitmap src) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] data = baos.toByteArray();

        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;

    }
    /**
     * Opens ShareFragment with the post id, large image, author id, author name and share type
     * sina_weibo; with no post the fragment still opens, with an empty bundle.
     */
    final void shareToSinaWeibo() {
        Bundle shareWeiboBundle = new Bundle();
        Log.d("ShareUtils", "mPost" + getPost());
        if (getPost() != null) {
        	shareWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_POSTID", getPost().getId());
        	shareWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL",getPost().getImageLarge());
        	shareWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_WEIBO_USER",getPost().getAuthor().getId());
        	shareWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PAPAUSER",getPost().getAuthor().getName());
        	shareWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE", "sina_weibo");
        }
        FragmentUtils.showFragment(fragmentManager, new ShareFragment(), shareWeiboBundle);
    }

    /**
     * Same bundle as the sina share, with share type qq_weibo.
     */
    final void shareToQqWeibo() {
        Bundle qqWeiboBundle = new Bundle();
        if (getPost() != null) {
        	qqWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_POSTID", getPost().getId());
        	qqWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL",getPost().getImageLarge());
        	qqWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_WEIBO_USER",getPost().getAuthor().getId());
        	qqWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PAPAUSER",getPost().getAuthor().getName());
        	qqWeiboBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE", "qq_weibo");
        }
        FragmentUtils.showFragment(fragmentManager, new ShareFragment(), qqWeiboBundle);
    }

    /**
     * Same bundle as the sina share, with share type qq_space.
     */
    final void shareToQqSpace() {
        Bundle qqSpaceBundle = new Bundle();
        if (getPost() != null) {
        	qqSpaceBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_POSTID", getPost().getId());
        	qqSpaceBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL",getPost().getImageLarge());
        	qqSpaceBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_WEIBO_USER",getPost().getAuthor().getId());
        	qqSpaceBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PAPAUSER",getPost().getAuthor().getName());
        	qqSpaceBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE", "qq_space");
        }
        FragmentUtils.showFragment(fragmentManager, new ShareFragment(), qqSpaceBundle);
    }

    /**
     * Needs a post with an author. When contacts are bound, the post URL and author name go to
     * ShareContactsFragment; otherwise the same two values plus a bind_source of 4 go to
     * BindContactPhoneFragment in a new activity.
     */
    final void bindOrShareContacts() {
        if (StringUtils.equals(contactBindState, "Binded")) {
            Bundle contactsBundle = new Bundle();
            contactsBundle.putString("post_url", getPostUrl());
            contactsBundle.putString("author", getPost().getAuthor().getName());
            Log.d("ShareUtils","getPostUrl"+getPostUrl()+"getName"+getPost().getAuthor().getName());
            FragmentUtils.showFragment(fragmentManager, new ShareContactsFragment(), contactsBundle);
        } else {
            Bundle bindCallbackArgs = new Bundle();
            bindCallbackArgs.putInt("bind_source", 4);
            bindCallbackArgs.putString("post_url", getPostUrl());
            bindCallbackArgs.putString("author", getPost().getAuthor().getName());
            FragmentUtils.navigateToInNewActivity(context, new BindContactPhoneFragment(), bindCallbackArgs);
        }
    }

    /**
     * Builds the menu from the current bind states each time it is called, replacing any earlier
     * items. It needs a post with an author and a current user. The menu has 4, 5 or 6 items, and
     * stays null when neither sina nor qq is bound.
     */
    public final void buildMenuItems() {
        // With no post, author or current user the method returns without touching menuItems, so
        // any earlier items stay.
        if (getPost() != null && getPost().getAuthor() != null && AuthHelper.getInstance().getCurrentUser() != null) {
            // Item order here fixes the indices handled in showShareMenu: sina only gives sina,
            // Weixin chat, Weixin moments and contacts at 0 to 3.
            if (StringUtils.equals(sinaBindState, "Binded") && !StringUtils.equals(qqBindState, "Binded")) {
                this.menuItems = new String[]{context.getResources().getString(R.string.share_collecta_sina), context.getResources().getString(R.string.share_weixin_menu_title), context.getResources().getString(R.string.share_weixin_moments_menu_title), context.getResources().getString(R.string.share_contacts_menu_title)};
            } else if (!StringUtils.equals(sinaBindState, "Binded") && StringUtils.equals(qqBindState, "Binded")) {
                this.menuItems = new String[]{context.getResources().getString(R.string.share_collecta_qq_weibo), context.getResources().getString(R.string.share_collecta_qq_kongjian), context.getResources().getString(R.string.share_weixin_menu_title), context.getResources().getString(R.string.share_weixin_moments_menu_title), context.getResources().getString(R.string.share_contacts_menu_title)};
            } else if (StringUtils.equals(sinaBindState, "Binded") && StringUtils.equals(qqBindState, "Binded")) {
                this.menuItems = new String[]{context.getResources().getString(R.string.share_collecta_sina), context.getResources().getString(R.string.share_collecta_qq_weibo), context.getResources().getString(R.string.share_collecta_qq_kongjian), context.getResources().getString(R.string.share_weixin_menu_title), context.getResources().getString(R.string.share_weixin_moments_menu_title), context.getResources().getString(R.string.share_contacts_menu_title)};
            } else {
                this.menuItems = null;
            }
        }
    }

    public final void registerWeixin() {
        // The condition reduces to: no API object yet, or not both installed and registered, since
        // the second clause repeats the first with one more term. The timeline flag alone never
        // triggers re-registration, and once installed and registered the method does nothing.
        if (wxApi == null || (!wxInstalled || !wxRegistered) && (!wxInstalled || !wxRegistered || !wxTimelineSupported)) {
            wxApi = com.tencent.mm.sdk.openapi.e.a(context, "YOUR_WEIXIN_APP_ID");
            // When wxApi.a() returns false all three flags stay false, and every Weixin item in
            // the menu shows the not-installed alert.
            if (wxApi.a()) {
                wxInstalled = true;
                wxApi.a("YOUR_WEIXIN_APP_ID");
                wxRegistered = true;

                // 微信版本支持分享到朋友圈
                if (wxApi.b() >= 0x21020001) {
                    wxTimelineSupported = true;
                }
            }
        }
    }

    /**
     * Same form as getPostUrl with the "audio" segment; this is the music URL sent in the Weixin
     * message.
     */
    public String getWeixinAudioUrl() {
        return String.format(
                "http://%s/%s/%s",
                "audio-share.example", "audio", getPost().getId());
    }

    /**
     * Call buildMenuItems first. The handler checks the bind states again at tap time, so if they
     * change after the menu is built, an index can run a different action than its label shows.
     */
    public final void showShareMenu() {
        AlertDialog shareMenuDialog  = (new AlertDialog.Builder(context))
                .setItems(this.menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The three blocks' conditions exclude each other, so at most one runs and
                        // with neither state bound none does. With both bound, index 3 is Weixin
                        // chat; with only sina bound, index 3 is contacts.
                        if (StringUtils.equals(sinaBindState, "Binded") && !StringUtils.equals(qqBindState, "Binded")) {
                            switch (which) {
                                case 0:
                                    shareToSinaWeibo();
                                    break;
                                case 1:
                                    // A chat share needs only an installed client; otherwise the
                                    // not-installed alert is shown.
                                    if (wxInstalled) {
                                        shareWeixinMusic(false);
                                    } else {
                                        showAlert(R.string.weixin_not_install_title, R.string.weixin_not_install_message);
                                    }
                                    break;
                                case 2:
                                    // Moments needs both flags; installed without timeline support
                                    // shows the timeline-unavailable alert, and not installed
                                    // shows the not-installed alert.
                                    if (wxInstalled && wxTimelineSupported) {
                                        shareWeixinMusic(true);
                                    } else {
                                        if (wxInstalled && !wxTimelineSupported) {
                                            showAlert(R.string.weixin_timeline_not_available_title, R.string.weixin_timeline_not_available_message);
                                        } else {
                                            showAlert(R.string.weixin_not_install_title, R.string.weixin_not_install_message);
                                        }
                                    }
                                    break;
                                case 3:
                                    bindOrShareContacts();
                                    break;
                            }
                        }

                        // qq adds two items where sina adds one, so each shared item's index is
                        // one higher than in the sina-only block.
                        if (!StringUtils.equals(sinaBindState, "Binded") && StringUtils.equals(qqBindState, "Binded")) {
                            switch (which) {
                                case 0:
                                    shareToQqWeibo();
                                    break;
                                case 1:
                                    shareToQqSpace();
                                    break;
                                case 2:
                                    if (wxInstalled) {
                                        shareWeixinMusic(false);
                                    } else {
                                        showAlert(R.string.weixin_not_install_title, R.string.weixin_not_install_message);
                                    }
                                    break;
                                case 3:
                                    if (wxInstalled && wxTimelineSupported) {
                                        shareWeixinMusic(true);
                                    } else {
                                        if (wxInstalled && !wxTimelineSupported) {
                                            showAlert(R.string.weixin_timeline_not_available_title, R.string.weixin_timeline_not_available_message);
                                        } else {
                                            showAlert(R.string.weixin_not_install_title, R.string.weixin_not_install_message);
                                        }
                                    }
                                    break;
                                case 4:
                                    bindOrShareContacts();
                                    break;
                            }
                        }
                        // Both bound puts three platform items first, so the Weixin and contacts
                        // actions sit at 3 to 5.
                        if (StringUtils.equals(sinaBindState, "Binded") && StringUtils.equals(qqBindState, "Binded")) {
                            switch (which) {
                                case 0:
                                    shareToSinaWeibo();
                                    break;
                                case 1:
                                    shareToQqWeibo();
                                    break;
                                case 2:
                                    shareToQqSpace();
                                    break;
                                case 3:
                                    if (wxInstalled) {
                                        shareWeixinMusic(false);
                                    } else {
                                        showAlert(R.string.weixin_not_install_title, R.string.weixin_not_install_message);
                                    }
                                    break;
                                case 4:
                                    if (wxInstalled && wxTimelineSupported) {
                                        shareWeixinMusic(true);
                                    } else {
                                        if (wxInstalled && !wxTimelineSupported) {
                                            showAlert(R.string.weixin_timeline_not_available_title, R.string.weixin_timeline_not_available_message);
                                        } else {
                                            showAlert(R.string.weixin_not_install_title, R.string.weixin_not_install_message);
                                        }
                                    }
                                    break;
                                case 5:
                                    bindOrShareContacts();
                                    break;
                            }
                        }
                    }
                }).create();
        shareMenuDialog.show();
    }
}
