/*
 * Keeps the in-memory queue of outgoing InboxInfo messages, shared through one lazily created
 * instance. Callers add messages, and checkQueue starts SendMessageService only while no message
 * is in flight. The service pulls a message with getTask, which counts it as pending, and reports
 * back through sendSuccess or sendFailure. Those calls release the count and call checkQueue
 * again, so messages go out one at a time. Results are posted to a Handler and reach the single
 * registered callback on that Handler's thread.
 */
package me.papa.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.papa.model.InboxInfo;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;

public class SendMessageController {
    /**
     * Queue order decides which message is sent next. Entries leave only through sendSuccess,
     * remove or deleteSession, so failed messages stay listed.
     */
    private List<InboxInfo> messageQueue = new ArrayList<InboxInfo>();
    private Handler handler = null;
    /**
     * Counts messages handed out by getTask but not yet reported. Both getTask and checkQueue
     * allow new work only while it is below 1.
     */
    private static final AtomicInteger pendingCount = new AtomicInteger(0);
    private SendMessagCallBack callBack;
    private static SendMessageController instance;

    public static SendMessageController getInstance() {
        if (instance == null) {
            instance = new SendMessageController();
        }
        return instance;
    }

    private SendMessageController() {
        // A Handler built without a Looper binds to the Looper of the calling thread, so the first
        // getInstance call fixes the thread on which callbacks and toasts run.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Codes: 1 means success, with both messages in the Bundle; 2 means failure,
                    // with the message in obj; 3 means a new-message notice.
                    case 1:
                        Bundle bundle = msg.getData();
                        // The callback is read when the message is delivered, so results that
                        // arrive while none is registered are dropped.
                        if (callBack != null) {
                            callBack.onSuccess((InboxInfo) bundle.getSerializable("KEY_PENDINGMSG"), (InboxInfo) bundle.getSerializable("KEY_INBOX_MSG"));
                        }
                        break;
                    case 2:
                        if (callBack != null) {
                            callBack.onFailure((InboxInfo) msg.obj);
                        }
                        break;
                    case 3:
                        if (callBack != null) {
                            callBack.onNotifyNewMessage();
                        }
                        break;
                }
            }
        };
    }

    public void setSendMessagCallBack(SendMessagCallBack callBack) {
        this.callBack = callBack;
    }

    public void add(int location, InboxInfo msg) {
        // Removing first, by InboxInfo.equals, moves an already queued message to location instead
        // of listing it twice; location indexes the list after that removal.
        messageQueue.remove(msg);
        msg.setId(System.currentTimeMillis() + "");
        messageQueue.add(location, msg);
        checkQueue();
    }

    public void add(InboxInfo msg) {
        // The current time in milliseconds serves as a local id until markSuccess replaces it with
        // the server's id.
        msg.setId(System.currentTimeMillis() + "");
        messageQueue.remove(msg);
        messageQueue.add(msg);
        checkQueue();
    }

    public void remove(InboxInfo msg) {
        messageQueue.remove(msg);
    }

    public void notifyNewMessage() {
        handler.sendEmptyMessage(3);
    }

    public void checkQueue() {
        if (pendingCount.get() < 1 && messageQueue.size() > 0) {
            SendMessageService.start();
        }
    }


    public void deleteSession(String userId) {
        // Walking backwards keeps the indexes of unvisited entries valid while entries are
        // removed.
        for (int i = messageQueue.size() - 1; i >= 0; i--) {
            if (StringUtils.equals(userId, messageQueue.get(i).getToUserId())) {
                messageQueue.remove(i);
            }
        }
    }

    public List<InboxInfo> getPendSendMessages(String sessionId) {
        String userId = AuthHelper.getInstance().getUserId();
        List<InboxInfo> matchMessage = new ArrayList<>();
        for (InboxInfo inboxInfo : messageQueue) {
            // Only messages sent by the current user to this session's user match; each queued
            // message needs a non-null sender.
            if (StringUtils.equals(sessionId, inboxInfo.getToUserId()) && StringUtils.equals(userId, inboxInfo.getSender().getId())) {
                matchMessage.add(inboxInfo);
            }
        }
        return matchMessage;
    }

    /**
     * 获得发送消息
     */
    public InboxInfo getTask() {
        // Only messages in Sending status are eligible, so failed ones are skipped without being
        // removed. The result is null when a message is already in flight or none is eligible.
        if (pendingCount.get() < 1 && messageQueue.size() > 0) {
            for (int i = 0; i < messageQueue.size(); i++) {
                InboxInfo inboxInfo = messageQueue.get(i);
                if (inboxInfo.getSendMessageStatus() == InboxInfo.SendMessageStatus.Sending) {
                    pendingCount.getAndIncrement();
                    return inboxInfo;
                }
            }
        }
        return null;
    }

    /**
     * @param msg           本地消息模板
     * @param serverMessage 服务器返回的消息模板
     */
    public void sendSuccess(InboxInfo msg, InboxInfo serverMessage) {
        pendingCount.getAndDecrement();
        // Clamping at zero matters: at -1, getTask could raise the count to 0 and still pass the
        // below-1 check, allowing two messages in flight.
        if (pendingCount.get() < 0) {
            pendingCount.set(0);
        }
        messageQueue.remove(msg);
        Message message = Message.obtain();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_PENDINGMSG", msg);//本地消息模板用来定位UI的位置等属性
        bundle.putSerializable("KEY_INBOX_MSG", serverMessage);
        message.setData(bundle);
        handler.sendMessage(message);
        checkQueue();
    }

    public void sendFailure(final InboxInfo msg, final String errorMessage) {
        pendingCount.getAndDecrement();
        if (pendingCount.get() < 0) {
            pendingCount.set(0);
        }
        Message message = Message.obtain();
        message.what = 2;
        message.obj = msg;
        handler.sendMessage(message);
        if (!TextUtils.isEmpty(errorMessage)) {
            // Posting the toast runs it on the Handler's thread instead of the service's worker
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toaster.toastShort(errorMessage);
                }
            });
        }
        checkQueue();
    }

    public interface SendMessagCallBack {
        void onSuccess(InboxInfo localMessage, InboxInfo serverMessage);

        void onNotifyNewMessage();

        void onFailure(InboxInfo failureMessage);
    }
}
