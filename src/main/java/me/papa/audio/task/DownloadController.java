/*
 * Manages offline audio downloads for posts. One shared controller takes the next waiting record
 * from the local database, runs at most one AudioDownloadTask at a time, and resumes partial files
 * with HTTP Range requests into a temporary file. That file is renamed to the finished path once
 * the downloaded size reaches the file size. Each task that ends writes its state back through
 * stop, tells the registered listeners and calls notifyDataChanged, so downloads chain one after
 * another. Progress goes from the download loop through publishProgress to a DownLoadCallBacks
 * receiver and to cached CircleProgressView widgets keyed by audio id.
 */
package me.papa.audio.task;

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
import ch.boye.httpclientandroidlib.HttpStatus;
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
import me.papa.model.AudioOfflineInfo.AudioOfflineState;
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
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.CircleProgressView;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;

/**
 * Holds one shared instance that getInstance creates lazily; downloadTasks maps post id to running
 * task and also acts as the concurrency limit through isFull.
 */
public class DownloadController
{
    private static DownloadController instance;
    private final String logTag = this.getClass().getSimpleName();
    private ArrayList<OnStateChangeListener> stateChangeListeners;
    private Context context;
    /**
     * The request that is currently executing for any task; a new download aborts it first, so
     * only one fetch is open, and it is cleared once a response arrives.
     */
    private HttpGet lastHttpGet = null;

    private DownLoadCallBacks callBack;
    private BaseDialog dialog;

    /**
     * Running downloads keyed by post id. Tasks are added only in notifyDataChanged and removed by
     * stop, delete and the cancel-all paths, so an entry means a task was started and not yet
     * finalised.
     */
    private ConcurrentHashMap<String, AudioDownloadTask> downloadTasks;

    /**
     * Progress widgets keyed by audio id, held through weak references so a discarded view is not
     * kept alive by this map.
     */
    private LinkedHashMap<String, WeakReference<CircleProgressView>> circleViews;

    private DownloadController(Context context)
    {
        this.context = context;
        // Sized for one entry, matching the single-task limit in isFull.
        downloadTasks = new ConcurrentHashMap<>(1);

        circleViews = new LinkedHashMap<String, WeakReference<CircleProgressView>>()
        {
            private static final long serialVersionUID = 2087363982707956891L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, WeakReference<CircleProgressView>> eldest)
            {
                // Evicts the oldest inserted entry once a seventh is added, so at most six widgets
                // are tracked; registering views for audio ids A through G drops A.
                return size() > 6;
            }
        };
    }

    public static synchronized DownloadController getInstance()
    {
        if (instance == null)
        {
            instance = new DownloadController(AppContext.getContext());
        }
        return instance;
    }

    public void addDownloadCircleView(AudioInfo audioInfo, CircleProgressView circleProgressView)
    {
        circleProgressView.setNeedDrawOriginalImage(true);
        // Syncs the new widget with any running task before it is registered, so a view shown
        // again displays the current bytes at once instead of waiting for the next progress
        // update.
        refreshCircleViews(audioInfo, circleProgressView);
        circleViews.put(audioInfo.getId(), new WeakReference<>(circleProgressView));
    }

    public void addStateChangeListener(OnStateChangeListener listener)
    {
        if (stateChangeListeners == null)
        {
            stateChangeListeners = new ArrayList<>();
        }
        // Caps the list: when it already holds 11 listeners, the oldest is dropped before adding,
        // so it never grows past 11 entries.
        if (stateChangeListeners.size()>10){
            stateChangeListeners.remove(0);
        }
        stateChangeListeners.add(listener);
    }

    public void askDownLoad(Activity activity)
    {
        // Every running download is cancelled before asking, so the answer decides whether
        // downloading restarts; Download calls notifyDataChanged to start the next waiting record,
        // and Cancel leaves everything stopped.
        cancelAllTasks();
        // Avoids stacking a second prompt while one is visible; the field is reset on dismiss and
        // on Download, so a later call can show the prompt again.
        if (dialog == null || !dialog.isShowing())
        {
            // A finishing activity can't host a dialog, so the prompt is skipped in that case.
            if (activity != null && !activity.isFinishing())
            {
                dialog = new PapaDialogBuilder(activity).setTitle(R.string.prompt).setMessage(R.string.prompt_offline_continue)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                notifyDataChanged();
                                DownloadController.this.dialog = null;
                            }
                        }).setCanceledOnTouchOutside(false).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {

                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        DownloadController.this.dialog = null;
                    }
                });
                dialog.show();
            }
        }
    }

    public void cancelAllTasks()
    {
        if (downloadTasks != null)
        {
            // Each task is cancelled with interruption allowed; the download loop checks
            // isCancelled after every buffer and breaks out. The map is cleared afterwards, so
            // isFull reports room for a new task.
            for (String key : downloadTasks.keySet())
            {
                AudioDownloadTask task = downloadTasks.get(key);
                if (!task.isCancelled())
                {
                    task.cancel(true);
                }
            }
            downloadTasks.clear();
        }
    }

    public void delete(final AudioOfflineInfo info)
    {
        delete(info, true, true);
    }

    public void delete(final AudioOfflineInfo info, boolean needNotification, boolean needChangeState)
    {
        // A running task is removed from the map first and flagged with setDeleteFile, so if it
        // still reaches its end it deletes the temp file instead of renaming it into the finished
        // path.
        if (downloadTasks.containsKey(info.getPostId()))
        {
            AudioDownloadTask task = downloadTasks.remove(info.getPostId());
            task.setDeleteFile();
            task.cancel(true);
        }
        String url = info.getAudioInfo().getUrl();

        // The partial temp file for this URL is removed unconditionally.
        String path = AudioUtil.getOfflineDownLoadingFilePath(url);
        File temp = new File(path);
        if (temp.exists())
        {
            temp.delete();
        }

        File file = AudioUtil.getOfflineDownLoadedFilePath(url);
        if (file.exists())
        {
            // The finished path is derived from the URL alone, so the file is kept while any other
            // user's record still has this audio id.
            if (!MySqlLiteDataBase.getInstance().otherUsersHaveTheAudio(info.getAudioInfo().getId()))
            {
                file.delete();
            }
        }
        // The JSON file name is read from the database by post id, and this lookup comes before
        // the row is deleted below.
        File jsonFile = new File(AudioUtil.getOfflineJsonDir().getPath(), MySqlLiteDataBase.getInstance().getPostFileName(info.getPostId()));
        if (jsonFile != null && jsonFile.exists())
        {
            jsonFile.delete();
        }
        // needChangeState is passed through to the database delete; ClearCacheTask passes false,
        // because its rows were already removed before it runs.
        MySqlLiteDataBase.getInstance().deleteDataById(info.getPostId(), needChangeState);

        // Also drops the stored progress entry for this audio id.
        AudioProgressStore.getInstance().delete(info.getAudioInfo().getId());
    }

    /**
     * Same clean-up as the AudioOfflineInfo version, keyed by the post id. File removal is skipped
     * when the post has no available audio or an empty URL, but the database row is deleted in
     * every case.
     */
    public void delete(final PostInfo info)
    {
        if (downloadTasks.containsKey(info.getId()))
        {
            AudioDownloadTask task = downloadTasks.remove(info.getId());
            task.setDeleteFile();
            task.cancel(true);
        }

        String url = null;
        if (info.isAudioAvailable())
        {
            url = info.getAudio().getUrl();
        }

        if (!TextUtils.isEmpty(url))
        {
            String path = AudioUtil.getOfflineDownLoadingFilePath(url);
            File temp = new File(path);
            if (temp.exists())
            {
                temp.delete();
            }

            File file = AudioUtil.getOfflineDownLoadedFilePath(url);
            if (file.exists())
            {
                if (!MySqlLiteDataBase.getInstance().otherUsersHaveTheAudio(info.getAudio().getId()))
                {
                    file.delete();
                }
            }

            File jsonFile = new File(AudioUtil.getOfflineJsonDir().getPath(), MySqlLiteDataBase.getInstance().getPostFileName(info.getId()));
            if (jsonFile != null && jsonFile.exists())
            {
                jsonFile.delete();
            }
            AudioProgressStore.getInstance().delete(info.getAudio().getId());
        }
        MySqlLiteDataBase.getInstance().deleteDataById(info.getId(), true);
    }

    public void deleteAllOffline()
    {
        // The list is read before the rows are deleted, because those records are what tell which
        // files to remove; the file deletion then runs in ClearCacheTask's doInBackground.
        ArrayList<AudioOfflineInfo> allInfos = MySqlLiteDataBase.getInstance().getAllDownLoad();
        MySqlLiteDataBase.getInstance().deleteAllOffline();
        if (!CollectionUtils.isEmpty(allInfos))
        {
            ClearCacheTask deleteTask = new ClearCacheTask();
            deleteTask.originalExecute(new ArrayList[]{allInfos});
        }
    }

    public void deleteAllOfflineUser(String userId)
    {
        // Same order as deleteAllOffline, limited to one user's records; finished files still
        // listed for other users survive through the otherUsersHaveTheAudio check in delete.
        ArrayList<AudioOfflineInfo> allInfos = MySqlLiteDataBase.getInstance().getAllDownLoadByUser(userId);

        MySqlLiteDataBase.getInstance().deleteAllOfflineByUser(userId);

        if (!CollectionUtils.isEmpty(allInfos))
        {
            ClearCacheTask deleteTask = new ClearCacheTask();
            deleteTask.originalExecute(new ArrayList[]{allInfos});
        }
    }

    /**
     * Cancels and forgets every task, then drops the singleton, so the next getInstance builds a
     * fresh controller with empty maps; callers go through getInstance again afterwards.
     */
    public void destory()
    {
        if (downloadTasks != null)
        {
            for (String key : downloadTasks.keySet())
            {
                AudioDownloadTask task = downloadTasks.get(key);
                if (!task.isCancelled())
                {
                    task.cancel(true);
                }
            }
            downloadTasks.clear();
        }

        downloadTasks = null;
        instance = null;
    }

    /**
     * Returns the live byte count of a running task, or 0 when the post has no task in the map.
     */
    public long getCurrentDownSize(AudioOfflineInfo info)
    {
        if (downloadTasks != null)
        {
            AudioDownloadTask task = downloadTasks.get(info.getPostId());
            if (task != null)
            {
                return task.getDownSize();
            }
        }
        return 0;
    }

    /**
     * Only one download runs at a time, because the map counts as full as soon as it holds a
     * single task.
     */
    public boolean isFull()
    {
        return downloadTasks.size() >= 1;
    }

    /**
     * value is on a 0 to 10000 scale, in hundredths of a percent; 10000 means complete and hides
     * both the ring and the view.
     */
    public void notifyCircleProgress(String audioId, int value)
    {
        synchronized (circleViews)
        {
            WeakReference<CircleProgressView> reference = circleViews.get(audioId);
            if (reference != null)
            {
                CircleProgressView circleProgressView = reference.get();
                if (circleProgressView != null)
                {
                    // A registered view whose tag no longer equals this audio id is not drawn with
                    // this download's progress; instead its ring is hidden and reset to 0.
                    if (circleProgressView.getTag() != null && StringUtils.equals(circleProgressView.getTag().toString(), audioId))
                    {
                        if (value == 10000)
                        {
                            circleProgressView.setHideBound(true);
                            circleProgressView.setMaxProgress(0);
                            circleProgressView.setProgress(value);
                            circleProgressView.setVisibility(View.GONE);
                        }
                        else
                        {
                            // For example, a value of 2500 draws a quarter of the ring against the
                            // maximum of 10000.
                            circleProgressView.setMaxProgress(10000);
                            circleProgressView.setProgress(value);
                        }
                    }
                    else
                    {
                        circleProgressView.setHideBound(true);
                        circleProgressView.setProgress(0);
                    }
                }
            }
        }
    }

    /**
     * Synchronized, so two callers can't both pass isFull and start two tasks. It asks the
     * database for one waiting record, marks it PROGRESSING in memory, starts its task with the
     * current callback and registers it. It returns as soon as the map is full, so nothing new
     * starts while a download runs.
     */
    public synchronized void notifyDataChanged()
    {
        ArrayList<AudioOfflineInfo> list = MySqlLiteDataBase.getInstance().getNextNeedDownLoad(1);
        if (!CollectionUtils.isEmpty(list))
        {
            for (AudioOfflineInfo info : list)
            {
                if (!isFull())
                {
                    info.setState(AudioOfflineInfo.AudioOfflineState.PROGRESSING.getValue());
                    AudioDownloadTask task = new AudioDownloadTask(info);
                    task.setDownLoadCallBack(callBack);
                    // The task reads its record from its constructor argument, so it is started
                    // with an empty parameter array.
                    task.originalExecute(new AudioOfflineInfo[0]);
                    // Registering right after the start is what makes isFull true for the next
                    // turn of the loop and for the next call.
                    downloadTasks.put(info.getPostId(), task);
                }
                else
                {
                    return;
                }
            }
        }
    }

    /**
     * Acts only while the database has a downloading record. In the background, the user gets a
     * notification that opens the offline page, and all tasks are cancelled. In the foreground, a
     * NOT_WIFI local broadcast is sent and tasks are left running.
     */
    public void prompt()
    {
        if (MySqlLiteDataBase.getInstance().hasDownLoadingTask())
        {
            if (!PushService.mAppForeGround)
            {
                            /* 生成Push对象。封装数据*/
                PushInfo pushInfo = new PushInfo();
                pushInfo.setType(PushType.GotoPage.getValue());
                PushAps aps = new PushAps();
                aps.setAlert(context.getResources().getString(R.string.prompt_offline_netchange));
                pushInfo.setAps(aps);
                PushParam pushParam = new PushParam();
                // The target page value is passed, as a string, in the apptitle field of the push
                // parameters.
                pushParam.setApptitle(GotoPageName.OffLine.getValue() + "");
                pushInfo.setParam(pushParam);
                PushService.getInstance(context).showNotification(pushInfo);
                cancelAllTasks();
            }
            else
            {
                // sendBroadcastSync runs the matching receivers before returning, on this same
                // thread.
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcastSync(new Intent("me.papa.intent.action.NOT_WIFI"));
            }
        }
    }

    public void removeCircleView(String audioId)
    {
        // Locks circleViews, the same lock notifyCircleProgress holds, so a removal can't
        // interleave with a progress update.
        synchronized (circleViews)
        {
            circleViews.remove(audioId);
        }
    }

    public void removeStateChangeListener(OnStateChangeListener listener)
    {
        if (stateChangeListeners != null)
        {
            stateChangeListeners.remove(listener);
        }
    }

    public void setDownLoadCallBack(DownLoadCallBacks downLoadCallBack)
    {
        // Stores the receiver for future tasks and also rewires every running task, so a receiver
        // attached later still gets progress and completion.
        this.callBack = downLoadCallBack;
        if (downloadTasks != null)
        {
            for (String key : downloadTasks.keySet())
            {
                AudioDownloadTask task = downloadTasks.get(key);
                task.setDownLoadCallBack(downLoadCallBack);
            }
        }
    }

    public void setLastHttpGet(HttpGet lastHttpGet)
    {
        this.lastHttpGet = lastHttpGet;
    }

    public void stop(String postId)
    {
        // Looks up the record by post id; if the lookup yields null, the overload below does
        // nothing.
        stop(MySqlLiteDataBase.getInstance().query(postId));
    }

    /**
     * Ends a download and persists where it stands. The task is removed and cancelled; the record
     * becomes DONE when the downloaded count is positive and reaches the file size, and otherwise
     * PAUSE, with the count re-read from the temp file. For example, 1000 of 1000 bytes gives
     * DONE, while 400 of 1000 gives PAUSE with the size taken from the file's real length.
     */
    public void stop(AudioOfflineInfo info)
    {
        if (info != null)
        {
            if (downloadTasks.containsKey(info.getPostId()))
            {
                AudioDownloadTask task = downloadTasks.remove(info.getPostId());
                if (!task.isCancelled())
                {
                    task.cancel(true);
                }
            }

            if (info.getDownloadedSize() > 0 && info.getDownloadedSize() >= info.getFileSize())
            {
                info.setState(AudioOfflineState.DONE.getValue());
            }
            else
            {
                info.setState(AudioOfflineState.PAUSE.getValue());
                File file = new File(AudioUtil.getOfflineDownLoadingFilePath(info.getAudioInfo().getUrl()));
                if (file.exists())
                {
                    info.setDownloadedSize(file.length());
                }
            }
            MySqlLiteDataBase.getInstance().update(info);
        }
    }

    public void tryNotificationDataChage(final Context context, final String postId, final CallBack callBack)
    {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the dialog opens after the current message finishes.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (context != null)
                {
                    new PapaDialogBuilder(context).setTitle(R.string.prompt).setMessage(R.string.prompt_offline_continue)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Cancel records a pause for the post in the database and
                                    // hands the reloaded record to the caller; no running task is
                                    // touched here.
                                    if (callBack != null && !TextUtils.isEmpty(postId))
                                    {
                                        AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance().query(postId);
                                        if (offlineInfo != null)
                                        {
                                            offlineInfo.setState(AudioOfflineInfo.AudioOfflineState.PAUSE.getValue());
                                            MySqlLiteDataBase.getInstance().update(offlineInfo);
                                            callBack.onCancel(offlineInfo);
                                        }
                                    }
                                }
                            }).setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Download starts the next waiting record first, then reloads
                                    // the record by post id and passes it to onDownload.
                                    notifyDataChanged();
                                    if (callBack != null && !TextUtils.isEmpty(postId))
                                    {
                                        AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance().query(postId);
                                        if (offlineInfo != null)
                                        {
                                            callBack.onDownload(offlineInfo);
                                        }
                                    }
                                }
                            }).setCanceledOnTouchOutside(false).create().show();
                }
            }
        });
    }

    public void updateAllToPause()
    {
        // Only rewrites the stored states; running tasks are not cancelled here.
        MySqlLiteDataBase.getInstance().updateAllToPause();
    }

    public void updateAllToWait()
    {
        MySqlLiteDataBase.getInstance().updateAllToWait();
    }

    /**
     * Builds a new client for each download: 10 s to connect, 30 s without data before a read
     * fails, and Nagle's algorithm disabled. downloadAudio shuts its connection manager down in
     * its finally block.
     */
    private HttpClient createHttpClient()
    {
        final BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager();

        cm.setDefaultMaxPerRoute(10);
        cm.setMaxTotal(10);

        return new DefaultHttpClient(cm, params);
    }

    /**
     * Calls each listener in list order on whichever thread calls this; in this class that is
     * onPreExecute, finishDownload and a runnable posted to the main looper.
     */
    private void notifyStateChanged(AudioOfflineInfo offlineInfo)
    {
        if (stateChangeListeners != null)
        {
            for (OnStateChangeListener listener : stateChangeListeners)
            {
                listener.onChange(offlineInfo);
            }
        }
    }

    /**
     * Finalises the state with stop, then decides whether to chain. A set error text is shown once
     * and then cleared. With an error and no connection, a network message follows and the next
     * download is not started; in every other case, notifyDataChanged picks the next waiting
     * record.
     */
    private synchronized void onDownloadStopped(AudioOfflineInfo info)
    {
        stop(info);

        if (!TextUtils.isEmpty(info.getErrInfo()))
        {
            Toaster.toastShort(info.getErrInfo());
            info.setErrInfo(null);
            if (!NetworkUtil.hasConnection())
            {
                Toaster.toastLong(R.string.error_network_unkown);
            }
            else
            {
                notifyDataChanged();
            }
        }
        else
        {
            notifyDataChanged();
        }
    }

    /**
     * For the running task whose audio id matches, sets the ring maximum to the file size in bytes
     * and its progress to the downloaded bytes. For a task of another audio, the ring is reset and
     * hidden. With no running task, the view is left untouched.
     */
    private void refreshCircleViews(AudioInfo audioInfo, CircleProgressView circleProgressView)
    {
        for (String key : downloadTasks.keySet())
        {
            AudioDownloadTask task = downloadTasks.get(key);
            if (StringUtils.equals(task.getAudioOfflineInfo().getAudioInfo().getId(), audioInfo.getId()))
            {
                circleProgressView.setMaxProgress(task.getAudioOfflineInfo().getFileSize());
                circleProgressView.setProgress(task.getAudioOfflineInfo().getDownloadedSize());
                circleProgressView.setHideBound(false);
            }
            else
            {
                circleProgressView.setProgress(0);
                circleProgressView.setHideBound(true);
            }
        }
    }

    /**
     * Receives the answer from the tryNotificationDataChage prompt; both methods get the record
     * re-read from the database.
     */
    public interface CallBack
    {
        void onCancel(AudioOfflineInfo info);

        void onDownload(AudioOfflineInfo info);
    }

    /**
     * Deletes the files of records whose rows were already removed by deleteAllOffline or
     * deleteAllOfflineUser, calling delete with both flags false.
     */
    public class ClearCacheTask extends BaseAsyncTask
    {
        protected Void deleteInfos(ArrayList<AudioOfflineInfo>... infos)
        {
            // Only the first array element is used, and a null list does nothing.
            if (infos[0] != null)
            {

                for (AudioOfflineInfo info : infos[0])
                {
                    delete(info, false, false);
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return deleteInfos((ArrayList<AudioOfflineInfo>[]) params);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    /**
     * One download of one record. doInBackground runs downloadInBackground, and progress arrives
     * in updateProgress as a pair: a value from 0 to 10000, and the remaining ms or -1.
     * onPostExecute ends in finishDownload, which frees the slot through stop and starts the next
     * record.
     */
    public class AudioDownloadTask extends BaseAsyncTask
    {
        private AudioOfflineInfo offlineInfo;
        /**
         * Set by delete, so a completed download discards its temp file instead of renaming it
         * into place.
         */
        private boolean deleteFile = false;
        private DownLoadCallBacks callBack;

        public AudioDownloadTask(AudioOfflineInfo offlineInfo)
        {
            this.offlineInfo = offlineInfo;

            // When the size is known but no progress is stored, the temp file's length is taken as
            // progress, so the first value shown reflects the bytes already on disk.
            if (offlineInfo.getFileSize() > 0 && offlineInfo.getDownloadedSize() <= 0)
            {
                File file = new File(AudioUtil.getOfflineDownLoadingFilePath(offlineInfo.getAudioInfo().getUrl()));
                if (file.exists())
                {
                    offlineInfo.setDownloadedSize(file.length());
                }
            }
            if (callBack != null)
            {
                callBack.onPreExecute(offlineInfo);
            }
        }

        protected AudioOfflineInfo downloadInBackground(AudioOfflineInfo... params)
        {
            // If the finished file exists and isn't empty, nothing is fetched: both sizes are set
            // from its length and the record is DONE.
            File file = AudioUtil.getOfflineDownLoadedFilePath(offlineInfo.getAudioInfo().getUrl());
            if (!file.exists() || file.length() <= 0)
            {
                downloadAudio(offlineInfo);
                // Complete means at least one byte and no fewer bytes than the file size; 5000 of
                // 5000 bytes is DONE, and 4999 is PAUSE.
                if (offlineInfo.getDownloadedSize() > 0 && offlineInfo.getDownloadedSize() >= offlineInfo.getFileSize())
                {
                    offlineInfo.setState(AudioOfflineState.DONE.getValue());
                    File temp = new File(AudioUtil.getOfflineDownLoadingFilePath(offlineInfo.getAudioInfo().getUrl()));
                    try
                    {
                        if (deleteFile)
                        {
                            temp.delete();
                        }
                        else
                        {
                            // Renaming moves the temp file onto the finished path, which the next
                            // call checks before fetching anything.
                            temp.renameTo(file);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    offlineInfo.setState(AudioOfflineInfo.AudioOfflineState.PAUSE.getValue());
                }
                // The post's image is fetched into storage when it is missing, so the offline
                // record has its picture available too.
                if (!PaImageCache.getInstance().hasImageFromStorage(offlineInfo.getPostImage()))
                {
                    PaImageCache.getInstance().downLoadBitmapInBakground(offlineInfo.getPostImage());
                }
                return offlineInfo;
            }
            else
            {
                // 音频文件已存在
                offlineInfo.setFileSize(file.length());
                offlineInfo.setDownloadedSize(file.length());
                offlineInfo.setState(AudioOfflineState.DONE.getValue());
            }

            return offlineInfo;
        }

        /**
         * Called from onPostExecute. Completion here needs the downloaded size to equal the file
         * size exactly; then the receiver gets 100 percent and done, and the ring gets 10000.
         * Afterwards, onDownloadStopped persists the state and frees the slot, listeners are told,
         * and the next record is requested.
         */
        protected void finishDownload(AudioOfflineInfo offlineInfo)
        {
            if (callBack != null)
            {
                if (this.offlineInfo.getDownloadedSize() > 0 && this.offlineInfo.getDownloadedSize() == this.offlineInfo.getFileSize())
                {
                    callBack.progress(this.offlineInfo, 100, 0);
                    callBack.done(offlineInfo);
                    notifyCircleProgress(this.offlineInfo.getAudioInfo().getId(), 10000);
                }
            }
            onDownloadStopped(offlineInfo);
            notifyStateChanged(this.offlineInfo);
            notifyDataChanged();
        }

        /**
         * Fetches the URL into the temp file, resuming from its current length. On return, info
         * holds the file size and the byte count really on disk, and after a failure also PAUSE
         * and possibly an error text; the caller decides DONE from these numbers.
         */
        public void downloadAudio(AudioOfflineInfo info)
        {
            long contentLength;
            BufferedInputStream bis = null;
            RandomAccessFile raf = null;
            HttpGet httpGet = null;
            HttpEntity resEntity = null;
            HttpClient client = null;
            File file = null;
            String outputPath = AudioUtil.getOfflineDownLoadingFilePath(info.getAudioInfo().getUrl());
            file = new File(outputPath);
            long downLoadedSize = 0;
            // A missing temp file means a fresh start from byte 0; an existing one is resumed from
            // its length.
            if (!file.exists())
            {
                info.setDownloadedSize(0);
                GatherUtil.saveCountLog(301);
            }
            else
            {
                downLoadedSize = file.length();
                info.setDownloadedSize(downLoadedSize);
            }

            float totalSize = info.getFileSize();
            if (totalSize > 0)
            {
                // The initial progress uses the 0 to 10000 scale, with -1 for an unknown remaining
                // time; for example, 1500 of 6000 bytes gives 2500.
                this.publishProgress(new Integer[]{(int) ((downLoadedSize / totalSize) * 10000), -1});
            }

            try
            {
                // Mode rw creates the temp file if it doesn't exist, so the later length checks
                // find it.
                raf = new RandomAccessFile(file, "rw");
                client = createHttpClient();
                // this access point type needs the carrier's proxy
                if (NetworkUtil.getNetworkType(AppContext.getContext()) == 1)
                {
                    HttpHost proxy = new HttpHost(NetworkUtil.getHostIp(), NetworkUtil.getHostPort());
                    client.getParams().setParameter("http.route.default-proxy", proxy);
                }

                // Aborts whatever request an earlier task left open, since all tasks share this
                // one field; the new request is then stored so that it can be aborted in turn.
                if (lastHttpGet != null)
                {
                    Log.e(logTag, "================== lastHttpGet.abort()===============");
                    if (!lastHttpGet.isAborted())
                    {
                        lastHttpGet.abort();
                    }
                    lastHttpGet = null;
                }
                httpGet = new HttpGet(info.getAudioInfo().getUrl());
                setLastHttpGet(httpGet);
                if (info.getDownloadedSize() > 0)
                {
                    // Asks only for the bytes after those already on disk; with 4096 bytes stored
                    // it sends Range bytes=4096-. The server may still answer 200 with the whole
                    // file.
                    httpGet.addHeader("Range", "bytes=" + info.getDownloadedSize() + "-");
                }
                final HttpResponse response = client.execute(httpGet);
                // A task cancelled while waiting for the headers returns without writing anything;
                // finally still releases the client and syncs the size.
                if (isCancelled())
                {
                    return;
                }
                setLastHttpGet(null);
                final int statusCode = response.getStatusLine().getStatusCode();
                // 200 means a full body and 206 a partial one; any other code writes nothing.
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT)
                {
                    final HttpEntity entity = response.getEntity();
                    resEntity = entity;

                    String contentRange;
                    long transferredSize = downLoadedSize;
                    if (entity != null && entity.getContent() != null)
                    {
                        bis = new BufferedInputStream(entity.getContent(), 8 * 1024);
                        if (isCancelled())
                        {
                            return;
                        }
                        // Writing starts at the current end of the temp file, the same offset sent
                        // in the Range header, so resumed bytes follow the ones already on disk. A
                        // 200 reply restarts the temp file below.
                        raf.seek(file.length());
                        contentLength = entity.getContentLength();
                        Header contentRangeHead = response.getFirstHeader("Content-Range");
                        if (contentRangeHead != null)
                        {
                            contentRange = contentRangeHead.getValue();
                            // The total size is read after the last slash of Content-Range, so
                            // bytes 4096-9999/10000 gives 10000; without that header, the entity
                            // length is used, which for a 200 reply is the whole file.
                            contentLength = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
                        }
                        // A negative length means no size was sent; the download stops here
                        // without storing a file size.
                        if (contentLength < 0)
                        {
                            Log.e(logTag, "Error  contentLength=" + contentLength);
                            return;
                        }
                        info.setFileSize(contentLength);
                        // A 200 reply carries the whole file, so the temp file starts over.
                        if (statusCode == HttpStatus.SC_OK)
                        {
                            raf.setLength(0);
                            info.setDownloadedSize(0);
                        }
                        // The size is stored before streaming, so the record shows the total even
                        // if the transfer fails partway.
                        MySqlLiteDataBase.getInstance().update(info);
                        downLoadedSize = info.getDownloadedSize();
                        transferredSize = downLoadedSize;

                        int bytesRead;
                        final byte buf[] = new byte[8192];
                        long timeSinceStart;
                        long time;
                        long sessionSize;
                        float speed;
                        int progress;
                        int needTime = 0;
                        final long start = System.currentTimeMillis();
                        long lastPublishTime = start;
                        // Each buffer of up to 8192 bytes is written at once, and the stored count
                        // is updated after every buffer, so getDownSize reads live values;
                        // progress is published at most once every 200 ms.
                        while ((bytesRead = bis.read(buf)) != -1)
                        {
                            raf.write(buf, 0, bytesRead);
                            transferredSize += bytesRead;
                            sessionSize = transferredSize - downLoadedSize;
                            time = System.currentTimeMillis();
                            timeSinceStart = time - start;
                            if (timeSinceStart > 0)
                            {
                                // remaining time estimated from the average speed of this session
                                speed = sessionSize / (timeSinceStart * 1.0f);
                                // speed is in bytes per ms, so needTime is in ms: 1,000,000 bytes
                                // in 2000 ms is 500 bytes/ms, and 3,000,000 bytes left gives 6000.
                                needTime = (int) ((contentLength - transferredSize) / (speed));
                            }
                            info.setDownloadedSize(transferredSize);
                            if (!isCancelled())
                            {
                                // Scaled to 0 to 10000: 3,000,000 of 4,000,000 bytes gives 7500.
                                progress = (int) ((transferredSize / (contentLength * 1.0f)) * 10000);
                                if (time - lastPublishTime > 200)
                                {
                                    this.publishProgress(new Integer[]{progress, needTime});
                                    lastPublishTime = time;
                                }
                            }
                            else
                            {
                                // On cancel, listeners are notified through a runnable posted to
                                // the main looper; the loop then stops, and the bytes written so
                                // far stay in the temp file.
                                final AudioOfflineInfo cancelledInfo = info;
                                new Handler(Looper.getMainLooper()).post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        notifyStateChanged(cancelledInfo);
                                    }
                                });
                                Log.e(logTag, "==================Download task cancelled===============");
                                break;
                            }
                        }
                        info.setDownloadedSize(transferredSize);
                    }
                }
                else
                {
                    // A 404 sets a user-facing message and PAUSE, and onDownloadStopped later
                    // shows that message; other error codes only abort the request and log.
                    if (statusCode == HttpStatus.SC_NOT_FOUND)
                    {
                        info.setErrInfo("对不起，你所下载的资源可能已经删除！");
                        info.setState(AudioOfflineState.PAUSE.getValue());
                    }
                    if (httpGet != null)
                    {
                        httpGet.abort();
                    }
                    Log.w(logTag, "Error " + statusCode + " while retrieving audio from " + info.getAudioInfo().getUrl());
                }
            }
            catch (Exception e)
            {
                if (httpGet != null)
                    httpGet.abort();
                Log.e(logTag, "1-Error in downloadAudio - " + e);
                e.printStackTrace();

                // The generic failure text is set only while the state value is below PAUSE, so an
                // exception on an already paused or later state sets PAUSE without adding text.
                if (info.getState() < AudioOfflineState.PAUSE.getValue())
                {
                    info.setErrInfo("下载失败，请稍后再试");
                }
                info.setState(AudioOfflineInfo.AudioOfflineState.PAUSE.getValue());
            }
            finally
            {
                // Consuming the entity releases the connection back to its manager before the
                // manager is shut down below.
                if (resEntity != null)
                {
                    try
                    {
                        EntityUtils.consume(resEntity);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                // The recorded size is taken from the file itself, so after an error or a cancel
                // it matches what is really on disk; a temp file deleted in the meantime, for
                // example by delete, resets the size to 0.
                if (file != null && !file.exists())
                {
                    info.setDownloadedSize(0);
                }
                else if (raf != null)
                {
                    try
                    {
                        info.setDownloadedSize(raf.length());
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e1)
                    {
                        Log.e(logTag, "2-Error in downloadAudio - " + e1 + ", url=" + info.getAudioInfo().getUrl());
                    }
                }
                if (raf != null)
                {
                    try
                    {
                        raf.close();
                    }
                    catch (IOException e1)
                    {
                        Log.e(logTag, "3-Error in downloadAudio - " + e1);
                    }
                }
                if (client != null)
                {
                    // Each download owns its client, so shutting down its manager closes only this
                    // download's connections.
                    client.getConnectionManager().shutdown();
                }
            }
        }

        public AudioOfflineInfo getAudioOfflineInfo()
        {
            return offlineInfo;
        }

        public long getDownSize()
        {
            // The live byte count, which downloadAudio updates after every buffer.
            return offlineInfo.getDownloadedSize();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return downloadInBackground((AudioOfflineInfo[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            finishDownload((AudioOfflineInfo) result);
        }

        /**
         * Clears a leftover error, persists PROGRESSING and tells listeners before any byte is
         * fetched; initial progress is published only when a receiver is attached and the file
         * size is known.
         */
        @Override
        protected void onPreExecute()
        {
            offlineInfo.setErrInfo(null);
            offlineInfo.setState(AudioOfflineInfo.AudioOfflineState.PROGRESSING.getValue());
            MySqlLiteDataBase.getInstance().update(offlineInfo);
            notifyStateChanged(offlineInfo);

            if (callBack != null && offlineInfo != null && offlineInfo.getFileSize() > 0)
            {
                this.publishProgress(new Integer[]{(int) ((offlineInfo.getDownloadedSize() / (offlineInfo.getFileSize() * 1.0f)) * 10000), -1});
            }
        }

        @Override
        protected void onProgressUpdate(Object[] params)
        {
            updateProgress((Integer[]) params);
        }

        public void setDeleteFile()
        {
            this.deleteFile = true;
        }

        public void setDownLoadCallBack(DownLoadCallBacks downLoadCallBack)
        {
            this.callBack = downLoadCallBack;
        }

        /**
         * Receivers get whole percents from the 0 to 10000 value by integer division, so 7599
         * becomes 75, while the ring gets the raw value; progress[1] is the remaining ms, or -1
         * when it is unknown.
         */
        protected void updateProgress(Integer... progress)
        {
            if (callBack != null)
            {
                callBack.progress(offlineInfo, progress[0] / 100, progress[1]);
            }

            notifyCircleProgress(offlineInfo.getAudioInfo().getId(), progress[0]);
        }
    }

    /**
     * Receives a record whenever its state changes: when a task starts, when the download loop is
     * cancelled, and after a task finishes.
     */
    public interface OnStateChangeListener
    {
        void onChange(AudioOfflineInfo offlineInfo);
    }

}
