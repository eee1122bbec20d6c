/*
 * Downloads audio for offline use, one item at a time, through a singleton. notifyDataChanged asks
 * MySqlLiteDataBase for the next queued item and starts a DownloadTask only while downloadTasks,
 * keyed by post id, is empty. Each DownloadTask resumes into a partial file with an HTTP Range
 * request and reports progress on a 0 to 10000 scale to the DownLoadCallBacks and to any
 * registered CircleProgressView. It renames the partial file to its final path once the downloaded
 * size reaches the file size. When a task ends, onTaskEnded saves the final state through stop and
 * starts the next queued item, so the queue drains item by item. The delete, stop and cancel paths
 * take the task out of the map before cancelling it, then clean up the item's files, database row
 * and AudioProgressStore entry.
 */
package me.papa.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.R;
import me.papa.audio.AudioProgressStore;
import me.papa.audio.utils.AudioUtil;
import me.papa.cache.PaImageCache;
import me.papa.database.MySqlLiteDataBase;
import me.papa.listener.DownLoadCallBacks;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.PostInfo;
import me.papa.model.PushAps;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.push.GotoPageName;
import me.papa.push.PushType;
import me.papa.service.PushService;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.HttpUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.CircleProgressView;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;

public class OfflineController {
    private static OfflineController instance;
    private final String tag = getClass().getSimpleName();

    /**
     * Used by tryNotificationDataChange to report which dialog button the user pressed, with the
     * item re-read from the database.
     */
    public static interface CallBack {

        void onCancel(AudioOfflineInfo audio);

        void onDownload(AudioOfflineInfo audio);

    }

    /**
     * Listeners get each task's state when it starts, when it finishes, and when a cancel is seen
     * inside the read loop; that last case is posted to the main looper.
     */
    public static interface OnStateChangeListener {

        void onChange(AudioOfflineInfo audioOfflineInfo);

    }

    /**
     * Rings that show progress, keyed by audio id and held weakly so views that are gone are not
     * kept alive. The map is shared between addDownloadCircleView and the synchronized notify and
     * remove paths.
     */
    private LinkedHashMap<String, WeakReference<CircleProgressView>> circleViews;                       //download circleViews
    private ArrayList<OnStateChangeListener> stateChangeListeners;                                   //download state listeners

    /**
     * The dialog askDownLoad is showing, if any. It is reset to null on dismiss or on the download
     * button, so only one such prompt is open at a time.
     */
    private BaseDialog dialog;
    private Context context;

    /**
     * Running downloads keyed by post id, not audio id. isFull treats one entry as full, so in
     * practice the map holds at most one task.
     */
    private ConcurrentHashMap<String, DownloadTask> downloadTasks;
    /**
     * The request in flight, shared across tasks. downloadAudio aborts any earlier one before it
     * sends its own request and clears the field once a response arrives.
     */
    private HttpGet lastHttpGet = null;
    /**
     * Copied into every task that notifyDataChanged creates. setDownLoadCallBack also pushes it
     * into tasks that are already running.
     */
    private DownLoadCallBacks callBack;

    /**
     * Removes the files for a batch of items in the background after their rows have already been
     * wiped by deleteAllOffline or deleteAllOfflineUser.
     */
    public class ClearCacheTask extends BaseAsyncTask<ArrayList<AudioOfflineInfo>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<AudioOfflineInfo>... params) {

            // A null list is skipped. Each item is deleted with isDownLoaded false, which is
            // passed on to deleteDataById.
            if (params[0] != null) {
                for (AudioOfflineInfo info : params[0]) {
                    delete(info, false, false);
                }
            }

            return null;
        }
    }

    /**
     * The context is used only to read string resources in prompt. getInstance always passes the
     * application context here.
     */
    private OfflineController(Context context) {
        this.context = context;
        downloadTasks = new ConcurrentHashMap<String, DownloadTask>(1);
        // The anonymous LinkedHashMap keeps insertion order and drops the oldest entry once a put
        // makes the size 7. For example, registering a seventh audio evicts the first one
        // registered, so at most six rings are tracked.
        circleViews = new LinkedHashMap<String, WeakReference<CircleProgressView>>() {
            protected boolean removeEldestEntry(Map.Entry<String, WeakReference<CircleProgressView>> eldest) {
                return size() > 6;
            }

            private static final long serialVersionUID = 2087363982707956891L;
        };
    }

    /**
     * Sets the ring's starting state from any running task before storing it, so a view bound
     * while its audio is mid-download shows its progress at once.
     */
    public void addDownloadCircleView(AudioInfo audioInfo, CircleProgressView circleProgressView) {
        circleProgressView.setNeedDrawOriginalImage(true);
        refreshCircleViews(audioInfo, circleProgressView);
        circleViews.put(audioInfo.getId(), new WeakReference<CircleProgressView>(circleProgressView));
    }

    /**
     * When more than ten listeners are registered, the oldest is dropped before the new one is
     * added. Growth stops at eleven: at size 11 one is removed and one is added, so the size stays
     * at 11.
     */
    public void addStateChangeListener(OnStateChangeListener onStateChangeListener) {
        if (stateChangeListeners == null) {
            stateChangeListeners = new ArrayList<OnStateChangeListener>();
        }
        if (stateChangeListeners.size() > 10) {
            stateChangeListeners.remove(0);
        }
        stateChangeListeners.add(onStateChangeListener);
    }

    /**
     * Stops every running download first, then asks whether to continue. Only the download button
     * restarts the queue; cancelling leaves everything stopped. No dialog is built when one is
     * already showing or the activity is finishing.
     */
    public void askDownLoad(Activity activity) {
        cancelAllTasks();

        if ((dialog == null || !dialog.isShowing()) && activity != null && !activity.isFinishing()) {

            dialog = new PapaDialogBuilder(activity).setTitle(R.string.prompt)
                    .setMessage(R.string.prompt_offline_continue)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyDataChanged();
                            OfflineController.this.dialog = null;
                        }
                    }).setCanceledOnTouchOutside(false).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    OfflineController.this.dialog = null;
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns true only when at least one task was present. Every task is cancelled and the map is
     * emptied, whatever state each task was in.
     */
    public boolean cancelAllTasks() {
        boolean isSuc = false;
        if (!CollectionUtils.isEmpty(downloadTasks)) {
            for (String key : downloadTasks.keySet()) {
                DownloadTask task = downloadTasks.get(key);
                if (!task.isCancelled()) {
                    task.cancel(true);
                }
            }

            downloadTasks.clear();
            isSuc = true;
        }
        return isSuc;
    }

    /**
     * Looks the item up by audio id and does the full delete off the calling thread. Nothing
     * happens when no row matches.
     */
    public void delete(final String audioId) {
        new BaseAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AudioOfflineInfo audioOfflineInfo = MySqlLiteDataBase.getInstance().queryByAudioId(audioId);
                if (audioOfflineInfo != null) {
                    delete(audioOfflineInfo);
                }
                return null;
            }
        }.originalExecute();
    }

    public void delete(AudioOfflineInfo audioOfflineInfo) {
        delete(audioOfflineInfo, true, true);
    }

    /**
     * Removes one item from disk and the database. A running task is first marked with
     * setDeleteFile so that, if it still reaches completion, it deletes its partial file instead
     * of renaming it into place.
     */
    public void delete(AudioOfflineInfo audioOfflineInfo, boolean isNeedLoad, boolean isDownLoaded) {
        // 取消任务
        if (downloadTasks.containsKey(audioOfflineInfo.getPostId())) {
            DownloadTask task = downloadTasks.remove(audioOfflineInfo.getPostId());
            task.setDeleteFile();
            task.cancel(true);
        }
        String audioUrl = audioOfflineInfo.getAudioInfo().getUrl();
        String downLoadingPath = AudioUtil.getDownLoadingPath(audioUrl);
        File downloadingFile = new File(downLoadingPath);
        if (downloadingFile.exists()) {
            downloadingFile.delete();
        }
        File downLoadedFile = AudioUtil.getDownLoadedPath(audioUrl);
        // The finished file is removed only when otherUsersHaveTheAudio returns false for this
        // audio id, so a file still recorded for another user stays on disk.
        if (downLoadedFile.exists() && !MySqlLiteDataBase.getInstance().otherUsersHaveTheAudio(audioOfflineInfo.getAudioInfo().getId())) {
            downLoadedFile.delete();
        }
        // The per-post JSON file is named by a database lookup, so this must run before
        // deleteDataById removes the row.
        File offlinejsonFile = new File(AudioUtil.getOfflineJsonDir().getPath(), MySqlLiteDataBase.getInstance().getPostFileName(audioOfflineInfo.getPostId()));
        if (offlinejsonFile != null && offlinejsonFile.exists()) {
            offlinejsonFile.delete();
        }

        MySqlLiteDataBase.getInstance().deleteDataById(audioOfflineInfo.getPostId(), isDownLoaded);
        AudioProgressStore.getInstance().delete(audioOfflineInfo.getAudioInfo().getId());
    }

    /**
     * Same cleanup as the AudioOfflineInfo overload, but starting from a post. When the post has
     * no usable audio URL, only the running task and the database row are removed; files and
     * progress are left alone.
     */
    public void delete(PostInfo postInfo) {
        // 取消任务
        if (downloadTasks.containsKey(postInfo.getId())) {
            DownloadTask task = downloadTasks.remove(postInfo.getId());
            task.setDeleteFile();
            task.cancel(true);
        }

        String audioUrl = null;
        if (postInfo.isAudioAvailable()) {
            audioUrl = postInfo.getAudio().getUrl();
        }
        if (!TextUtils.isEmpty(audioUrl)) {

            String downLoadingPath = AudioUtil.getDownLoadingPath(audioUrl);
            File downloadingFile = new File(downLoadingPath);
            if (downloadingFile.exists()) {
                downloadingFile.delete();
            }

            File downLoadedFile = AudioUtil.getDownLoadedPath(audioUrl);
            if (downLoadedFile.exists() && !MySqlLiteDataBase.getInstance().otherUsersHaveTheAudio(postInfo.getAudio().getId())) {
                downLoadedFile.delete();
            }

            File offlinejsonFile = new File(AudioUtil.getOfflineJsonDir().getPath(), MySqlLiteDataBase.getInstance().getPostFileName(postInfo.getId()));
            if (offlinejsonFile != null && offlinejsonFile.exists()) {
                offlinejsonFile.delete();
            }

            AudioProgressStore.getInstance().delete(postInfo.getAudio().getId());
        }

        MySqlLiteDataBase.getInstance().deleteDataById(postInfo.getId(), true);
    }

    /**
     * The list is read before the wipe because ClearCacheTask needs each item's URL and post id to
     * find its files. The rows themselves are already gone when those deletes run.
     */
    public void deleteAllOffline() {
        ArrayList<AudioOfflineInfo> list = MySqlLiteDataBase.getInstance().getAllDownLoad();
        MySqlLiteDataBase.getInstance().deleteAllOffline();

        if (!CollectionUtils.isEmpty(list)) {
            new ClearCacheTask().originalExecute(list);
        }
    }

    /**
     * Same as deleteAllOffline, limited to the rows of one user id.
     */
    public void deleteAllOfflineUser(String userId) {
        ArrayList<AudioOfflineInfo> list = MySqlLiteDataBase.getInstance().getAllDownLoadByUser(userId);
        MySqlLiteDataBase.getInstance().deleteAllOfflineByUser(userId);

        if (!CollectionUtils.isEmpty(list)) {
            new ClearCacheTask().originalExecute(list);
        }
    }

    /**
     * Cancels every task and clears the singleton, so the next getInstance call builds a fresh
     * controller with new maps.
     */
    public void destroy() {
        if (downloadTasks != null) {
            for (String key : downloadTasks.keySet()) {
                DownloadTask task = downloadTasks.get(key);
                if (!task.isCancelled()) {
                    task.cancel(true);
                }
            }
            downloadTasks.clear();
        }
        downloadTasks = null;
        instance = null;
    }

    /**
     * Returns the live byte count of the task for this item's post id, or 0 when no task is
     * running for it.
     */
    public long getCurrentDownSize(AudioOfflineInfo audioOfflineInfo) {
        if (downloadTasks != null) {
            DownloadTask downloadTask = downloadTasks.get(audioOfflineInfo.getPostId());
            if (downloadTask != null) {
                return downloadTask.getDownSize();
            }
        }
        return 0;
    }

    /**
     * Cancels and forgets every running task, like cancelAllTasks, but reports nothing.
     */
    public void interrupt() {
        if (downloadTasks != null) {
            for (String key : downloadTasks.keySet()) {
                DownloadTask task = downloadTasks.get(key);
                if (!task.isCancelled()) {
                    task.cancel(true);
                }
            }
            downloadTasks.clear();
        }
    }

    /**
     * One running task counts as full, which is what limits downloads to one at a time.
     */
    public boolean isFull() {
        return downloadTasks.size() >= 1;
    }

    /**
     * Progress is on a 0 to 10000 scale. If the view's tag no longer matches the audio id, the
     * view has been rebound to other content, so it is reset to zero instead of showing this
     * download's progress.
     */
    public void notifyCircleProgress(String audioId, int progress) {
        synchronized (circleViews) {
            WeakReference<CircleProgressView> weakCircleProgressView = circleViews.get(audioId);
            CircleProgressView circleProgressView = null;
            if (weakCircleProgressView != null) {
                circleProgressView = weakCircleProgressView.get();
            }
            if (circleProgressView != null) {
                if (circleProgressView.getTag() == null || !StringUtils.equals(circleProgressView.getTag().toString(), audioId)) {
                    circleProgressView.setHideBound(true);
                    circleProgressView.setProgress(0);
                } else {
                    // 10000 means the download is complete
                    if (progress == 10000) {
                        circleProgressView.setHideBound(true);
                        circleProgressView.setMaxProgress(0);
                        circleProgressView.setProgress(progress);
                        circleProgressView.setVisibility(View.GONE);
                    } else {
                        // The maximum is set on every update because the completion branch sets it
                        // to 0. A view reused for a new download gets its scale back this way.
                        circleProgressView.setMaxProgress(10000);
                        circleProgressView.setProgress(progress);
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that two callers cannot both see the map empty and start two tasks. The
     * state is set on the in-memory item before the task is built, and the task's onPreExecute
     * saves it.
     */
    public synchronized void notifyDataChanged() {
        ArrayList<AudioOfflineInfo> offlineInfos = MySqlLiteDataBase.getInstance().getNextNeedDownLoad(1);
        if (!CollectionUtils.isEmpty(offlineInfos)) {
            for (AudioOfflineInfo offlineInfo : offlineInfos) {
                if (!isFull()) {
                    offlineInfo.setState(AudioOfflineInfo.DownloadState.PROGRESSING.getValue());
                    DownloadTask downloadTask = new DownloadTask(offlineInfo);
                    downloadTask.setDownLoadCallBack(callBack);
                    downloadTask.originalExecute();
                    downloadTasks.put(offlineInfo.getPostId(), downloadTask);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Runs only when the database reports a download in progress. If the app is in the background,
     * it posts a notification that opens the offline page and stops all downloads. In the
     * foreground it sends a local broadcast synchronously instead and leaves the downloads
     * running.
     */
    public void prompt() {
        boolean isHasDownloadingTask = MySqlLiteDataBase.getInstance().hasDownLoadingTask();
        if (isHasDownloadingTask) {
            if (!PushService.mAppForeGround) {
                PushInfo push = new PushInfo();
                push.setType(PushType.GotoPage.getValue());
                PushAps ps = new PushAps();
                ps.setAlert(context.getResources().getString(R.string.prompt_offline_netchange));
                push.setAps(ps);
                PushParam param = new PushParam();
                param.setApptitle(GotoPageName.OffLine.getValue() + "");
                push.setParam(param);

                PushService.getInstance().showNotification(push);
                cancelAllTasks();
            } else {
                Intent intent = new Intent("me.papa.intent.action.NOT_WIFI");
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcastSync(intent);
            }
        }
    }

    /**
     * Synchronized on the same map as notifyCircleProgress, so a ring is not removed while a
     * progress update is reading it.
     */
    public void removeCircleView(String audioId) {
        synchronized (circleViews) {
            circleViews.remove(audioId);
        }
    }

    public void removeStateChangeListener(OnStateChangeListener onStateChangeListener) {
        if (stateChangeListeners != null) {
            stateChangeListeners.remove(onStateChangeListener);
        }
    }

    /**
     * Stores the callback for future tasks and swaps it into every running task, so progress goes
     * to the new receiver straight away.
     */
    public void setDownLoadCallBack(DownLoadCallBacks callBack) {
        this.callBack = callBack;
        if (downloadTasks != null) {
            for (String key : downloadTasks.keySet()) {
                DownloadTask task = downloadTasks.get(key);
                task.setDownLoadCallBack(callBack);
            }
        }
    }

    public void setLastHttpGet(HttpGet lastHttpGet) {
        this.lastHttpGet = lastHttpGet;
    }

    /**
     * Resolves the item by audio id. A missing row gives null, which stop ignores.
     */
    public void stop(String audioId) {
        AudioOfflineInfo info = MySqlLiteDataBase.getInstance().queryByAudioId(audioId);
        stop(info);
    }

    /**
     * Cancels the item's task if it has one and saves its final state. A zero size never counts as
     * done: with fileSize 0 and downloadedSize 0 the item becomes PAUSE. A paused item's
     * downloaded size is re-read from the partial file, so a later resume starts from the bytes
     * actually on disk.
     */
    public void stop(AudioOfflineInfo audioOfflineInfo) {
        if (audioOfflineInfo != null) {
            if (downloadTasks.containsKey(audioOfflineInfo.getPostId())) {
                DownloadTask task = downloadTasks.remove(audioOfflineInfo.getPostId());
                if (!task.isCancelled()) {
                    task.cancel(true);
                }
            }
            if (audioOfflineInfo.getDownloadedSize() > 0 && audioOfflineInfo.getDownloadedSize() >= audioOfflineInfo.getFileSize()) {
                audioOfflineInfo.setState(AudioOfflineInfo.DownloadState.DONE.getValue());
            } else {
                audioOfflineInfo.setState(AudioOfflineInfo.DownloadState.PAUSE.getValue());
                String downLoadingPath = AudioUtil.getDownLoadingPath(audioOfflineInfo.getAudioInfo().getUrl());
                File downloadingFile = new File(downLoadingPath);
                if (downloadingFile.exists()) {
                    audioOfflineInfo.setDownloadedSize(downloadingFile.length());
                }
            }
            MySqlLiteDataBase.getInstance().update(audioOfflineInfo);
        }
    }

    /**
     * Pausing is stopping: the task ends and the item keeps what it has downloaded.
     */
    public void pause(AudioOfflineInfo audioOfflineInfo) {
        stop(audioOfflineInfo);
    }

    /**
     * new Handler() binds to the looper of the calling thread, so this must be called from a
     * thread that has one; the dialog is built later on that thread. Cancel marks the item PAUSE
     * and saves it before calling onCancel. Download restarts the queue, then calls onDownload
     * with the item read fresh from the database.
     */
    public void tryNotificationDataChange(final Context context, final String audioId, final CallBack callBack) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    BaseDialog baseDialog = new PapaDialogBuilder(context).setTitle(R.string.prompt)
                            .setMessage(R.string.prompt_offline_continue)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callBack != null && !TextUtils.isEmpty(audioId)) {
                                        AudioOfflineInfo audio = MySqlLiteDataBase.getInstance().queryByAudioId(audioId);
                                        if (audio != null) {
                                            audio.setState(AudioOfflineInfo.DownloadState.PAUSE.getValue());
                                            MySqlLiteDataBase.getInstance().update(audio);
                                            callBack.onCancel(audio);
                                        }
                                    }
                                }
                            })
                            .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyDataChanged();
                                    if (callBack != null && !TextUtils.isEmpty(audioId)) {
                                        AudioOfflineInfo audio = MySqlLiteDataBase.getInstance().queryByAudioId(audioId);
                                        if (audio != null) {
                                            callBack.onDownload(audio);
                                        }
                                    }
                                }
                            }).setCanceledOnTouchOutside(false).create();
                    baseDialog.show();
                }
            }
        });
    }

    /**
     * Both methods only delegate to the database. They do not touch running tasks.
     */
    public void updateAllToPause() {
        MySqlLiteDataBase.getInstance().updateAllToPause();
    }

    public void updateAllToWait() {
        MySqlLiteDataBase.getInstance().updateAllToWait();
    }

    /**
     * Listeners are called on the calling thread in the order they were registered.
     */
    private void notifyStateChanged(AudioOfflineInfo audioOfflineInfo) {
        if (stateChangeListeners != null) {
            for (OnStateChangeListener onStateChangeListener : stateChangeListeners) {
                onStateChangeListener.onChange(audioOfflineInfo);
            }
        }
    }

    /**
     * stop runs first, so the task is out of the map and its state is saved before the next item
     * is started. A stored error is shown once and then cleared. The queue continues unless there
     * is no network connection, in which case a network toast is shown and nothing new starts.
     */
    private synchronized void onTaskEnded(AudioOfflineInfo audioOfflineInfo) {
        stop(audioOfflineInfo);
        if (!TextUtils.isEmpty(audioOfflineInfo.getErrInfo())) {
            Toaster.toastShort(audioOfflineInfo.getErrInfo());
            audioOfflineInfo.setErrInfo(null);
            boolean netState = NetworkUtil.hasConnection();
            if (!netState) {
                Toaster.toastLong(R.string.error_network_unkown);
            } else {
                notifyDataChanged();
            }
        } else {
            notifyDataChanged();
        }
    }

    /**
     * The view is reset first so that a recycled view starts empty. The ring then shows the
     * matching task's bytes directly, with its maximum set to the file size in bytes, unlike the 0
     * to 10000 scale used by notifyCircleProgress. Because the map holds at most one task, the
     * result depends on that single task.
     */
    private void refreshCircleViews(AudioInfo audioInfo, CircleProgressView circleProgressView) {
        circleProgressView.setProgress(0);
        circleProgressView.setHideBound(true);
        for (String key : downloadTasks.keySet()) {
            DownloadTask task = downloadTasks.get(key);
            if (StringUtils.equals(task.getAudioOfflineInfo().getAudioInfo().getId(), audioInfo.getId())) {
                circleProgressView.setMaxProgress(task.getAudioOfflineInfo().getFileSize());
                circleProgressView.setProgress(task.getAudioOfflineInfo().getDownloadedSize());
                circleProgressView.setHideBound(false);
            } else {
                circleProgressView.setProgress(0);
                circleProgressView.setHideBound(true);
            }
        }
    }

    /**
     * One download run for one item. It is created and started only by notifyDataChanged. Its
     * result is the same AudioOfflineInfo it was built with, updated with state and sizes.
     */
    public class DownloadTask extends BaseAsyncTask<AudioOfflineInfo, Integer, AudioOfflineInfo> {
        private DownLoadCallBacks callBack;
        private AudioOfflineInfo offlineInfo;
        private boolean deleteFile = false;

        /**
         * When the size is known but no progress is recorded, the progress is taken from the
         * partial file's length. This calls the controller's callback, because the task's own
         * callback is only set after construction.
         */
        public DownloadTask(AudioOfflineInfo ao) {
            this.offlineInfo = ao;
            if (offlineInfo.getFileSize() > 0 && offlineInfo.getDownloadedSize() <= 0) {
                String downLoadingPath = AudioUtil.getDownLoadingPath(offlineInfo.getAudioInfo().getUrl());
                File downloadingFile = new File(downLoadingPath);
                if (downloadingFile.exists()) {
                    offlineInfo.setDownloadedSize(downloadingFile.length());
                }
            }
            if (OfflineController.this.callBack != null) {
                OfflineController.this.callBack.onPreExecute(offlineInfo);
            }
        }

        /**
         * Each run builds its own client: 10 seconds to connect, 30 seconds between reads, and up
         * to 10 connections. downloadAudio shuts its connection manager down in finally.
         */
        private HttpClient createHttpClient() {
            BasicHttpParams params = new BasicHttpParams();

            HttpConnectionParams.setTcpNoDelay(params, true);
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager();
            manager.setDefaultMaxPerRoute(10);
            manager.setMaxTotal(10);

            return new DefaultHttpClient(manager, params);
        }

        @Override
        protected AudioOfflineInfo doInBackground(AudioOfflineInfo... params) {
            // A non-empty finished file means the item is already complete, so it is marked DONE
            // with both sizes equal to the file length and no request is made.
            File downLoadPath = AudioUtil.getDownLoadedPath(offlineInfo.getAudioInfo().getUrl());
            if (downLoadPath.exists() && downLoadPath.length() > 0) {
                offlineInfo.setFileSize(downLoadPath.length());
                offlineInfo.setDownloadedSize(downLoadPath.length());
                offlineInfo.setState(AudioOfflineInfo.DownloadState.DONE.getValue());
            } else {
                downloadAudio(offlineInfo);
                // Completion requires a positive size at least as large as the file size. The
                // partial file is then renamed to the finished path, or deleted if the item was
                // deleted while downloading. Anything short of completion becomes PAUSE.
                if (offlineInfo.getDownloadedSize() > 0 && offlineInfo.getDownloadedSize() >= offlineInfo.getFileSize()) {
                    offlineInfo.setState(AudioOfflineInfo.DownloadState.DONE.getValue());
                    String downLoadingPath = AudioUtil.getDownLoadingPath(offlineInfo.getAudioInfo().getUrl());
                    File downloadingFile = new File(downLoadingPath);
                    try {
                        if (deleteFile) {
                            downloadingFile.delete();
                        } else {
                            downloadingFile.renameTo(downLoadPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    offlineInfo.setState(AudioOfflineInfo.DownloadState.PAUSE.getValue());
                }
                // The post image is fetched into the image cache whether or not the audio
                // finished, so it is there for offline viewing.
                if (!PaImageCache.getInstance().isImageCached(offlineInfo.getPostImage())) {
                    PaImageCache.getInstance().downLoadBitmapInBakground(offlineInfo.getPostImage());
                }
            }

            return offlineInfo;
        }

        /**
         * Downloads into the partial file, resuming from its current length. All outcomes are
         * written back to audioOfflineInfo: sizes, state and error text. Nothing is thrown to the
         * caller.
         */
        public void downloadAudio(AudioOfflineInfo audioOfflineInfo) {
            RandomAccessFile randomAccessFile = null;
            HttpGet get = null;
            HttpEntity entity = null;
            BufferedInputStream buffer = null;
            int readCount = 8 * 1024;
            String audioUrl = audioOfflineInfo.getAudioInfo().getUrl();
            String downLoadingPath = AudioUtil.getDownLoadingPath(audioUrl);
            File downLoadingFile = new File(downLoadingPath);
            int speed = 0;
            String path = null;
            HttpClient httpClient = null;

            if (!downLoadingFile.exists()) {
                audioOfflineInfo.setDownloadedSize(0);
                path = audioUrl;
                GatherUtil.saveCountLog(301);
            } else {
                audioOfflineInfo.setDownloadedSize(downLoadingFile.length());
                path = audioUrl;
            }
            int percent = 0;
            if (audioOfflineInfo.getFileSize() > 0) {
                // The ratio is scaled to 0 to 10000. For example, 250 of 1000 bytes gives 2500.
                // The -1 marks that no time estimate exists yet.
                percent = (int) (audioOfflineInfo.getDownloadedSize() / (audioOfflineInfo.getFileSize() * 1.0f) * 10000);
                publishProgress(percent, -1);
            }
            try {
                randomAccessFile = new RandomAccessFile(downLoadingFile, "rw");
                httpClient = createHttpClient();

                // route through the carrier's proxy on WAP access points
                if (NetworkUtil.getNetworkType(AppContext.getContext()) == 1) {
                    HttpHost proxy = new HttpHost(NetworkUtil.getHostIp(), NetworkUtil.getHostPort());
                    httpClient.getParams().setParameter("http.route.default-proxy", proxy);
                }

                HttpUtils.captureRequest(httpClient);
                if (lastHttpGet != null) {
                    if (!lastHttpGet.isAborted()) {
                        lastHttpGet.abort();
                    }
                    lastHttpGet = null;
                }
                get = new HttpGet(path);
                setLastHttpGet(get);
                // Asks only for the missing tail. For example, 400 bytes on disk sends
                // "bytes=400-".
                if (audioOfflineInfo.getDownloadedSize() > 0) {
                    get.addHeader("Range", "bytes=" + audioOfflineInfo.getDownloadedSize() + "-");
                }
                HttpResponse response = null;
                response = httpClient.execute(get);
                // If the task was cancelled while the request was blocked, the request is aborted
                // and nothing is written.
                if (isCancelled()) {
                    get.abort();
                    return;
                }
                setLastHttpGet(null);
                int statusCode = response.getStatusLine().getStatusCode();
                if (200 == statusCode || 206 == statusCode) {
                    entity = response.getEntity();

                    if (entity != null && entity.getContent() != null) {
                        buffer = new BufferedInputStream(entity.getContent(), readCount);
                        if (isCancelled()) {
                            return;
                        }
                        // A 200 reply to a resumed request means the server sent the whole file.
                        // The partial file is truncated and the count reset, so the full body is
                        // not appended after the old bytes.
                        if (200 == statusCode && audioOfflineInfo.getDownloadedSize() > 0) {
                            randomAccessFile.setLength(0);
                            audioOfflineInfo.setDownloadedSize(0);
                        }
                        // Seeks to the current end of the file, which is 0 after a truncation, so
                        // writes always append.
                        randomAccessFile.seek(downLoadingFile.length());
                        long filelen = entity.getContentLength();
                        // For a 206 reply the entity length covers only the remaining bytes. The
                        // total is taken after the last slash of Content-Range. For example,
                        // "bytes 400-999/1000" gives 1000 instead of 600.
                        Header contentLengthHeader = response.getFirstHeader("Content-Range");
                        if (contentLengthHeader != null) {
                            String value = contentLengthHeader.getValue();
                            int lastIndexOf = value.lastIndexOf('/');
                            filelen = Long.parseLong(value.substring(lastIndexOf + 1));
                        }
                        audioOfflineInfo.setFileSize(filelen);
                        if (filelen < 0) {
                            Log.e(tag, "Error " + " contentLength=" + filelen);
                        } else {
                            // The total size is saved before the loop so that a paused item knows
                            // its full size later.
                            MySqlLiteDataBase.getInstance().update(audioOfflineInfo);
                            long initDownSize = audioOfflineInfo.getDownloadedSize();
                            byte[] temp = new byte[readCount];
                            int length = 0;
                            long downloadedSize = audioOfflineInfo.getDownloadedSize();
                            long startTime = System.currentTimeMillis();
                            long lastPublishTime = startTime;
                            long endTime = startTime;
                            while ((length = buffer.read(temp)) != -1) {
                                randomAccessFile.write(temp, 0, length);
                                downloadedSize += length;
                                long deltaDownloadedSize = downloadedSize - initDownSize;
                                endTime = System.currentTimeMillis();
                                long deltaTime = endTime - startTime;

                                // estimated remaining time from the average speed since start
                                if (deltaTime > 0) {
                                    // The estimate is in milliseconds. For example, 600 of 1000
                                    // bytes, starting from 200 after 100 ms, is 400 bytes per 100
                                    // ms, or 4 bytes per ms, so the 400 bytes left give 100.
                                    speed = (int) ((filelen - downloadedSize) / (deltaDownloadedSize / (deltaTime * 1.0f)));
                                }

                                audioOfflineInfo.setDownloadedSize(downloadedSize);
                                if (!isCancelled()) {
                                    percent = (int) (downloadedSize / (filelen * 1.0f) * 10000);
                                    // Progress is published at most once every 200 ms, so the UI
                                    // thread is not flooded with updates for every 8 KB chunk.
                                    if (endTime - lastPublishTime > 200) {
                                        lastPublishTime = endTime;
                                        publishProgress(percent, speed);
                                    }
                                } else {
                                    final AudioOfflineInfo cancelledInfo = audioOfflineInfo;
                                    // Listeners are told on the main looper, because this code
                                    // runs on the background thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyStateChanged(cancelledInfo);
                                        }
                                    });
                                    Log.e(tag, "==================Download task cancelled===============");
                                    break;
                                }
                            }
                            audioOfflineInfo.setDownloadedSize(downloadedSize);

                        }
                    }
                } else {
                    // Only a 404 sets an error message and PAUSE. Other failing codes just abort
                    // the request and log it, leaving the state as it was.
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        audioOfflineInfo.setErrInfo("对不起，你所下载的资源可能已经删除！");
                        audioOfflineInfo.setState(AudioOfflineInfo.DownloadState.PAUSE.getValue());
                    }
                    if (get != null)
                        get.abort();
                    Log.w(tag, "Error " + statusCode + " while retrieving audio from " + audioOfflineInfo.getAudioInfo().getUrl());
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (get != null) {
                    get.abort();
                }

                // The generic error text is set only when the state value is below PAUSE's. The
                // state is always forced to PAUSE afterwards.
                if (audioOfflineInfo.getState() < AudioOfflineInfo.DownloadState.PAUSE.getValue()) {
                    audioOfflineInfo.setErrInfo("下载失败，请稍后再试");
                }
                audioOfflineInfo.setState(AudioOfflineInfo.DownloadState.PAUSE.getValue());
            } finally {
                if (entity != null) {
                    try {
                        EntityUtils.consume(entity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The final count comes from the actual file length rather than the loop counter,
                // so it matches what is on disk even after an error mid-write. It is 0 when the
                // partial file no longer exists.
                if (downLoadingFile != null && !downLoadingFile.exists()) {
                    audioOfflineInfo.setDownloadedSize(0);
                } else {
                    if (randomAccessFile != null) {
                        try {
                            audioOfflineInfo.setDownloadedSize(randomAccessFile.length());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }

        public AudioOfflineInfo getAudioOfflineInfo() {
            return offlineInfo;
        }

        public long getDownSize() {
            return offlineInfo.getDownloadedSize();
        }

        /**
         * Success needs the downloaded size to equal the file size exactly. The callback then gets
         * 100 percent with 0 time left, and the ring gets the completion value 10000. onTaskEnded
         * then saves the state and starts the next item. The final notifyDataChanged finds the
         * slot already taken in that case, so it only starts an item when none was started.
         */
        @Override
        protected void onPostExecute(AudioOfflineInfo audioOfflineInfo) {
            if (callBack != null) {
                if (offlineInfo.getDownloadedSize() > 0 && offlineInfo.getDownloadedSize() == offlineInfo.getFileSize()) {
                    callBack.progress(offlineInfo, 100, 0);
                    callBack.done(audioOfflineInfo);
                    notifyCircleProgress(offlineInfo.getAudioInfo().getId(), 10000);
                }
            }
            onTaskEnded(audioOfflineInfo);
            notifyStateChanged(offlineInfo);
            notifyDataChanged();
        }

        /**
         * Runs before the background work. It clears any earlier error, saves PROGRESSING, and
         * notifies listeners. When the size is already known, it publishes the resume point so the
         * UI starts at the right place.
         */
        @Override
        protected void onPreExecute() {
            offlineInfo.setErrInfo(null);
            offlineInfo.setState(AudioOfflineInfo.DownloadState.PROGRESSING.getValue());
            MySqlLiteDataBase.getInstance().update(offlineInfo);
            notifyStateChanged(offlineInfo);

            if (callBack != null && offlineInfo != null) {
                int percent = 0;
                if (offlineInfo.getFileSize() > 0) {
                    percent = (int) (offlineInfo.getDownloadedSize() / (offlineInfo.getFileSize() * 1.0f) * 10000);
                    publishProgress(percent, -1);
                }
            }
        }

        /**
         * values[0] is on the 0 to 10000 scale; integer division by 100 gives whole percent for
         * the callback, for example 2537 becomes 25. values[1] is the time estimate, or -1. The
         * ring gets the unscaled value.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (callBack != null) {
                callBack.progress(offlineInfo, values[0] / 100, values[1]);
            }
            notifyCircleProgress(offlineInfo.getAudioInfo().getId(), values[0]);
        }

        /**
         * Checked only after a complete download, where it makes the task delete the partial file
         * instead of renaming it to the finished path.
         */
        public void setDeleteFile() {
            this.deleteFile = true;
        }

        public void setDownLoadCallBack(DownLoadCallBacks callBack) {
            this.callBack = callBack;
        }

    }

    /**
     * Synchronized lazy creation. After destroy sets instance to null, the next call builds a new
     * controller.
     */
    public static synchronized OfflineController getInstance() {
        if (instance == null) {
            instance = new OfflineController(AppContext.getContext());
        }
        return instance;
    }
}
