/*
 * Builds and drives a bottom-anchored "more" dialog for an album screen, with edit, manage,
 * recommend, download and done actions next to a share button. The owner sets the album, channel
 * id and channel type, then calls create(), which decides which buttons show and splits the screen
 * width among the counted ones. Recommending walks a chain of dialogs (channel list, position
 * picker, optional summary) before sending a request, and the callbacks rewrite channelType so the
 * recommend label follows the outcome. Downloading copies the fragment's post list and queues each
 * post in the local offline table from a background task, stopping early when there is no network.
 */
package me.papa.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.album.fragment.AlbumDetailFragment;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AlbumRecommendRequest;
import me.papa.api.request.album.AlbumUnrecommendRequest;
import me.papa.controller.OfflineController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.enumeration.ChannelType;
import me.papa.enumeration.OfflineState;
import me.papa.http.ResponseMessage;
import me.papa.model.AlbumInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.ChannelAuthorityInfo;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;

public class AlbumMoreDialogBuilder {

    private BaseDialog dialog;
    private AlbumInfo album;
    private String channelId;
    private ViewGroup root;
    private HorizontalScrollView scrollView;
    private TextView shareView;
    private TextView downloadView;
    private TextView editView;
    private TextView manageView;
    private TextView recommendView;
    private TextView doneView;
    private AlbumDetailFragment fragment;
    /**
     * Number of buttons sharing the row width; create() resets it to zero and
     * updateActionVisibility and updateRecommendButton add to it, so both must run before the
     * width is divided.
     */
    private int buttonCount;
    /**
     * Starts as the new channel; when it equals the hot channel and the user holds authority on
     * channelId, the recommend button means cancel. The recommend callbacks overwrite it.
     */
    private int channelType = ChannelType.CHANNEL_NEW.getValue();
    /**
     * The current download task, if any; each new download first cancels the previous one and
     * drops the reference.
     */
    private DownloadAllTask downloadTask;

    public AlbumMoreDialogBuilder(AlbumDetailFragment fragment, AlbumInfo album) {
        dialog = new BaseDialog(fragment.getActivity(), R.style.papaMoreDialog);
        this.fragment = fragment;
        this.album = album;
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        View view = inflater.inflate(R.layout.layout_dialog_album_more, null);

        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);

        root = (ViewGroup) dialog.findViewById(R.id.page_root);
        scrollView = (HorizontalScrollView) dialog.findViewById(R.id.scroll_view);
        shareView = (TextView) dialog.findViewById(R.id.share);
        downloadView = (TextView) dialog.findViewById(R.id.download);
        editView = (TextView) dialog.findViewById(R.id.edit);
        manageView = (TextView) dialog.findViewById(R.id.manage);
        recommendView = (TextView) dialog.findViewById(R.id.recommend);
        doneView = (TextView) dialog.findViewById(R.id.done);

        // Listeners are bound once here, while visibility and labels are refreshed on every
        // create().
        bindClickListeners();
    }

    /**
     * Edit and manage show only when the current user is the album's author, and manage is further
     * hidden while the fragment's adapter is empty. An author with posts ends at 3 here, an author
     * without posts at 2, anyone else at 1.
     */
    private void updateActionVisibility() {
        buttonCount += 1; // share always showed on dialog.
        // Update edit action
        if (AuthHelper.getInstance().isCurrentUser(album.getAuthor().getId())) {
            editView.setVisibility(View.VISIBLE);
            buttonCount ++;

            // Update manage action
            if (fragment.getAdapter().isEmpty()) {
                manageView.setVisibility(View.GONE);
            } else {
                manageView.setVisibility(View.VISIBLE);
                buttonCount ++;
            }
        } else {
            editView.setVisibility(View.GONE);
            manageView.setVisibility(View.GONE);
        }
    }

    /**
     * Last step of the recommend chain for channels that allow a summary: the text typed into the
     * edit dialog is sent with the channel, album id and chosen position, and the dialog closes on
     * either button.
     */
    private void showRecommendDialog(final String authority, final int position) {
        final EditDialogBuilder editDialog = new EditDialogBuilder(fragment.getActivity());
        editDialog
                .setPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlbumRecommendRequest(fragment, new AlbumRecommendCallbacks()).perform(authority, album.getId(), position, editDialog.getSummary());
                        editDialog.dismiss();
                    }
                })
                .setNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Asks for a position in the chosen channel; if the channel allows a summary the position is
     * handed to showRecommendDialog, otherwise the recommend request goes out at once without one.
     */
    private void showRecommendChooser(final String channel, final boolean summaryAllowed) {
        final PositionDialogBuilder positionDialog = new PositionDialogBuilder(fragment.getActivity());
        positionDialog
                .setPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (summaryAllowed) {
                            showRecommendDialog(channel, positionDialog.getCheckedPosition());
                        } else {
                            new AlbumRecommendRequest(fragment, new AlbumRecommendCallbacks()).perform(channel, album.getId(), positionDialog.getCheckedPosition());
                        }
                        positionDialog.dismiss();
                    }
                });
        positionDialog
                .setNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positionDialog.dismiss();
                    }
                });
        positionDialog.create().show();
    }

    /**
     * Runs on the download task's thread and queues one post for offline download. It returns true
     * only when there is no connection, which makes the caller's loop stop; every other path
     * returns false so the next post is tried.
     */
    private boolean downloadPost(PostInfo postInfo) {
        boolean wait = false;

        if (!NetworkUtil.hasConnection()) {
            // The toast is posted to the main looper so that it runs on the UI thread, not on the
            // task thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toaster.toastShort(R.string.error_network_unknown);
                }
            });
            wait = true;
        } else {
            String audioId = postInfo.getAudio().getId();
            AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance().queryByAudioId(audioId);

            if (offlineInfo == null) {
                // Before a new row is inserted, existing downloads are set to waiting and their
                // tasks cancelled; after a successful insert the controller is told the data
                // changed.
                OfflineController.getInstance().updateAllToWait();
                OfflineController.getInstance().cancelAllTasks();
                if (
                        MySqlLiteDataBase.getInstance().insertDownload(
                                postInfo
                        )) {
                    OfflineController.getInstance().notifyDataChanged();
                    offlineInfo =
                            MySqlLiteDataBase
                                    .getInstance().queryByAudioId(
                                        audioId);
                }
            } else {
                // Download again unless it is done and the audio is still present.
                if (offlineInfo.getState() == OfflineState.DONE
                        .getValue() && !offlineInfo.isMissing()) {
                    return false;
                }
                // Any other state, or a done row whose audio is missing, is reset to progressing
                // and written back.
                offlineInfo.setState(OfflineState.PROGRESSING
                        .getValue());
                MySqlLiteDataBase.getInstance().update(offlineInfo);
                OfflineController.getInstance().notifyDataChanged();
            }
        }
        return wait;
    }

    /**
     * Shows and counts the recommend button only for editors. Its label reads cancel when the
     * channel type is hot and the user holds authority on channelId, otherwise recommend; an empty
     * or null channelId never has authority, so it reads recommend.
     */
    private void updateRecommendButton() {
        boolean isEditor = Variables.isEditor();
        boolean isHot = channelType == ChannelType.CHANNEL_HOT.getValue();
        boolean hasRecommendAuthority = TextUtils.isEmpty(channelId) ? false : Variables.hasAuthority(channelId);
        if (isEditor) {
            recommendView.setVisibility(View.VISIBLE);
            buttonCount ++;
        } else {
            recommendView.setVisibility(View.GONE);
        }
        if (hasRecommendAuthority && isHot) {
            recommendView.setText(R.string.recommend_cancel);
        } else {
            recommendView.setText(R.string.recommend);
        }
    }

    /**
     * Logs the click, then starts the download right away on Wi-Fi; on any other connection
     * showDownloadConfirm asks first.
     */
    private void startDownload() {
        AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_more_download");
        if (NetworkUtil.isWiFi()) {
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
            downloadTask = new DownloadAllTask();
            downloadTask.originalExecute();
        } else {
            showDownloadConfirm();
        }
    }

    private void bindClickListeners() {
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to the login screen and the dialog stays open; logged-in users
                // start the download and the dialog closes.
                if (AuthHelper.getInstance().isLogined()) {
                    startDownload();
                    dismiss();
                } else {
                    if (fragment.getActivity() != null) {
                        LoginRegisterActivity.showUp(fragment.getActivity());
                    }
                }
            }
        });
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    Bundle args = new Bundle();
                    // The channel type travels in the arguments bundle under this key, passed to
                    // the album-info listener's onShow along with the album's id, title and
                    // summary.
                    args.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE", channelType);
                    fragment.getAlbumInfoLinkListener().onShow(false, album.getId(), album.getTitle(), album.getSummary(), args);
                }
                dismiss();
            }
        });
        manageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the fragment into edit mode, then closes the dialog.
                fragment.setEditMode(true);
                dismiss();
            }
        });
        recommendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the test updateRecommendButton uses for the label, so the action matches
                // the text shown: cancel sends an unrecommend request for channelId, anything else
                // opens the channel chooser.
                boolean isHot = channelType == ChannelType.CHANNEL_HOT.getValue();
                boolean hasRecommendAuthority = TextUtils.isEmpty(channelId) ? false : Variables.hasAuthority(channelId);
                if (hasRecommendAuthority && isHot) {
                    new AlbumUnrecommendRequest(fragment, new AlbumUnRecommendCallbacks(album)).perform(channelId, album.getId());
                } else {
                    showChannelChooser();
                }
                dismiss();
            }
        });
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Lists the channels from Variables.getChannelAuthorities, building a name array and a
     * parallel summary-allowed array in list order so the tapped index picks both; the name is
     * what is passed on as the channel. Nothing opens when the fragment has no activity.
     */
    private void showChannelChooser() {
        if (fragment.getActivity() != null) {
            final List<ChannelAuthorityInfo> list = Variables.getChannelAuthorities();
            final String[] names = new String[list.size()];
            final boolean[] summaryFlags = new boolean[list.size()];
            int index = 0;
            for (ChannelAuthorityInfo channel : list) {
                names[index] = channel.getName();
                summaryFlags[index] = channel.isSummaryAllowed();
                index++;
            }
            new ChannelRecommendDialogBuilder(fragment.getActivity())
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showRecommendChooser(names[which], summaryFlags[which]);
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Confirmation for downloading off Wi-Fi: cancel does nothing, while download replaces any
     * running task just as startDownload does on Wi-Fi.
     */
    private void showDownloadConfirm() {
        new PapaDialogBuilder(fragment.getActivity())
                .setTitle(R.string.prompt)
                .setMessage(R.string.prompt_offline_continue)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (downloadTask != null) {
                            downloadTask.cancel(true);
                            downloadTask = null;
                        }
                        downloadTask = new DownloadAllTask();
                        downloadTask.originalExecute();
                    }
                })
                .create().show();
    }

    // Callback methods
    public class AlbumRecommendCallbacks extends AbstractApiCallbacks<String> {

        @Override
        protected void onSuccess(String s) {
            // Success marks the album as in the hot channel, so updateRecommendButton switches the
            // label to cancel when the user holds authority on channelId.
            channelType = ChannelType.CHANNEL_HOT.getValue();
            updateRecommendButton();
            ToasterDialog.showToasterDialog(fragment, R.string.recommend_success, R.drawable.toaster_success_icon);
        }

        @Override
        protected void onResponse(ApiResponse<String> response) {
            // Shows the response's error description in a failure toaster when it has one; with no
            // description, including a null response, display is left to ResponseMessage.show.
            String errorDesc = null;
            if (response != null) {
                errorDesc = response.getErrorDescription();
            }
            if (TextUtils.isEmpty(errorDesc)) {
                ResponseMessage.show(response);
            } else {
                ToasterDialog.showToasterDialog(fragment, errorDesc, R.drawable.toaster_failed_icon);
            }
        }
    }

    /**
     * Mirrors the recommend callbacks for cancelling. It keeps the album given at request time,
     * which shadows the outer field, so a later setAlbum does not change which id is recorded.
     */
    public class AlbumUnRecommendCallbacks extends AbstractApiCallbacks<String> {

        private AlbumInfo album;

        public AlbumUnRecommendCallbacks(AlbumInfo album) {
            this.album = album;
        }

        @Override
        protected void onSuccess(String s) {
            // Success puts the type back to new so the label returns to recommend, and records the
            // album id through Variables.setUnRecommendId.
            channelType = ChannelType.CHANNEL_NEW.getValue();
            updateRecommendButton();
            Variables.setUnRecommendId(album.getId());
            ToasterDialog.showToasterDialog(fragment, R.string.recommend_cancel_success, R.drawable.toaster_success_icon);
        }

        @Override
        protected void onResponse(ApiResponse<String> response) {
            String errorDesc = null;
            if (response != null) {
                errorDesc = response.getErrorDescription();
            }
            if (TextUtils.isEmpty(errorDesc)) {
                ResponseMessage.show(response);
            } else {
                ToasterDialog.showToasterDialog(fragment, errorDesc, R.drawable.toaster_failed_icon);
            }
        }
    }

    /**
     * Downloads the album's posts in list order on a background thread, stopping at the first post
     * for which downloadPost returns true.
     */
    private class DownloadAllTask extends BaseAsyncTask<Void, Void, Void> {
        // Copied on the main thread, where the task is made, so that load-more and removals do not
        // change the list while it is walked.
        private final List<PostInfo> posts = new ArrayList<PostInfo>(fragment.getAdapter().getList());

        @Override
        protected Void doInBackground(Void... params) {
            List<PostInfo> list = null;
            // The copy is used only if the adapter is still non-empty when the task runs;
            // otherwise nothing is queued.
            if (fragment != null && !fragment.getAdapter().isEmpty()) {
                list = posts;
            }
            if (!CollectionUtils.isEmpty(list)) {
                for (PostInfo postInfo : list) {
                    if (downloadPost(postInfo)) {
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Call after the setters, since it reads album, channelId and channelType. It resets the
     * count, refreshes visibility and labels, then gives each button an equal width of (screen
     * width minus two normal margins) / buttonCount; for an editor who authored an album with
     * posts on a 1080 px screen with 30 px margins that is (1080 - 60) / 4 = 255. Share is always
     * counted, so buttonCount is never zero.
     */
    public BaseDialog create() {
        buttonCount = 0;
        updateActionVisibility();
        updateRecommendButton();
        ViewGroup.LayoutParams shareParams = shareView.getLayoutParams();
        ViewGroup.LayoutParams downloadParams = downloadView.getLayoutParams();
        ViewGroup.LayoutParams editParams = editView.getLayoutParams();
        ViewGroup.LayoutParams manageParams = manageView.getLayoutParams();
        ViewGroup.LayoutParams recommendParams = recommendView.getLayoutParams();
        int width = (PapaApplication.getScreenWidth() - ViewUtils.getDimenPx(R.dimen.normal_margin) * 2) / buttonCount;
        recommendParams.width = width;
        manageParams.width = width;
        editParams.width = width;
        downloadParams.width = width;
        shareParams.width = width;
        // The root spans the full screen width and is laid out again, and the row is scrolled back
        // to its first button.
        root.getLayoutParams().width = PapaApplication.getScreenWidth();
        root.requestLayout();
        scrollView.scrollTo(0, 0);
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setAlbum(AlbumInfo album) {
        this.album = album;
    }

    public void setChannel(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }
}
