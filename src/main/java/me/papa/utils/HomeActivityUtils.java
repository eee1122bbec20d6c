package me.papa.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import me.papa.AppContext;
import me.papa.Configure;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.BindInfoRequest;
import me.papa.api.request.CountRequest;
import me.papa.api.request.ProfileRequest;
import me.papa.home.activity.HomeActivity;
import me.papa.model.BindInfo;
import me.papa.model.CountInfo;
import me.papa.model.ProfileInfo;
import me.papa.model.UserInfo;
import me.papa.service.AudioProgressStoreService;
import me.papa.service.AuthHelper;
import me.papa.service.AutoClearCacheService;
import me.papa.service.UpdateDataService;

/**
 * Home-screen helpers. The static method is the only one usable without an instance. The count
 * request guard and count listener are per instance, so each caller should keep one instance.
 */
public class HomeActivityUtils {

    public static final String ACTION_FINISH_OTHERS = "me.papa.HomeActivityUtils.finish.others";

    /**
     * Brings up HomeActivity with the given extras, then tells other screens to close.
     */
    public static void showAndClearAll(Context context, Bundle extras) {
        Intent intent = new Intent(context, HomeActivity.class);
        // CLEAR_TOP pops any activities stacked above an existing HomeActivity instead of adding a
        // second copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // sendBroadcastSync runs the registered receivers on this thread before returning. Screens
        // listening for ACTION_FINISH_OTHERS can therefore finish as soon as the home start has
        // been requested.
        context.startActivity(intent);
        // send finish others broadcast
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcastSync(new Intent(
                ACTION_FINISH_OTHERS));
    }

    public void checkUpdate(Context context) {
        Updater updater = new Updater(context);
        if (updater.shouldShowUpdateDialog()) {
            updater.showUpdateDialog();
        }

    }

    public void checkUserIsLogin(Context context) {
        if (!AuthHelper.getInstance().isLogined()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("me.papa.intent.action.RELOGIN"));
        }
    }

    public void fetchBindInfo(FragmentActivity activity) {

        // Asks the server only while any of the four binding statuses is still empty. Once all
        // four are known, this does nothing.
        if (TextUtils.isEmpty(Variables.getBindSinaStatus()) || TextUtils.isEmpty(Variables.getBindQQStatus())
                || TextUtils.isEmpty(Variables.getBindRenrenStatus())
                || TextUtils.isEmpty(Variables.getBindMobileStatus())) {
            new BindInfoRequest(activity, activity.getSupportLoaderManager(), new BindInfoCallback()).perform();
        }
    }

    private boolean countRequesting;

    /**
     * At most one count request is in flight. A second call while one is running starts nothing,
     * but it still replaces the listener. The running request's result then goes to the newest
     * listener.
     */
    public void fetchCount(Context context, LoaderManager loaderManager, MessageCountListener countListener) {
        this.countListener = countListener;
        if (!countRequesting) {
            new CountRequest(context, loaderManager, new CountCallback()).perform(Preferences.getInstance()
                    .getLatestFeedId(), Preferences.getInstance().getLatestActivityFeedId());
        }
    }

    public void fetchCurrentUser(FragmentActivity activity) {
        UserInfo user = AuthHelper.getInstance().getCurrentUser();
        // A profile request is made only when a user id exists and the cached user is missing or
        // has no register source.
        if ((user == null || TextUtils.isEmpty(user.getRegisterSource()))
                && !TextUtils.isEmpty(AuthHelper.getInstance().getUserId())) {
            new ProfileRequest(activity, activity.getSupportLoaderManager(), new ProfileCallback()).perform();
        }
    }

    /**
     * Runs the cache-clear service at most once per configured version. For example, with a
     * configured version of 3 and a stored value of 0, it clears and stores 4. The next launch
     * compares 4 <= 3, so it skips until the configured version reaches 4.
     */
    public void forceClearCache() {
        int version = Configure.getForceClearCache();
        if (Preferences.getInstance().getForceClearCache() <= version) {
            Preferences.getInstance().saveForceClearCache(version + 1);
            Intent intent = new Intent(AppContext.getContext(), AutoClearCacheService.class);
            intent.putExtra("clear_old", true);
            AppContext.getContext().startService(intent);
        }
    }

    public void initTabStyle(int id, ViewGroup discoveryTab, ViewGroup selfTab) {
        // Any other id leaves both tabs' selected state unchanged.
        switch (id) {
            case R.id.home_discovery:
                discoveryTab.setSelected(true);
                selfTab.setSelected(false);
                break;
            case R.id.home_self:
                discoveryTab.setSelected(false);
                selfTab.setSelected(true);
                break;
        }
    }

    public void loadAudioProgress() {
        AudioProgressStoreService.start(100);
    }

    public void updateContact() {
        // new Handler() attaches to the calling thread's Looper. This must therefore be called
        // from a thread that has one, such as the main thread. The service starts 5 seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppContext.getContext(), UpdateDataService.class);
                AppContext.getContext().startService(intent);
            }
        }, 5000);
    }

    private MessageCountListener countListener;

    /**
     * Copies the server counts into Variables, then forwards them to whichever listener was set
     * last.
     */
    private class CountCallback extends AbstractApiCallbacks<CountInfo> {

        @Override
        protected void onSuccess2(CountInfo result) {
            int msgCountTimeline = result.getTimeline();
            int msgCountRss = result.getRssfeed();
            int msgCountSuggest = result.getSuggest();
            int msgCountMessage = result.getMessage();
            int msgCountFollower = result.getFollower();
            int msgCountPm = result.getPm();
            int msgCountGift = result.getGift();
            int msgCountActivitytimeline = result.getActivitytimeline();
            Variables.setMsgCountTimeline(msgCountTimeline);
            Variables.setMsgCountRss(msgCountRss);
            Variables.setMsgCountMessage(msgCountMessage);
            Variables.setMsgCountPm(msgCountPm);
            Variables.setMsgCountSuggest(msgCountSuggest);
            Variables.setMsgCountFollower(msgCountFollower);
            Variables.setMsgCountPm(msgCountPm);
            Variables.setMsgCountGift(msgCountGift);
            Variables.setMsgCountActivitytimeline(msgCountActivitytimeline);
            if (countListener != null) {
                // The argument order follows the interface (timeline, rss, message, pm, gift,
                // suggest, follower, activity timeline), not the order the getters were read in.
                countListener.onSuccess(msgCountTimeline, msgCountRss, msgCountMessage, msgCountPm, msgCountGift,
                        msgCountSuggest, msgCountFollower,msgCountActivitytimeline);
            }
        }

        @Override
        public void onRequestStart() {
            // Set here and cleared in onRequestFinished, so fetchCount's guard covers the whole
            // request lifetime.
            countRequesting = true;
            super.onRequestStart();
        }

        @Override
        public void onRequestFinished() {
            countRequesting = false;
            super.onRequestFinished();
        }
    }

    private class BindInfoCallback extends AbstractApiCallbacks<BindInfo> {

        /**
         * Only statuses present in the response are stored. A missing one stays empty, so
         * fetchBindInfo will request again next time.
         */
        @Override
        protected void onSuccess2(BindInfo result) {
            if (result != null) {
                if (result.getWeibo() != null) {
                    Variables.setBindSinaStatus(result.getWeibo().getStatus());
                }
                if (result.getQQconnect() != null) {
                    Variables.setBindQQStatus(result.getQQconnect().getStatus());
                }
                if (result.getMobile() != null) {
                    Variables.setBindMobileStatus(result.getMobile().getStatus());
                }
                if (result.getRenren() != null) {
                    Variables.setBindRenrenStatus(result.getRenren().getStatus());
                }
            }
        }
    }

    private class ProfileCallback extends AbstractApiCallbacks<ProfileInfo> {

        @Override
        protected void onSuccess2(ProfileInfo result) {
            if (result != null && result.getUser() != null) {
                AuthHelper.getInstance().saveCurrentUser(result.getUser());
            }
        }
    }

    public interface MessageCountListener {

        public void onSuccess(int timeline, int rssfeed, int message, int pm, int gift, int suggest, int follower, int feedActivity);
    }
}
