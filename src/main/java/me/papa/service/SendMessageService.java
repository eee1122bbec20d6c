/*
 * Sends one queued chat message each time it is started. onHandleIntent takes the next task from
 * SendMessageController, stamps it, and dispatches it by type to the text or image sender. Each
 * sender posts to the inbox API, checks the HTTP status, parses the body, and finishes with
 * markSuccess or markFailure. Both of those report to the controller, which starts this service
 * again for the next message. A sender returns false only when it stops before reporting, and
 * onHandleIntent then reports the failure itself, as it does for any exception thrown.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.ObjectMappedApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.InboxInfo;
import me.papa.utils.BitmapUtil;
import me.papa.utils.NetworkUtil;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;

public class SendMessageService extends IntentService {

    public SendMessageService() {
        super("SendMessageService");
    }

    private void markSuccess(InboxInfo pendingMsg, InboxInfo inboxMsg) {
        // Copying the server id lets the local entry be matched with the server's copy of the
        // message. The controller then drops it from the queue and notifies its callback.
        pendingMsg.setSendMessageStatus(InboxInfo.SendMessageStatus.Success);
        pendingMsg.setId(inboxMsg.getId());
        SendMessageController.getInstance().sendSuccess(pendingMsg, inboxMsg);
    }

    private void markFailure(InboxInfo pendingMsg, String message) {
        // Failure status makes getTask skip this message later, although it stays in the
        // controller's queue.
        pendingMsg.setSendMessageStatus(InboxInfo.SendMessageStatus.Failure);
        SendMessageController.getInstance().sendFailure(pendingMsg, message);
    }

    public static void start() {
        Intent intent = new Intent();
        intent.setClass(AppContext.getContext(), SendMessageService.class);
        AppContext.getContext().startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null when another message is in flight or none is in Sending status; this intent then
        // does nothing.
        final InboxInfo pendingMsg = SendMessageController.getInstance().getTask();
        if (pendingMsg != null) {
            pendingMsg.setMetaCode(-1);
            // The creation time is set to the moment of this attempt, not to when the message was
            // queued.
            pendingMsg.setCreateTime(System.currentTimeMillis());
            try {
                // Only text and image types are sent, matched by their enum string values.
                if (StringUtils.equals(pendingMsg.getType(), InboxInfo.InboxInfoType.TEXT.getValue())) {
                    boolean flag = sendTextMessage(pendingMsg);
                    if (!flag) {
                        markFailure(pendingMsg, null);
                    }
                } else if (StringUtils.equals(pendingMsg.getType(), InboxInfo.InboxInfoType.IMAGE.getValue())) {
                    boolean flag = sendImageMessage(pendingMsg);
                    if (!flag) {
                        markFailure(pendingMsg, null);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                markFailure(pendingMsg, null);
            }
        }
    }

    private boolean sendImageMessage(final InboxInfo pendingMsg) throws IOException {
        InboxInfo inboxMsg = null;
        // Returns false without reporting, so onHandleIntent marks the failure.
        if (!NetworkUtil.hasConnection()) {
            return false;
        }
        final String apiUrl = ApiUrlHelper.expandPath("inbox/session/image");//发送消息
        RequestParams apiParams = new RequestParams();
        apiParams.put("user", pendingMsg.getToUserId());
        InputStream bis = null;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtil.fetchImage(pendingMsg.getLocalImageUri());
            if (bitmap == null) {
                bis = AppContext.getContext().getContentResolver().openInputStream(pendingMsg.getLocalImageUri());
            } else {
                File file = new File(BitmapUtil.saveBitmap(bitmap));
                if (file.exists()) {
                    pendingMsg.setLocalImageUri(Uri.parse("file://" + file.getPath()));
                    bis = new FileInputStream(file);
                }
            }
            if (bis != null) {
                apiParams.put("image", bis);
            } else {
                return false;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        final HttpResponse response = ApiHttpClient.getInstance().post(apiUrl, apiParams);
        String errorMsg = null;
        // A null response is reported as failure without any text. The method returns true because
        // the failure is already reported.
        if (response == null) {
            //网络不可以或者网络超时等..
            markFailure(pendingMsg, null);
            return true;
        } else {
            HttpEntity loadedEntity = response.getEntity();
            int statusCode = 0;
            if (response.getStatusLine() != null) {
                statusCode = response.getStatusLine().getStatusCode();
            }
            // Consuming the entity releases the connection before the non-200 status is logged and
            // reported. A missing status line is treated like success and parsing continues.
            if (response.getStatusLine() != null && statusCode != HttpURLConnection.HTTP_OK) {
                EntityUtils.consume(loadedEntity);
                SendReport.commonLogReport("SendMessageService 请求返回非200 ,statusLine= " + response.getStatusLine().toString());
                markFailure(pendingMsg, null);
                return true;
            }
        }
        ObjectMappedApiResponse ret = null;
        try {
            ret = ObjectMappedApiResponse.parseResponse(SendMessageService.this, response);
            if (ret == null) {
                markFailure(pendingMsg, null);
                return true;
            }
            // The not-modified case is reported as a failure carrying the server's description.
            if (ret.isNotModified()) {
                markFailure(pendingMsg, ret.getErrorDescription());
                return true;
            }

            if (ret.isOk()) {
                // The server's copy of the message is read from the "response" field, but only
                // when the API reports success.
                inboxMsg = (InboxInfo) ret.readRootValue("response", InboxInfo.class);
                ret.setSuccessObject(inboxMsg);
                ret.setIsNetworkResponse(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is wrapped in an error response so the toast shows its error
            // description.
            errorMsg = ObjectMappedApiResponse.createWithError(e.getMessage()).getErrorDescription();
            markFailure(pendingMsg, errorMsg);
            return true;
        }

        if (inboxMsg != null) {
            // The server's image is copied onto the local message before it is reported as sent.
            pendingMsg.setImage(inboxMsg.getImage());
            markSuccess(pendingMsg, inboxMsg);
        } else {
            // Reached when the API did not report success or the response field was empty; the
            // parsed error description is toasted.
            markFailure(pendingMsg, ret.getErrorDescription());
        }
        return true;
    }

    /**
     * Unlike the image path, the body is parsed before the status check, so a non-200 reply can
     * still show the server's error description, or its error field when the description is empty.
     */
    private boolean sendTextMessage(final InboxInfo pendingMsg) {
        InboxInfo inboxMsg = null;
        if (!NetworkUtil.hasConnection()) {
            return false;
        }
        final String apiUrl = ApiUrlHelper.expandPath("inbox/session/message");//发送消息
        RequestParams apiParams = new RequestParams();
        apiParams.put("user", pendingMsg.getToUserId());
        apiParams.put("message", pendingMsg.getMsg());
        final HttpResponse response = ApiHttpClient.getInstance().post(apiUrl, apiParams);
        String errorMsg = null;
        if (response == null) {
            //网络不可以或者网络超时等..
            markFailure(pendingMsg, null);
            return true;
        } else {
            HttpEntity loadedEntity = response.getEntity();
            ObjectMappedApiResponse ret = null;
            try {
                ret = ObjectMappedApiResponse.parseResponse(SendMessageService.this, response);
                int statusCode = 0;
                if (response.getStatusLine() != null) {
                    statusCode = response.getStatusLine().getStatusCode();
                }
                if (response.getStatusLine() != null && statusCode != HttpURLConnection.HTTP_OK) {
                    EntityUtils.consume(loadedEntity);
                    SendReport.commonLogReport("SendMessageService 请求返回非200 ,statusLine= " + response.getStatusLine().toString());
                    if (ret != null) {
                        errorMsg = ret.getErrorDescription();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = ret.getError();
                        }
                    }
                    markFailure(pendingMsg, errorMsg);
                    return true;
                }
                if (ret == null) {
                    markFailure(pendingMsg, null);
                    return true;
                }
                if (ret.isNotModified()) {
                    markFailure(pendingMsg, ret.getErrorDescription());
                    return true;
                }

                if (ret.isOk()) {
                    inboxMsg = (InboxInfo) ret.readRootValue("response", InboxInfo.class);
                    ret.setSuccessObject(inboxMsg);
                    ret.setIsNetworkResponse(true);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                errorMsg = ObjectMappedApiResponse.createWithError(e.getMessage()).getErrorDescription();
                markFailure(pendingMsg, errorMsg);
                return true;
            }

            if (inboxMsg != null) {
                pendingMsg.setImage(inboxMsg.getImage());
                markSuccess(pendingMsg, inboxMsg);
            } else {
                markFailure(pendingMsg, ret.getErrorDescription());
            }
        }
        return true;
    }
}
