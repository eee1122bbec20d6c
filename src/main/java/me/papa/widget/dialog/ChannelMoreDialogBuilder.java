/*
 * Builds the bottom sheet of a channel's hot list, which offers to download the audio of every
 * post in the fragment's adapter for offline play. A tap on download either sends an anonymous
 * user to login or starts a DownloadTask, asking first when not on WiFi. The task walks a snapshot
 * of the posts on a background thread and, through queueDownload, inserts or reopens offline
 * records in the database and notifies OfflineController. create() must be called to size the
 * layout before the returned dialog is shown.
 */
package me.papa.widget.dialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.channel.fragment.ChannelHotFragment;
import me.papa.controller.OfflineController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.enumeration.ChannelType;
import me.papa.enumeration.OfflineState;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;

public class ChannelMoreDialogBuilder {

    private BaseDialog dialog;

    private TextView downloadButton;

    private TextView doneButton;

    private ViewGroup pageRoot;

    private HorizontalScrollView scrollView;

    private ChannelHotFragment fragment;

    private DownloadTask downloadTask;

    private int columns;

    private String channel;

    private int channelType = ChannelType.CHANNEL_NEW.getValue();

    public ChannelMoreDialogBuilder(ChannelHotFragment fragment) {
        // The papaMoreDialog theme and bottom gravity make the panel sit along the screen's lower
        // edge.
        dialog = new BaseDialog(fragment.getActivity(), R.style.papaMoreDialog);

        this.fragment = fragment;

        dialog.setContentView(LayoutInflater.from(fragment.getActivity()).inflate(
                R.layout.layout_dialog_channel_more, null));
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        pageRoot = (ViewGroup) dialog.findViewById(R.id.page_root);
        scrollView = (HorizontalScrollView) dialog.findViewById(R.id.scroll_view);
        downloadButton = (TextView) dialog.findViewById(R.id.download);
        doneButton = (TextView) dialog.findViewById(R.id.done);

        bindListeners();
    }

    private void bindListeners() {
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A logged-in user starts the download and the sheet closes; otherwise the login
                // screen opens and the sheet stays up, provided the fragment still has an
                // activity.
                if (AuthHelper.getInstance().isLogined()) {
                    startDownload();
                    dismiss();
                } else if (fragment.getActivity() != null) {
                    LoginRegisterActivity.showUp(fragment.getActivity());
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void startDownload() {

        AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_more_download");
        // On WiFi the download starts at once; on other networks the user confirms first through
        // showDownloadConfirm.
        if (NetworkUtil.isWiFi()) {
            // Only one task is kept: an earlier one is cancelled and replaced, and the new task
            // takes its own snapshot of the posts.
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
            downloadTask = new DownloadTask();
            downloadTask.originalExecute();
        } else {
            showDownloadConfirm();
        }
    }

    private void showDownloadConfirm() {
        // The confirm dialog is built on the fragment's activity, not on this sheet, so it stays
        // up after the download click dismisses the sheet.
        new PapaDialogBuilder(fragment.getActivity()).setTitle(R.string.prompt)
                .setMessage(R.string.prompt_offline_continue).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (downloadTask != null) {
                            downloadTask.cancel(true);
                            downloadTask = null;
                        }
                        downloadTask = new DownloadTask();
                        downloadTask.originalExecute();
                    }
                }).create().show();
    }

    public BaseDialog create() {
        // One column means the button spans the screen minus both margins; for example, a 1080 px
        // screen with a 30 px margin gives (1080 - 60) / 1 = 1020 px.
        columns = 1;
        downloadButton.getLayoutParams().width = (PapaApplication.getScreenWidth() - ViewUtils
                .getDimenPx(R.dimen.normal_margin) * 2) / columns;
        // The root is widened to the full screen width, and requestLayout applies both new widths.
        pageRoot.getLayoutParams().width = PapaApplication.getScreenWidth();
        pageRoot.requestLayout();

        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    private class DownloadTask extends BaseAsyncTask<Void, Void, Void> {
        // Copied on the main thread, where the task is made, so that load-more and refreshes do not
        // change the list while it is walked.
        private final List<PostInfo> posts = new ArrayList<PostInfo>(fragment.getAdapter().getList());

        @Override
        protected Void doInBackground(Void... params) {

            List<PostInfo> postInfoList = null;
            // Emptiness is checked on the live adapter, but the loop walks the snapshot taken at
            // construction.
            if (null != fragment && !fragment.getAdapter().isEmpty()) {
                postInfoList = posts;
            }

            if (!CollectionUtils.isEmpty(postInfoList)) {

                for (PostInfo post : postInfoList) {
                    // Posts are queued in adapter order, so stopping early leaves the remaining
                    // posts unqueued for this run.
                    if (queueDownload(post)) {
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
     * Returns true only when there is no connection, telling the loop to stop. Because of that,
     * one run shows at most one toast. This runs on a background thread, so the toast is posted
     * to the main looper.
     */
    private boolean queueDownload(final PostInfo post) {

        // 检查网络连接状态
        if (!NetworkUtil.hasConnection()) {
            // 没网时显示toast
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toaster.toastShort(R.string.error_network_unknown);
                }
            });
            return true;
        }

        // The audio id is the database key, so a post already recorded is updated instead of
        // inserted twice.
        String trackId = post.getAudio().getId();

        AudioOfflineInfo audioOfflineInfo = MySqlLiteDataBase.getInstance().queryByAudioId(trackId);

        if (audioOfflineInfo == null) {
            // 数据库中没有记录，进行插入，然后发通知
            OfflineController.getInstance().updateAllToWait();

            OfflineController.getInstance().cancelAllTasks();

            if (MySqlLiteDataBase.getInstance().insertDownload(post)) {
                OfflineController.getInstance().notifyDataChanged();

                MySqlLiteDataBase.getInstance().queryByAudioId(trackId);
            }
        } else {
            // 数据库中有记录：未完成或文件缺失时，将状态改为下载中，再发送通知
            if (audioOfflineInfo.getState() != OfflineState.DONE.getValue() || audioOfflineInfo.isMissing()) {
                audioOfflineInfo.setState(OfflineState.PROGRESSING.getValue());

                MySqlLiteDataBase.getInstance().update(audioOfflineInfo);

                OfflineController.getInstance().notifyDataChanged();
            }
        }
        // Returning false lets the caller go on to the next post.
        return false;
    }
}
