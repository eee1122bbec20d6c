/*
 * Binds offline-download icons for feed items to the download records kept by OfflineController
 * and the local database. A fixed pool of ten OfflineIconHolder objects is reused round-robin. add
 * binds views and a feed to the next slot and subscribes that holder to OfflineController state
 * changes, which refreshState turns into icon, progress and label changes on the handler's thread.
 * Each holder's click listener drives the download flow: log in, insert and start a download,
 * pause or resume one, or open the detail page once it is done. update re-reads the bound holders'
 * records from the database.
 */
package me.papa.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.enumeration.FeedType;
import me.papa.enumeration.OfflineState;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.CircleProgressView;

public class OfflineIconController {

    private static OfflineIconController instance;
    /**
     * Pool size; once all slots are used, the next add rebinds the holder used by the first.
     */
    public static final int MAX_MUM = 10;
    private ArrayList<OfflineIconHolder> holders;
    /**
     * Next slot to bind; it reaches MAX_MUM and is wrapped at the start of the next add.
     */
    private int currentIndex = 0;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance; onChange refreshes and the delayed animation start run there.
     */
    private Handler handler = new Handler();

    public static OfflineIconController getInstance() {
        if (instance == null) {
            instance = new OfflineIconController();
        }

        return instance;
    }

    private OfflineIconController() {
        // All MAX_MUM holders exist from the start, unbound, and remove keeps the count, so
        // get(currentIndex) stays in range.
        holders = new ArrayList<OfflineIconHolder>(MAX_MUM);
        for (int i = 0; i < MAX_MUM; i++) {
            holders.add(new OfflineIconHolder());
        }
    }

    public void add(Context context, int mode, View root, CircleProgressView offlineIcon,
            TextView offlineState, FeedInfo feedInfo) {
        if (feedInfo != null) {
            // Only mode 1 uses the circular progress ring; other modes switch it off before
            // binding.
            if (mode != 1) {
                offlineIcon.setCircleProgressEnabled(false);
            }
            // Example: after ten adds currentIndex is 10; the next add wraps it to 0, rebinds
            // holder 0 to the new views and feed, and leaves currentIndex at 1.
            currentIndex %= MAX_MUM;
            OfflineIconHolder holder = holders.get(currentIndex);
            holder.setValue(context, mode, root, offlineIcon, offlineState, feedInfo);
            // The holder is subscribed on every bind, including when a reused holder is rebound.
            OfflineController.getInstance().addStateChangeListener(holder);
            currentIndex++;
        }

    }

    public void add(Context context, int mode, View root, CircleProgressView offlineIcon,
            TextView offlineState, PostInfo postInfo) {
        // Wraps the post in a FeedInfo through FeedStore and binds it like any feed.
        add(context, mode, root, offlineIcon, offlineState,
                FeedStore.getInstance().create(postInfo));
    }

    public void add(Context context, View root, CircleProgressView offlineIcon,
            TextView offlineState, FeedInfo feedInfo) {
        // Defaults to mode 0.
        add(context, 0, root, offlineIcon, offlineState, feedInfo);
    }

    public void remove(Context context, PostInfo postInfo) {
        if (postInfo == null) {
            return;
        }
        for (OfflineIconHolder holder : holders) {
            // Removes the first holder bound to this post and appends a fresh one so the pool keeps
            // MAX_MUM slots. The return right after keeps the for-each from iterating the modified
            // list.
            if (postInfo.getId().equals(holder.getPostId())) {
                holders.remove(holder);
                // Because the fresh holder is appended at the end, later holders shift down one
                // index while currentIndex is left unchanged.
                holders.add(new OfflineIconHolder());
                return;
            }
        }
    }

    public void update(Context context) {
        if (holders.size() < 0) {
            return;
        }
        // The loop ends at the first holder with no audio id, whether unbound or bound to a post
        // without audio; holders after it are not refreshed.
        for (OfflineIconHolder holder : holders) {
            if (!TextUtils.isEmpty(holder.getAudioId())) {
                AudioOfflineInfo info = MySqlLiteDataBase.getInstance().queryByAudioId(
                        holder.getAudioId());
                if (info != null) {
                    holder.refreshState(info);
                } else {
                    // A holder whose record is no longer in the database goes back to its normal
                    // icon.
                    holder.resetOffLineIcon();
                }
            } else {
                break;
            }
        }
    }

    /**
     * One reusable binding between a feed item's icon views and its offline record; it also serves
     * as the OfflineController listener for that item.
     */
    private class OfflineIconHolder implements OfflineController.OnStateChangeListener {

        private CircleProgressView progressView;
        private TextView textView;
        private View view;
        private Context context;
        private FeedInfo feedInfo;
        private int normalIcon;
        private int pauseIcon;
        private int doneIcon;
        /**
         * 0, 1 or 2, as used by applyIconsForMode; mode 1 is the circular progress style, and mode
         * 2 keeps its own label colour while downloading or paused.
         */
        private int mode;

        private void refreshState(AudioOfflineInfo audioOfflineInfo) {
            if (audioOfflineInfo == null) {
                return;
            }
            // Events for other posts are ignored, including events that arrive after this holder
            // was rebound to a different feed.
            if (audioOfflineInfo.getPostId().equals(getPostId())) {
                // Any circle view registered for this audio is detached first; only the
                // PROGRESSING case in mode 1 registers progressView again for live progress.
                OfflineController.getInstance().removeCircleView(
                        audioOfflineInfo.getAudioInfo().getId());
                progressView.setHideBound(true);
                // READY and PROGRESSING look the same: mode 1 shows the pause image on the ring,
                // other modes show the download animation, and the label shows the pause string.
                if (audioOfflineInfo.getState() == OfflineState.PROGRESSING.getValue()
                        || audioOfflineInfo.getState() == OfflineState.READY.getValue()) {
                    progressView.setVisibility(View.VISIBLE);
                    if (mode == 1) {
                        progressView.setCircleProgressEnabled(true);
                        progressView.setImageResource(R.drawable.offline_style_pause);
                        if (audioOfflineInfo.getState() == OfflineState.PROGRESSING.getValue()) {
                            OfflineController.getInstance().addDownloadCircleView(
                                    audioOfflineInfo.getAudioInfo(), progressView);
                        }
                        progressView.setHideBound(false);
                    } else {
                        final AnimationDrawable animation = (AnimationDrawable) AppContext
                                .getDrawable(R.drawable.offline_download_anim);
                        progressView.setImageDrawable(animation);
                        // The animation starts 200 ms after being set as the image; an exception
                        // from start is only printed.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    animation.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 200L);
                    }
                    if (textView != null) {
                        if (mode != 2) {
                            textView.setTextColor(AppContext.getContext().getResources()
                                    .getColor(R.color.black_fade));
                        }
                        textView.setText(R.string.offline_downing_pause);
                    }
                } else if (audioOfflineInfo.getState() == OfflineState.PAUSE.getValue()) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setHideBound(true);
                    OfflineController.getInstance().removeCircleView(
                            audioOfflineInfo.getAudioInfo().getId());
                    progressView.setCircleProgressEnabled(false);
                    progressView.setProgress(0f);
                    progressView.setImageResource(pauseIcon);
                    if (textView != null) {
                        if (mode != 2) {
                            textView.setTextColor(AppContext.getContext().getResources()
                                    .getColor(R.color.black_fade));
                        }
                        textView.setText(R.string.offline_downing_pause);
                    }
                } else if (audioOfflineInfo.getState() == OfflineState.DONE.getValue()) {
                    // DONE clears progress and shows doneIcon with a dark gray label; any state
                    // other than the four handled leaves the views as they were, apart from the
                    // hidden bound and the detached circle view.
                    OfflineController.getInstance().removeCircleView(
                            audioOfflineInfo.getAudioInfo().getId());
                    progressView.setHideBound(true);
                    progressView.setProgress(0f);
                    if (mode == 1) {
                        progressView.setCircleProgressEnabled(false);
                    }
                    if (textView != null) {
                        textView.setTextColor(AppContext.getContext().getResources()
                                .getColor(R.color.dark_gray));
                        textView.setText(R.string.offline_done);
                    }
                    progressView.setImageResource(doneIcon);
                }
            }
        }

        /**
         * Returns null when the holder is unbound or any link from feed to post to audio is
         * missing.
         */
        public String getAudioId() {
            if (feedInfo != null && feedInfo.getPost() != null
                    && feedInfo.getPost().getAudio() != null) {
                return feedInfo.getPost().getAudio().getId();
            }
            return null;
        }

        public String getPostId() {
            if (feedInfo != null && feedInfo.getPost() != null) {
                return feedInfo.getPost().getId();
            }
            return null;
        }

        @Override
        public void onChange(final AudioOfflineInfo audioOfflineInfo) {
            // The refresh is posted to handler, so views are changed on its looper thread whatever
            // thread reports the change.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    refreshState(audioOfflineInfo);
                }
            });
        }

        /**
         * Uses normalIcon, so applyIconsForMode must already have run for the current mode.
         */
        public void resetOffLineIcon() {
            progressView.setCircleProgressEnabled(false);
            progressView.setImageResource(normalIcon);
            if (mode == 1) {
                progressView.setBackgroundResource(R.drawable.circle_progress_bg);
            }
        }

        public void setValue(Context context, int mode, View root,
                CircleProgressView offlineIcon, TextView offlineState, final FeedInfo feedInfo) {
            this.view = root;
            this.progressView = offlineIcon;
            this.context = context;
            this.feedInfo = feedInfo;
            this.textView = offlineState;
            this.mode = mode;
            // The listener captures the feed passed in here, not the field, so rebinding this
            // holder does not change which post an earlier listener acts on.
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A logged-out user is sent to login and nothing else happens.
                    if (!AuthHelper.getInstance().isLogined()) {
                        LoginRegisterActivity.showUp(OfflineIconHolder.this.context);
                        return;
                    }
                    AudioOfflineInfo audioOfflineInfo = MySqlLiteDataBase.getInstance()
                            .queryByAudioId(feedInfo.getPost().getAudio().getId());
                    // No record yet: the post is inserted into the offline table. On Wi-Fi the
                    // download starts at once and the icon is refreshed from the new record;
                    // otherwise OfflineController is given a callback that refreshes the icon on
                    // both onDownload and onCancel.
                    if (audioOfflineInfo == null) {
                        if (!NetworkUtil.hasConnection()) {
                            Toaster.toastLong(R.string.error_network_unknown);
                            return;
                        } else if (MySqlLiteDataBase.getInstance().insert(feedInfo.getPost())) {// 插入表成功
                            if (NetworkUtil.isWiFi()) {
                                OfflineController.getInstance().notifyDataChanged();// 开始下载
                                audioOfflineInfo = MySqlLiteDataBase.getInstance().queryByAudioId(
                                        feedInfo.getPost().getAudio().getId());
                                refreshState(audioOfflineInfo);
                            } else {
                                OfflineController.getInstance().tryNotificationDataChange(
                                        OfflineIconHolder.this.context,
                                        getAudioId(), new OfflineController.CallBack() {

                                            @Override
                                            public void onDownload(
                                                    AudioOfflineInfo audioOfflineInfo) {
                                                refreshState(audioOfflineInfo);
                                            }

                                            @Override
                                            public void onCancel(AudioOfflineInfo audioOfflineInfo) {
                                                refreshState(audioOfflineInfo);
                                            }
                                        });
                            }
                            // When this insert leaves exactly one offline item, a synchronous
                            // local broadcast with the action_bar_updated action is sent.
                            if (MySqlLiteDataBase.getInstance().getOfflineCount() == 1) {
                                LocalBroadcastManager.getInstance(OfflineIconHolder.this.context)
                                        .sendBroadcastSync(
                                        new Intent("me.papa.service.action_bar_updated"));
                            }
                        } else {
                            Toaster.toastLong(R.string.failed_to_add_offline);
                        }
                    } else {
                        // Existing record: a READY or PROGRESSING download is stopped, a paused
                        // one is set to PROGRESSING, saved and restarted, and a finished one puts
                        // the feed into FeedStore and opens FeedDetailFragment for its post.
                        if (audioOfflineInfo.getState() == OfflineState.PROGRESSING.getValue()
                                || audioOfflineInfo.getState() == OfflineState.READY.getValue()) {
                            OfflineController.getInstance().stop(audioOfflineInfo);
                            refreshState(audioOfflineInfo);
                        } else if (audioOfflineInfo.getState() == OfflineState.PAUSE.getValue()) {
                            audioOfflineInfo.setState(OfflineState.PROGRESSING.getValue());
                            MySqlLiteDataBase.getInstance().update(audioOfflineInfo);
                            OfflineController.getInstance().notifyDataChanged();// 开始下载
                            refreshState(audioOfflineInfo);
                        } else if (audioOfflineInfo.getState() == OfflineState.DONE.getValue()) {

                            Bundle bundle = new Bundle();
                            FeedStore.getInstance().put(feedInfo);
                            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID",
                                    feedInfo.getPost().getId());
                            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE",
                                    FeedType.Post.getValue());
                            FragmentUtils.navigateToPostActivity(OfflineIconHolder.this.context,
                                    new FeedDetailFragment(), bundle);
                        }

                    }

                }
            };
            // With a root view the whole row is clickable; without one, the listener goes on the
            // icon and the label, so offlineState must then be non-null.
            if (this.view != null) {
                this.view.setOnClickListener(clickListener);
            } else {
                offlineIcon.setOnClickListener(clickListener);
                offlineState.setOnClickListener(clickListener);
            }
            // Must run before resetOffLineIcon, which reads normalIcon.
            applyIconsForMode();
            resetOffLineIcon();
            progressView.setProgress(0f);
            progressView.setTag(getAudioId());
            // Restores the saved download state for the newly bound feed; this requires the post
            // and its audio to be non-null.
            AudioOfflineInfo audioOfflineInfo = MySqlLiteDataBase.getInstance().queryByAudioId(
                    this.feedInfo.getPost().getAudio().getId());
            if (audioOfflineInfo != null) {
                refreshState(audioOfflineInfo);
            }

        }

        // picks the normal, pause and done icons for the current mode
        private void applyIconsForMode() {
            // There is no default branch, so a mode outside 0 to 2 keeps the icons from this
            // holder's previous binding, or 0 if it was never bound.
            switch (mode) {
                case 0:
                    normalIcon = R.drawable.feed_post_offline_normal;
                    pauseIcon = R.drawable.feed_post_offline_normal;
                    doneIcon = R.drawable.icon_download_dary;
                    break;
                case 1:
                    normalIcon = R.drawable.circleprogress_offline;
                    pauseIcon = R.drawable.circleprogress_offline_pause;
                    doneIcon = R.drawable.circleprogress_offline_done;
                    break;
                case 2:
                    normalIcon = R.drawable.icon_download_dary;
                    pauseIcon = R.drawable.icon_download_dary;
                    doneIcon = R.drawable.icon_download_dary;
                    break;
            }
        }
    }

}
