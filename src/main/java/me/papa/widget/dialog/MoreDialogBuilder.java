/*
 * Builds a bottom-anchored action sheet for one post and runs the actions picked from it: offline
 * download, gift, delete, pinning, recommending, filtering and reporting. A caller constructs it
 * with a fragment and a feed, sets the channel, channel type and profile flag through the setters,
 * and then calls create(). create() decides which buttons are visible from the login state, post
 * ownership, editor authority and channel type, counts them in buttonCount, and sizes the row to
 * fit. Click handlers send API requests whose callbacks toast, flip flags on the shared post,
 * record ids in Variables and notify updateListener. The download button mirrors the post's
 * offline row in MySqlLiteDataBase and follows later changes through an OfflineController
 * listener, which is removed on cancel or dismiss.
 */
package me.papa.widget.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.callback.PostDeleteCallbacks;
import me.papa.api.request.DeletePostRequest;
import me.papa.api.request.MoreFilterPostRequest;
import me.papa.api.request.MoreRecommendPostRequest;
import me.papa.api.request.MoreUnRecommendPostRequest;
import me.papa.api.request.ReportPostRequest;
import me.papa.api.request.TopChannelPostRequest;
import me.papa.api.request.TopProfilePostRequest;
import me.papa.controller.OfflineController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.enumeration.ChannelType;
import me.papa.enumeration.OfflineState;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.GiftHolderFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.OnDeletePostListener;
import me.papa.listener.PostUpdateListener;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.ChannelAuthorityInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;

public class MoreDialogBuilder {

    /**
     * Created once in the constructor, and create() returns this same instance, so calling
     * create() again reconfigures the same views rather than building a new sheet.
     */
    private final BaseDialog dialog;
    /**
     * Supplies the activity for dialogs and requests, the LoaderManager every API request is
     * given, the handler used for offline state updates, and the context for analytics events.
     */
    private BaseFragment fragment;

    /**
     * Notified after a successful profile pin toggle and exposed as a delete listener through
     * getOnDeletePostListener; it may stay null, and every call site checks for that.
     */
    private PostUpdateListener updateListener;
    private FeedInfo feed;
    private FeedInfo origFeed;
    /**
     * Taken from the feed when the feed is non-null. create() and most click handlers dereference
     * it without a check, so a feed carrying a post must be set before create() is called.
     */
    private PostInfo post;
    /**
     * Equal to CHANNEL_HOT means the post counts as already recommended in the current channel. It
     * defaults to CHANNEL_NEW, and a successful unrecommend resets it to that value.
     */
    private int channelType = ChannelType.CHANNEL_NEW.getValue();
    /**
     * Only matters together with ownership: the profile pin button is shown just for the author's
     * own post when this is true.
     */
    private boolean fromProfile;
    /**
     * A null or empty channel means no channel editor authority, which hides the filter and
     * channel pin buttons. It is also the channel id sent with the filter, channel pin and
     * unrecommend requests.
     */
    private String channel;
    /**
     * A report category from 1 to 4, equal to the chosen list index plus one. It is reset to 1
     * each time the report dialog opens.
     */
    private int reportType;
    /**
     * Number of visible action buttons. create() seeds it with 1, each update method adds one for
     * every button it makes visible, and create() then uses the total to pick the sizing rule.
     */
    private int buttonCount;
    /**
     * Non-null only while registered with OfflineController. registerStateListener checks it to
     * avoid adding a second listener, and unregisterStateListener clears it.
     */
    private OfflineController.OnStateChangeListener stateChangeListener;

    private ViewGroup rootPanel;
    private HorizontalScrollView scrollView;
    private ViewGroup downloadContainer;
    private ImageView downloadIcon;
    private TextView downloadText;
    private TextView giftButton;
    private TextView deleteButton;
    private TextView profileTopButton;
    private TextView channelTopButton;
    private TextView reportButton;
    private TextView recommendButton;
    private TextView filterButton;
    private TextView doneButton;

    /**
     * A deleted post is an update too: the update listener hears of it (PostDeleteCallbacks).
     */
    public OnDeletePostListener getOnDeletePostListener() {
        return updateListener == null ? null : updateListener::onPostUpdate;
    }

    public void setOrigFeed(FeedInfo feed) {
        this.origFeed = feed;
    }

    /**
     * The fragment must be attached, since its activity is used right away to build the dialog and
     * inflate the layout. All view lookups and click bindings happen here, but visibility and
     * sizing wait until create().
     */
    public MoreDialogBuilder(BaseFragment fragment, FeedInfo feed, FeedInfo origFeed) {
        dialog = new BaseDialog(fragment.getActivity(), R.style.papaMoreDialog);
        this.fragment = fragment;
        this.feed = feed;
        this.origFeed = origFeed;
        if (this.feed != null) {
            this.post = this.feed.getPost();
        }
        dialog.setContentView(LayoutInflater.from(fragment.getActivity()).inflate(
                R.layout.layout_dialog_more, null));
        // Bottom gravity makes the dialog window open as a sheet along the lower edge of the
        // screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        rootPanel = (ViewGroup) dialog.findViewById(R.id.root_panel);
        scrollView = (HorizontalScrollView) dialog.findViewById(R.id.scroll_view);
        downloadContainer = (ViewGroup) dialog.findViewById(R.id.download);
        downloadText = (TextView) dialog.findViewById(R.id.download_text);
        downloadIcon = (ImageView) dialog.findViewById(R.id.download_icon);
        giftButton = (TextView) dialog.findViewById(R.id.send_gift);
        deleteButton = (TextView) dialog.findViewById(R.id.delete);
        profileTopButton = (TextView) dialog.findViewById(R.id.profile_top);
        channelTopButton = (TextView) dialog.findViewById(R.id.channel_top);
        reportButton = (TextView) dialog.findViewById(R.id.report);
        recommendButton = (TextView) dialog.findViewById(R.id.recommend);
        filterButton = (TextView) dialog.findViewById(R.id.filter);
        doneButton = (TextView) dialog.findViewById(R.id.done);

        // The handlers read the builder's fields only when clicked, so setters called after
        // construction still affect what a click does.
        bindClickListeners();
        // Back-press or outside-touch cancellation does not go through dismiss(), so the offline
        // listener has to be removed here as well.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                unregisterStateListener();
            }
        });
    }


    /**
     * Maps a display code to the icon, text colour, label and enabled state of the download
     * button. Codes 1 and 2 both show the animated progress icon, 3 shows the pause icon with the
     * plain download label, and 4 shows the finished icon and disables the container so taps are
     * ignored. Code 0 and any other value, including the -1 that updateDownloadButton passes, fall
     * through to the idle download look. The returned builder is not used by its callers.
     */
    private MoreDialogBuilder updateDownloadState(int state) {
        switch (state) {
            case 1:
            case 2:
                downloadContainer.setEnabled(true);
                AnimationDrawable drawable = null;
                // The cast requires the resource to be an animation drawable. A fresh drawable is
                // fetched on each call and started only after it is attached to the icon.
                drawable = (AnimationDrawable) AppContext.getDrawable(R.drawable.more_download_anim);
                downloadIcon.setImageDrawable(drawable);
                downloadText.setTextColor(AppContext.getColor(R.color.dark_gray));
                downloadText.setText(R.string.offline_progress);
                drawable.start();
                break;
            case 3:
                downloadContainer.setEnabled(true);
                downloadIcon.setImageResource(R.drawable.more_download_pause);
                downloadText.setTextColor(AppContext.getColor(R.color.black_fade));
                downloadText.setText(R.string.download);
                break;
            case 4:
                downloadContainer.setEnabled(false);
                downloadIcon.setImageResource(R.drawable.more_download_finish);
                downloadText.setTextColor(AppContext.getColor(R.color.dark_gray));
                downloadText.setText(R.string.offline_done);
                break;
            case 0:
            default:
                downloadContainer.setEnabled(true);
                downloadIcon.setImageResource(R.drawable.more_download_icon);
                downloadText.setTextColor(AppContext.getColor(R.color.black_fade));
                downloadText.setText(R.string.download);
                break;
        }
        return this;
    }

    /**
     * Clearing the field after removal lets a later registerStateListener add a new listener. A
     * second call does nothing because it sees null.
     */
    private void unregisterStateListener() {
        if (this.stateChangeListener != null) {
            OfflineController.getInstance().removeStateChangeListener(
                    this.stateChangeListener);
            this.stateChangeListener = null;
        }
    }

    /**
     * Generic two-button confirmation. Cancel only closes this dialog, so any work has to live in
     * the positive listener that the caller passes in.
     */
    private void showConfirmDialog(int titleRes, int msgRes, DialogInterface.OnClickListener l) {
        new PapaDialogBuilder(fragment.getActivity())
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(R.string.ok, l)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Shown before a download starts or resumes off Wi-Fi. The cancel button gets no listener, so
     * nothing starts unless the download button is chosen.
     */
    private void showOfflineContinueDialog(DialogInterface.OnClickListener l) {
        new PapaDialogBuilder(fragment.getActivity())
                .setTitle(R.string.prompt)
                .setMessage(R.string.prompt_offline_continue)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.download, l)
                .create().show();
    }

    /**
     * Calls the controller's updateAllToWait and cancelAllTasks before inserting a download row
     * for the post. Only a successful insert notifies the controller and refreshes the button; a
     * failed insert shows a long toast instead.
     */
    private void startDownload(String audioId) {
        OfflineController.getInstance().updateAllToWait();
        OfflineController.getInstance().cancelAllTasks();
        boolean inserted = MySqlLiteDataBase.getInstance().insertDownload(post);
        if (inserted) {
            OfflineController.getInstance().notifyDataChanged();
            // insertDownload returns only a boolean, so the stored row is read back by audio id to
            // get its state for the button.
            AudioOfflineInfo info = MySqlLiteDataBase.getInstance().queryByAudioId(audioId);
            if (info != null) {
                updateDownloadButton(info);
            }
        } else {
            Toaster.toastLong(R.string.failed_to_add_offline);
        }
    }

    /**
     * Marks the row PROGRESSING, saves it and notifies the controller. Refreshing from the same
     * object then maps PROGRESSING to display code 1, the animated icon.
     */
    private void resumeDownload(AudioOfflineInfo audioOfflineInfo) {
        audioOfflineInfo.setState(OfflineState.PROGRESSING.getValue());
        MySqlLiteDataBase.getInstance().update(audioOfflineInfo);
        OfflineController.getInstance().notifyDataChanged();
        updateDownloadButton(audioOfflineInfo);
    }

    /**
     * True selects the untop label, false the plain top label.
     */
    private void updateProfileTopText(boolean isProfileUnTop) {
        profileTopButton.setText(AppContext.getString(
                isProfileUnTop ? R.string.untop : R.string.top));
    }

    private void bindClickListeners() {
        downloadContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users get the login screen instead of a download, and only while the
                // fragment still has an activity.
                if (AuthHelper.getInstance().isLogined()) {
                    toggleDownload();
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment,
                            "c_more_download");
                } else if (fragment.getActivity() != null) {
                    LoginRegisterActivity.showUp(fragment.getActivity());
                }
            }
        });

        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gift screen receives type 0, the post id and position 0 under these keys, so
                // the post must be non-null when the button is tapped.
                Bundle extras = new Bundle();
                extras.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE", 0);
                extras.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID",
                        post.getId());
                extras.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_POSITION", 0);
                FragmentUtils.navigateToInNewActivity(fragment.getActivity(),
                        new GiftHolderFragment(), extras);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment,
                        "c_more_delete");
                // The sheet is dismissed right after the confirmation is shown, so the delete
                // request is sent only from that dialog's OK button, after the sheet is gone.
                showConfirmDialog(R.string.delete, R.string.post_delete_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                new DeletePostRequest(fragment.getActivity(),
                                        fragment.getLoaderManager(),
                                        new PostDeleteCallbacks(MoreDialogBuilder.this, post))
                                        .perform(post.getId());
                            }
                        });
                dismiss();
            }
        });

        profileTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment,
                        "c_more_top_profile");
                // The request is sent before the sheet closes. Its callback later updates the
                // shared post and the now hidden label.
                requestProfileTop();
                dismiss();
            }
        });

        channelTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment,
                        "c_more_top_channel");
                requestChannelTop();
                dismiss();
            }
        });

        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses channel authority, not the global editor flag that decides the button's
                // visibility. For example, a HOT channel type with authority for a non-empty
                // channel sends an unrecommend straight away. An empty channel gives isEditor
                // false, so the channel picker opens even for a HOT post.
                boolean recommended = channelType == ChannelType.CHANNEL_HOT.getValue();
                boolean isEditor = !TextUtils.isEmpty(channel) ? Variables.hasAuthority(channel)
                        : false;
                if (isEditor && recommended) {
                    new MoreUnRecommendPostRequest(fragment.getActivity(),
                            fragment.getLoaderManager(),
                            new PostUnRecommendCallbacks(post))
                            .perform(channel, post.getId());
                } else {
                    showChannelRecommendDialog();
                }
                dismiss();
            }
        });

        // Unlike the other actions, this leaves the sheet open under the confirmation dialog.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users are sent to the report dialog and the sheet closes; otherwise
                // the login screen opens if an activity is available.
                if (AuthHelper.getInstance().isLogined()) {
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment,
                            "c_more_report");
                    showReportDialog();
                    dismiss();
                } else if (fragment.getActivity() != null) {
                    LoginRegisterActivity.showUp(fragment.getActivity());
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Used for channels that allow a summary. The text typed into the edit dialog is sent with the
     * recommend request, and cancel only closes the dialog.
     */
    private void showRecommendEditDialog(final String channelName) {
        final EditDialogBuilder editDialog = new EditDialogBuilder(fragment.getActivity());
        editDialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MoreRecommendPostRequest(fragment.getActivity(),
                        fragment.getLoaderManager(), new PostRecommendCallbacks())
                        .perform(channelName, post.getId(), editDialog.getSummary());
                editDialog.dismiss();
            }
        }).setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Handles three cases. Logged-out users see an idle button whose tap leads to login. A post
     * without audio hides the button. Otherwise the offline row decides the display code: missing
     * or READY gives 0, PROGRESSING 1, WAIT 2, PAUSE 3, DONE with the file present 4, and anything
     * else, such as DONE with a missing file, gives -1 and falls back to the idle look. Each
     * visible case adds one to buttonCount.
     */
    private void updateDownloadButton(AudioOfflineInfo offlineInfo) {
        if (!AuthHelper.getInstance().isLogined()) {
            downloadContainer.setVisibility(View.VISIBLE);
            ++buttonCount;
            updateDownloadState(0);
        } else if (isAudioEmpty()) {
            downloadContainer.setVisibility(View.GONE);
            updateDownloadState(-1);
        } else {
            downloadContainer.setVisibility(View.VISIBLE);
            ++buttonCount;
            String audioId = post.getAudio().getId();
            // Callers that already hold the row, such as the state listener or startDownload, pass
            // it in so the database query is skipped.
            if (offlineInfo == null) {
                offlineInfo = MySqlLiteDataBase.getInstance()
                        .queryByAudioId(audioId);
            }
            if (offlineInfo == null
                    || offlineInfo.getState() == OfflineState.READY.getValue()) {
                updateDownloadState(0);
            } else if (offlineInfo.getState() == OfflineState.PROGRESSING
                    .getValue()) {
                updateDownloadState(1);
            } else if (offlineInfo.getState() == OfflineState.WAIT.getValue()) {
                updateDownloadState(2);
            } else if (offlineInfo.getState() == OfflineState.PAUSE.getValue()) {
                updateDownloadState(3);
            } else if (offlineInfo.getState() == OfflineState.DONE.getValue()
                    && !offlineInfo.isMissing()) {
                updateDownloadState(4);
            } else {
                updateDownloadState(-1);
            }
            // Registration happens only for a logged-in user and a post with audio. Repeated
            // refreshes reuse the existing listener.
            registerStateListener();
        }
    }

    /**
     * True selects the untop label; false selects the channel-specific top label rather than the
     * profile one.
     */
    private void updateChannelTopText(boolean isChannelUnTop) {
        channelTopButton.setText(AppContext.getString(
                isChannelUnTop ? R.string.untop : R.string.channel_top));
    }

    /**
     * The positive button closes the confirmation itself before sending the filter request for
     * this channel and post. The result is handled by the same PostDeleteCallbacks as a delete.
     */
    private void showFilterDialog() {
        showConfirmDialog(R.string.filter_title, R.string.filter_post_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        new MoreFilterPostRequest(fragment.getActivity(),
                                fragment.getLoaderManager(),
                                new PostDeleteCallbacks(MoreDialogBuilder.this, post))
                                .perform(channel, post.getId());
                    }
                });
    }

    /**
     * Toggles the post's pin in the current channel. The overridden isTop returns the opposite of
     * the current flag, so the request asks to pin an unpinned post and to unpin a pinned one. For
     * example, with isChannelTop false, isTop is true; on success the toast says top_success, the
     * label becomes untop, the flag becomes true and setChannelTopPostId records the id.
     */
    private void requestChannelTop() {
        Bundle extras = new Bundle();
        extras.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID",
                post.getId());

        TopChannelPostRequest request = new TopChannelPostRequest(
                fragment.getActivity(), fragment.getLoaderManager(),
                new AbstractApiCallbacks<String>() {
                    @Override
                    protected void onSuccess2(String result) {
                        // The toast and label are computed from the flag before it is flipped, so
                        // both describe the change just made.
                        PostInfo postInfo = post;
                        Toaster.toastShort(postInfo.isChannelTop() ? R.string.top_cancel_success
                                : R.string.top_success);
                        updateChannelTopText(!postInfo.isChannelTop());
                        if (postInfo.isChannelTop()) {
                            postInfo.setChannelTop(false);
                            Variables.setChannelUnTopPostId(postInfo.getId());
                        } else {
                            postInfo.setChannelTop(true);
                            Variables.setChannelTopPostId(postInfo.getId());
                        }
                    }

                    @Override
                    protected void onResponse(ApiResponse<String> result) {
                        ResponseMessage.show(result);
                    }
                }) {
            @Override
            public boolean isTop() {
                return !post.isChannelTop();
            }
        };
        request.perform(channel, post.getId());
    }

    /**
     * The post is put into FeedStore before the request is sent. The profile pin then uses the
     * same inverse-flag scheme as the channel pin, based on isPinned.
     */
    private void requestProfileTop() {
        FeedStore.getInstance().put(post);

        Bundle extras = new Bundle();
        extras.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID",
                post.getId());

        TopProfilePostRequest request = new TopProfilePostRequest(
                fragment.getActivity(), fragment.getLoaderManager(),
                new AbstractApiCallbacks<String>() {
                    @Override
                    protected void onSuccess2(String result) {
                        Toaster.toastShort(post.isPinned() ? R.string.top_cancel_success
                                : R.string.top_success);
                        updateProfileTopText(!post.isPinned());
                        if (post.isPinned()) {
                            post.setPinned(false);
                            Variables.setProfileUnTopPostId(post.getId());
                        } else {
                            post.setPinned(true);
                            Variables.setProfileTopPostId(post.getId());
                        }
                        // Listeners run only after the pinned flag and the Variables record are
                        // updated, so they see the new state.
                        if (updateListener != null) {
                            updateListener.onPostUpdate();
                        }
                    }

                    @Override
                    protected void onResponse(ApiResponse<String> result) {
                        ResponseMessage.show(result);
                    }
                }) {
            @Override
            public boolean isTop() {
                return !post.isPinned();
            }
        };
        request.perform(post.getId());
    }

    /**
     * Opens with the first item preselected, because reportType is reset to 1 and the checked
     * index is reportType minus 1. OK sends the post id with the current reportType, and cancel
     * only closes the dialog.
     */
    private void showReportDialog() {
        reportType = 1;
        int checkedItem = reportType - 1;
        String[] items = new String[]{
                AppContext.getContext().getString(
                        R.string.report_type_1),
                AppContext.getContext().getString(
                        R.string.report_type_2),
                AppContext.getContext().getString(
                        R.string.report_type_3),
                AppContext.getContext().getString(
                        R.string.report_type_4)};
        new PapaDialogBuilder(fragment.getActivity())
                .setTitle(R.string.more_report)
                .setSingleChoiceItems(items, checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index i becomes type i + 1; for example, picking the third item
                                // gives which = 2 and reportType = 3. An index outside 0 to 3
                                // leaves the previous value.
                                switch (which) {
                                    case 0:
                                        reportType = 1;
                                        break;
                                    case 1:
                                        reportType = 2;
                                        break;
                                    case 2:
                                        reportType = 3;
                                        break;
                                    case 3:
                                        reportType = 4;
                                        break;
                                }
                            }
                        })
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                AnalyticsManager
                                        .getAnalyticsLogger()
                                        .logOnClick(
                                                fragment,
                                                "c_more_report_confirm");
                                ReportPostRequest request = new ReportPostRequest(
                                        fragment.getActivity(),
                                        fragment.getLoaderManager(),
                                        new AbstractApiCallbacks<String>() {
                                            @Override
                                            protected void onSuccess2(String result) {
                                                Toaster.toastShort(R.string.report_ok);
                                            }

                                            @Override
                                            protected void onResponse(ApiResponse<String> result) {
                                                Toaster.toastShort(R.string.report_fail);
                                            }

                                        });
                                // reportType holds the last choice made in the list, or 1 if the
                                // user pressed OK without choosing.
                                request.perform(post.getId(), reportType);
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true).create().show();
    }

    /**
     * Without a connection it only shows a toast. With no stored row a new download starts, and a
     * paused row or one whose file is missing is resumed; both go straight ahead on Wi-Fi and
     * otherwise wait for the continue dialog. Any other state, such as progressing or waiting, is
     * stopped through the controller and the button is refreshed. A finished row with its file
     * present is not reached, because display code 4 disables the container.
     */
    private void toggleDownload() {
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
        } else {
            // This handler runs only for logged-in users, and for them the button is shown only
            // when the post has audio, so post and audio are present. The values are final so the
            // dialog listeners can capture them.
            final String audioId = post.getAudio().getId();
            final AudioOfflineInfo offlineInfo = MySqlLiteDataBase
                    .getInstance().queryByAudioId(audioId);
            if (offlineInfo == null) {
                if (NetworkUtil.isWiFi()) {
                    startDownload(audioId);
                } else {
                    // ask for continue
                    showOfflineContinueDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            startDownload(audioId);
                        }
                    });
                }
            } else if (offlineInfo.getState() == OfflineState.PAUSE.getValue()
                    || offlineInfo.isMissing()) {
                if (NetworkUtil.isWiFi()) {
                    resumeDownload(offlineInfo);
                } else {
                    // ask for continue
                    showOfflineContinueDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            resumeDownload(offlineInfo);
                        }
                    });
                }
            } else {
                OfflineController.getInstance().stop(offlineInfo);
                updateDownloadButton(offlineInfo);
            }
        }
    }

    /**
     * Counts a null post, null audio or zero length as empty, which hides the download button for
     * logged-in users.
     */
    private boolean isAudioEmpty() {
        return (post == null || post.getAudio() == null || post.getAudio()
                .getLength() == 0);
    }

    /**
     * A null post, null author or an author id different from the signed-in user's id all give
     * false.
     */
    private boolean isOwnPost() {
        return (post == null
                || post.getAuthor() == null
                || !StringUtils.equals(post.getAuthor().getId(),
                AuthHelper.getInstance().getUserId())) ? false
                : true;
    }

    /**
     * For the author's own post, delete is shown and report hidden; for anyone else's, delete is
     * hidden and recommend shown, with report left as inflated. create() calls
     * updateRecommendButtons afterwards, and that call decides the recommend button's final
     * visibility. The profile pin label is set from isPinned even when the button is hidden, so
     * the post must be non-null.
     */
    private void updateOwnerButtons() {
        boolean isOwnPost = isOwnPost();
        if (isOwnPost) {
            deleteButton.setVisibility(View.VISIBLE);
            reportButton.setVisibility(View.GONE);
            ++buttonCount;
        } else {
            deleteButton.setVisibility(View.GONE);
            recommendButton.setVisibility(View.VISIBLE);
            ++buttonCount;
        }

        if (isOwnPost && fromProfile) {
            profileTopButton.setVisibility(View.VISIBLE);
            ++buttonCount;
        } else {
            profileTopButton.setVisibility(View.GONE);
        }
        updateProfileTopText(post.isPinned());
    }

    /**
     * Recommend is shown for global editors, filter for editors of the current channel, and the
     * channel pin only for a channel editor on a HOT post, which also relabels recommend as
     * cancel. For example, a global editor with authority for the channel on a HOT post gets all
     * three buttons, adding 3 to buttonCount. The recommend callbacks also call this after the
     * sheet is built.
     */
    private void updateRecommendButtons() {
        boolean isRecommendEditor = Variables.isEditor();
        boolean isRecommended = channelType == ChannelType.CHANNEL_HOT
                .getValue();
        boolean isEditor = TextUtils.isEmpty(channel) ? false : Variables
                .hasAuthority(channel);
        if (isRecommendEditor) {
            recommendButton.setVisibility(View.VISIBLE);
            ++buttonCount;
        } else {
            recommendButton.setVisibility(View.GONE);
        }

        if (isEditor) {
            filterButton.setVisibility(View.VISIBLE);
            ++buttonCount;
        } else {
            filterButton.setVisibility(View.GONE);
        }

        if (isEditor && isRecommended) {
            channelTopButton.setVisibility(View.VISIBLE);
            recommendButton.setText(R.string.recommend_cancel);
            ++buttonCount;
        } else {
            channelTopButton.setVisibility(View.GONE);
            recommendButton.setText(R.string.recommend);
        }
        updateChannelTopText(post.isChannelTop());
    }

    /**
     * At most one listener is added per builder at a time; it is removed when the dialog is
     * cancelled or dismissed.
     */
    private void registerStateListener() {
        if (this.stateChangeListener == null) {
            this.stateChangeListener = new OfflineController.OnStateChangeListener() {
                @Override
                public void onChange(final AudioOfflineInfo offlineInfo) {
                    // Events for other posts are ignored, so only this post's offline progress
                    // changes the sheet.
                    if (post == null
                            || !StringUtils
                            .equals(offlineInfo.getPostId(), post.getId())) {
                        return;
                    }
                    // The refresh is posted through the fragment's handler rather than run inline,
                    // so the view changes happen on that handler's thread.
                    fragment.getHandle().post(new Runnable() {
                        @Override
                        public void run() {
                            updateDownloadButton(offlineInfo);
                        }
                    });
                }
            };
            OfflineController.getInstance().addStateChangeListener(
                    this.stateChangeListener);
        }
    }

    /**
     * Channel, channel type, feed and profile flag must be set before create() to affect which
     * buttons appear; click handlers read them again when tapped.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    /**
     * A null feed is stored but leaves the previous post in place.
     */
    public void setFeed(FeedInfo info) {
        this.feed = info;
        if (feed != null) {
            this.post = feed.getPost();
        }
    }

    public void setFromProfile(boolean fromProfile) {
        this.fromProfile = fromProfile;
    }

    public void setOnUpdateListener(PostUpdateListener listener) {
        this.updateListener = listener;
    }

    public PostUpdateListener getOnUpdateListener() {
        return this.updateListener;
    }

    /**
     * Builds parallel name and summary-allowed arrays from the channel authorities, so a tapped
     * index picks both values. A channel that allows a summary opens the edit dialog; any other
     * channel gets a recommend request at once without one. Nothing opens when the fragment has no
     * activity.
     */
    private void showChannelRecommendDialog() {
        if (fragment.getActivity() != null) {
            List<ChannelAuthorityInfo> permissions = Variables.getChannelAuthorities();
            final String[] names = new String[permissions.size()];
            final boolean[] allowed = new boolean[permissions.size()];
            int i = 0;
            for (ChannelAuthorityInfo info : permissions) {
                names[i] = info.getName();
                allowed[i] = info.isSummaryAllowed();
                i++;
            }
            new ChannelRecommendDialogBuilder(fragment.getActivity())
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            String name = names[which];
                            if (allowed[which]) {
                                showRecommendEditDialog(name);
                            } else {
                                new MoreRecommendPostRequest(fragment.getActivity(),
                                        fragment.getLoaderManager(), new PostRecommendCallbacks())
                                        .perform(name, post.getId());
                            }
                        }
                    }).create().show();
        }
    }

    /**
     * Resets the count to 1 and runs the three update methods in this order before sizing. Fewer
     * than 4 buttons share the screen width minus two margins equally; for example, a width of
     * 1080 px, 24 px margins and 3 buttons give (1080 - 48) / 3 = 344 px each. Exactly 4 get a
     * fixed dimension width plus weight 1. With 5 or more the widths are left unchanged and the
     * row scrolls horizontally.
     */
    public BaseDialog create() {
        buttonCount = 1;
        updateDownloadButton(null);
        updateOwnerButtons();
        updateRecommendButtons();

        if (buttonCount < 4) {
            ViewGroup.LayoutParams downloadLP = downloadContainer.getLayoutParams();
            ViewGroup.LayoutParams giftLP = giftButton.getLayoutParams();
            ViewGroup.LayoutParams deleteLP = deleteButton.getLayoutParams();
            ViewGroup.LayoutParams profileTopLP = profileTopButton.getLayoutParams();
            ViewGroup.LayoutParams channelTopLP = channelTopButton.getLayoutParams();
            ViewGroup.LayoutParams recommendLP = recommendButton.getLayoutParams();
            ViewGroup.LayoutParams reportLP = reportButton.getLayoutParams();

            // The width is set on every button, including hidden ones. Buttons marked GONE take no
            // space, so the share only affects the visible ones.
            int average = (PapaApplication.getScreenWidth() - (ViewUtils.getDimenPx(R.dimen.normal_margin) * 2)) / buttonCount;
            reportLP.width = average;
            recommendLP.width = average;
            channelTopLP.width = average;
            profileTopLP.width = average;
            deleteLP.width = average;
            giftLP.width = average;
            downloadLP.width = average;
        } else if (buttonCount < 5) {
            ViewGroup.LayoutParams downloadLP = downloadContainer.getLayoutParams();
            ViewGroup.LayoutParams giftLP = giftButton.getLayoutParams();
            ViewGroup.LayoutParams deleteLP = deleteButton.getLayoutParams();
            ViewGroup.LayoutParams profileTopLP = profileTopButton.getLayoutParams();
            ViewGroup.LayoutParams channelTopLP = channelTopButton.getLayoutParams();
            ViewGroup.LayoutParams recommendLP = recommendButton.getLayoutParams();
            ViewGroup.LayoutParams reportLP = reportButton.getLayoutParams();

            int average = ViewUtils.getDimenPx(R.dimen.publish_large_filter_width);
            reportLP.width = average;
            recommendLP.width = average;
            channelTopLP.width = average;
            profileTopLP.width = average;
            deleteLP.width = average;
            giftLP.width = average;
            downloadLP.width = average;

            // The casts require the buttons' parent to be a LinearLayout. With equal weights, any
            // width left over is spread evenly across the visible buttons.
            LinearLayout.LayoutParams downloadLinearLP = (LinearLayout.LayoutParams) downloadContainer.getLayoutParams();
            downloadLinearLP.weight = 1;

            LinearLayout.LayoutParams giftLinearLP = (LinearLayout.LayoutParams) giftButton.getLayoutParams();
            giftLinearLP.weight = 1;

            LinearLayout.LayoutParams deleteLinearLP = (LinearLayout.LayoutParams) deleteButton.getLayoutParams();
            deleteLinearLP.weight = 1;

            LinearLayout.LayoutParams profileTopLinearLP = (LinearLayout.LayoutParams) profileTopButton.getLayoutParams();
            profileTopLinearLP.weight = 1;

            LinearLayout.LayoutParams channelTopLinearLP = (LinearLayout.LayoutParams) channelTopButton.getLayoutParams();
            channelTopLinearLP.weight = 1;

            LinearLayout.LayoutParams recommendLinearLP = (LinearLayout.LayoutParams) recommendButton.getLayoutParams();
            recommendLinearLP.weight = 1;

            LinearLayout.LayoutParams reportLinearLP = (LinearLayout.LayoutParams) reportButton.getLayoutParams();
            reportLinearLP.weight = 1;
        }

        // The root panel is forced to the full screen width, matching the width the equal-share
        // rule divides.
        rootPanel.getLayoutParams().width = PapaApplication.getScreenWidth();
        rootPanel.requestLayout();

        // Returns the row to its start, so a sheet built again does not open partway scrolled.
        scrollView.scrollTo(0, 0);
        return dialog;
    }

    /**
     * The listener is removed before the dialog closes, so no offline event reaches the sheet
     * after it is dismissed through this path.
     */
    public void dismiss() {
        unregisterStateListener();
        dialog.dismiss();
    }

    /**
     * An inner class, so it reads the builder's fragment and refreshes its buttons. On failure it
     * shows the server's error description in a failure toaster dialog when there is one, and
     * otherwise falls back to ResponseMessage, including when the response is null.
     */
    public class PostRecommendCallbacks extends AbstractApiCallbacks<String> {

        @Override
        protected void onSuccess2(String result) {
            updateRecommendButtons();
            ToasterDialog.showToasterDialog(fragment, R.string.recommend_success,
                    R.drawable.toaster_success_icon);
        }

        @Override
        protected void onResponse(ApiResponse<String> result) {
            String info = null;
            if (result != null) {
                info = result.getErrorDescription();
            }
            if (TextUtils.isEmpty(info)) {
                ResponseMessage.show(result);
            } else {
                ToasterDialog.showToasterDialog(fragment, info,
                        R.drawable.toaster_failed_icon);
            }
        }
    }

    /**
     * Passes this builder to PostDeleteCallbacks but replaces the success handler without calling
     * the parent's. On success it resets channelType to CHANNEL_NEW, which hides the channel pin
     * and restores the recommend label, then records the post id in Variables.
     */
    public class PostUnRecommendCallbacks extends PostDeleteCallbacks {

        public PostUnRecommendCallbacks(PostInfo post) {
            super(MoreDialogBuilder.this, post);
        }

        @Override
        protected void onSuccess2(String result) {
            channelType = ChannelType.CHANNEL_NEW.getValue();
            updateRecommendButtons();
            Variables.setUnRecommendId(post.getId());
            ToasterDialog.showToasterDialog(fragment, R.string.recommend_cancel_success,
                    R.drawable.toaster_success_icon);
        }

        @Override
        protected void onResponse(ApiResponse<String> result) {
            String info = null;
            if (result != null) {
                info = result.getErrorDescription();
            }
            if (TextUtils.isEmpty(info)) {
                ResponseMessage.show(result);
            } else {
                ToasterDialog.showToasterDialog(fragment, info,
                        R.drawable.toaster_failed_icon);
            }
        }
    }

}
