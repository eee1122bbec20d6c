/*
 * Queued by the main activity after a return from publishing, it runs when the thread's message
 * queue next goes idle and sends the finish-publish broadcast locally and synchronously. Returning
 * false removes the handler, so it fires only once.
 */
package me.papa.activity;

import android.content.Intent;
import android.os.MessageQueue;
import android.support.v4.content.LocalBroadcastManager;

import me.papa.AppContext;

final class MainFragmentActivity$FinishPublishIdleHandler implements MessageQueue.IdleHandler {
    final MainFragmentActivity activity;
    
    MainFragmentActivity$FinishPublishIdleHandler(MainFragmentActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean queueIdle() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(AppContext.getContext());
        Intent intent = new Intent("me.papa.finish_publish");
        broadcastManager.sendBroadcastSync(intent);
        return false;
    }
}
