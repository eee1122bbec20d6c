/*
 * Shares content to WeChat. shareLink sends a webpage or music link with a thumbnail, and
 * sharePost sends a link to a post page with the post image as its thumbnail. Both build a
 * WXMediaMessage, encode a thumbnail scaled to 100x100 as PNG bytes, wrap the message with a
 * timestamped transaction id and hand it to api. ensureRegistered is the only place api is
 * assigned, so it must be called before either share method.
 */
package me.papa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import me.papa.AppContext;
import me.papa.R;
import me.papa.cache.PaImageCache;
import me.papa.model.PostInfo;

public class WeixinUtil {

    private com.tencent.mm.sdk.openapi.b api;
    private Context context;
    /**
     * Set together with musicSupported once the api check passes; while both are true,
     * ensureRegistered keeps the existing api.
     */
    private boolean registered;
    private boolean musicSupported;
    private boolean timelineSupported;

    public WeixinUtil() {
        super();
        this.context = AppContext.getContext();
    }

    /**
     * Returns null when the file cannot be opened or read; a decoded bitmap is also cached in
     * PaImageCache under its path. The stream is closed in finally on every path.
     */
    private static Bitmap loadBitmap(String imagePath) {
        Bitmap bitmap = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(imagePath));
            bitmap = BitmapFactory.decodeStream(fileInputStream);
            PaImageCache.getInstance(AppContext.getContext()).addBitmapToCache(imagePath, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Encodes to PNG, which ignores the quality argument because it is lossless, and returns the
     * bytes; bitmap must be non-null.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        byte[] bytes = outStream.toByteArray();
        try {
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Joins the type with the current time in milliseconds, or uses the time alone when type is
     * null; two calls with the same type in the same millisecond give equal ids.
     */
    private static String buildTransactionId(String type) {
        String transaction =
                type == null ? String
                        .valueOf(System.currentTimeMillis())
                        : type + System.currentTimeMillis();
        return transaction;
    }

    public final void shareLink(Bitmap bitmap, String webpageUrl, String musicUrl,
                                String title) {
        GatherUtil.saveCountLog(204);
        // Falls back to the app icon drawable when no bitmap is given, so this message always
        // carries a thumbnail.
        Bitmap thumbBitmap =
                bitmap == null ? ((BitmapDrawable) this.context.getResources()
                        .getDrawable(R.drawable.papa_icon)).getBitmap() : bitmap;
        WXMediaMessage message = new WXMediaMessage();
        // A non-empty webpage URL wins over the music URL; when both are empty, no media object is
        // attached.
        if (!TextUtils.isEmpty(webpageUrl)) {
            WXWebpageObject webPageObj = new WXWebpageObject();
            webPageObj.webpageUrl = webpageUrl;
            message.mediaObject = webPageObj;
        } else if (!TextUtils.isEmpty(musicUrl)) {
            WXMusicObject musicObj = new WXMusicObject();
            musicObj.musicUrl = musicUrl;
            message.mediaObject = musicObj;
        }

        message.title = title;
        message.description = "";
        message.thumbData =
                bitmapToBytes(Utils.scaleBitmap(thumbBitmap, 100, 100));
        com.tencent.mm.sdk.openapi.d message2 = new com.tencent.mm.sdk.openapi.d();
        // An empty webpage URL gives the music type even when the music URL is empty too.
        String transactionType =
                !TextUtils.isEmpty(webpageUrl) ? "webpage" : "music";
        message2.a = buildTransactionId(transactionType);
        message2.b = message;
        message2.c_3 = 0;
        this.api.a(message2);
    }

    public final void sharePost(PostInfo postInfo, String imagePath) {
        WXMediaMessage message = new WXMediaMessage();
        WXWebpageObject webPageObj = new WXWebpageObject();
        webPageObj.webpageUrl =
                String.format("http://%s/%s/%s",
                        new Object[]{"posts.example", "post", postInfo.getId()});
        message.mediaObject = webPageObj;
        // A post with attached audio of non-zero length gets the music title; otherwise, including
        // a post with no audio, it gets the picture title.
        if((postInfo.getAudio() != null) && (postInfo.getAudio().getLength() != 0)) {
            message.title = AppContext.getContext().getResources().getString(R.string.music_title);
        } else {
            message.title = AppContext.getContext().getResources().getString(R.string.pic_title);
        }

        message.description = "";
        Bitmap postBitmap = WeixinUtil.loadBitmap(imagePath);
        // With no readable image, the message goes out without a thumbnail.
        if (postBitmap != null) {
            message.thumbData =
                    bitmapToBytes(Utils.scaleBitmap(postBitmap, 100, 100));
        }
        com.tencent.mm.sdk.openapi.d message2 = new com.tencent.mm.sdk.openapi.d();
        message2.a = buildTransactionId("webpage");
        message2.b = message;
        message2.c_3 = 1;
        this.api.a(message2);
    }

    public final boolean ensureRegistered() {
        boolean result;
        // The condition reduces to: api is null, or registered or musicSupported is false. Once
        // both flags are true, later calls return true without creating a new api.
        if ((this.api == null) || (((!this.registered) || (!this.musicSupported)) && ((!this.registered) ||
                (!this.musicSupported) || (!this.timelineSupported)))) {
            this.api =
                    com.tencent.mm.sdk.openapi.e.a(this.context, "YOUR_WECHAT_APP_ID");
            // If this returns false, the flags stay false, so the next call tries again with a
            // fresh api.
            if (this.api.a()) {
                this.registered = true;
                this.api.a("YOUR_WECHAT_APP_ID");
                this.musicSupported = true;
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }
}
