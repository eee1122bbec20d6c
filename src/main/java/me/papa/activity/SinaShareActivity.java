/*
 * Short-lived screen that shares a post to Weibo through the Weibo share SDK. show puts a title,
 * text, description and publisher code into the intent. onCreate reads them, creates the share
 * API, and derives the web URL and template from the publisher code. onResume sends one message
 * made of text, web page and image while canShare is set, and onPause clears the flag so a later
 * resume finishes instead of sharing again. Replies arrive through onNewIntent or a recreated
 * onCreate, reach onResponse via handleWeiboResponse, and close the activity.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import me.papa.AppContext;
import me.papa.R;
import me.papa.cache.PaImageCache;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.ImageSize;
import me.papa.utils.Toaster;

public class SinaShareActivity extends Activity implements IWeiboHandler.Response {

    public static final String SINA_SHARE_TEXT_TITLE = "sina_share_text_title";
    public static final String SINA_SHARE_TEXT_OBJ = "sina_share_text_obj";
    public static final String SINA_SHARE_TEXT_DESCRIPTION = "sina_share_text_description";
    public static final String SINA_SHARE_TEXT_URI = "sina_share_text_uri";
    private IWeiboShareAPI weiboApi = null;

    private boolean canShare;
    private String shareText;
    private String title;
    private String description;
    private String webUrl;
    private String publisherCode;
    private CoPublishTemplateInfo template;

    /**
     * Looks only in the in-memory image cache for the 290-size image URL and falls back to the app
     * icon's bitmap, so no network load happens here.
     */
    private Bitmap loadThumbnail(CoPublishTemplateInfo template) {
        Bitmap result = null;
        PaImageCache cache = PaImageCache.getInstance();
        String[] urls = {template.getImage().createImageUrlSize(ImageSize.Image_290)};

        result = cache.preLoadBitmapFromMemory(urls);

        if (result == null) {
            Drawable icon = AppContext.getDrawable(R.drawable.papa_icon);
            BitmapDrawable iconDrawable = (BitmapDrawable) icon;
            result = iconDrawable.getBitmap();
        }
        return result;
    }


    private void shareToWeibo() {
        try {
            // Sends only when the Weibo app is installed and a template was loaded from the
            // publisher code.
            if (weiboApi.isWeiboAppInstalled()) {
                if (template != null) {
                    WeiboMultiMessage message = new WeiboMultiMessage();

                    message.textObject = createTextObject();
                    message.mediaObject = createWebpageObject();
                    message.imageObject = createImageObject();

                    SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                    // The current time in milliseconds serves as the request's transaction id.
                    request.transaction = String.valueOf(System.currentTimeMillis());
                    request.multiMessage = message;
                    weiboApi.sendRequest(this, request);
                }
            }
        } catch (com.sina.weibo.sdk.b.e e) {
            e.printStackTrace();
            Toaster.toastLong(e.getMessage());
        }
    }

    private ImageObject createImageObject() {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(loadThumbnail(template));
        return imageObject;
    }

    private TextObject createTextObject() {
        TextObject textObject = new TextObject();
        textObject.text = shareText;
        return textObject;
    }

    private WebpageObject createWebpageObject() {

        WebpageObject mediaObject = new WebpageObject();
        // A fresh GUID identifies each web page object.
        mediaObject.identify = com.sina.weibo.sdk.c.j.generateGUID();
        mediaObject.title = title;
        mediaObject.description = description;
        // loadThumbnail runs again here, separately from createImageObject, so both objects get
        // their own lookup.
        mediaObject.setThumbImage(loadThumbnail(template));
        mediaObject.actionUrl = webUrl;
        return mediaObject;
    }

    /**
     * Registers with Weibo only when the Weibo app is installed.
     */
    public static void registerApp(Context context) {

        IWeiboShareAPI weiboAPI = WeiboShareSDK
                .createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");

        if (weiboAPI.isWeiboAppInstalled()) {
            weiboAPI.registerApp();
        }
    }

    /**
     * The web URL is not passed in; onCreate builds it from pubCode.
     */
    public static void show(Context context, String title, String text, String description, String pubCode) {
        Intent intent = new Intent(context, SinaShareActivity.class);
        intent.putExtra(SINA_SHARE_TEXT_OBJ, text);
        intent.putExtra(SINA_SHARE_TEXT_TITLE, title);
        intent.putExtra(SINA_SHARE_TEXT_DESCRIPTION, description);
        intent.putExtra("EXTRA_PUBLISHER_CODE", pubCode);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();

        publisherCode = data.getString("EXTRA_PUBLISHER_CODE");

        shareText = data.getString(SINA_SHARE_TEXT_OBJ);
        title = data.getString(SINA_SHARE_TEXT_TITLE);
        description = data.getString(SINA_SHARE_TEXT_DESCRIPTION);

        weiboApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");

        // On recreation, a reply from Weibo is read from the intent the activity was started with.
        if (savedInstanceState != null) {
            weiboApi.handleWeiboResponse(getIntent(), this);
        }

        // With an empty publisher code, both webUrl and template stay null and shareToWeibo sends
        // nothing.
        if (!TextUtils.isEmpty(publisherCode)) {
            webUrl = "http://share.example/photo/template/" + publisherCode;

            template = CoPublishTemplateInfo.loadSerializedTemplate(publisherCode);
        }

        // Allows exactly one send on the first onResume; onPause clears it.
        canShare = true;
    }

    public void onFinishShare() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent that is not a Weibo reply ends the share and closes the activity.
        if (!weiboApi.handleWeiboResponse(intent, this)) {
            onFinishShare();
            finish();
        }
    }

    @Override
    protected void onPause() {
        canShare = false;
        super.onPause();
    }

    @Override
    public void onResponse(BaseResponse response) {
        // Code 0 calls onFinishShare, code 2 toasts the SDK's message, other codes do neither, and
        // every path then finishes.
        switch (response.errCode) {
            case 0:
                onFinishShare();
                break;
            case 2:

                Toaster.toastShort(response.errMsg);

                break;

        }

        finish();
    }

    @Override
    protected void onResume() {
        // A resume after any pause, such as returning from Weibo, finishes instead of sending
        // again.
        if (canShare) {
            shareToWeibo();
        } else {
            finish();
        }
        super.onResume();
    }
}
