/*
 * Singleton that runs offline audio downloads. startDownloads asks the database for the next
 * pending records and starts at most maxTasks download tasks, tracking each in runningTasks under
 * the record's id. stopTask, deleteTask, cancelAll and release take entries out of that map and
 * cancel them; stopTask and deleteTask also write the change back to the database. onTaskError
 * stops the failed task and then starts the next one when the network allows. State code 2 is used
 * for paused and 3 for completed, and the shared download callback is handed to each task it
 * creates.
 */
package me.papa.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.database.MySqlLiteDataBase;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.PushAps;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.push.GotoPageName;
import me.papa.push.PushType;
import me.papa.service.AudioPlayControler;
import me.papa.service.PushService;
import me.papa.utils.Toaster;
import me.papa.widget.PapaDialogBuilder;

public class AudioOfflineDownTask
{
    static String TAG = "AudioOfflineDownTask";

    Context context;

    /**
     * Untyped list of StateChangeListener objects; addStateChangeListener keeps it to at most two
     * entries.
     */
    ArrayList stateChangeListeners;

    /**
     * Upper bound on concurrent downloads, and also the number of pending records requested from
     * the database in startDownloads.
     */
    private int maxTasks = 1;

    /**
     * Created lazily by getInstance and cleared by release.
     */
    private static AudioOfflineDownTask instance;

    /**
     * Running download tasks keyed by the AudioOfflineInfo id; filled in startDownloads and
     * emptied by stopTask, deleteTask, cancelAll and release.
     */
    private ConcurrentHashMap runningTasks;

    private DownLoadCallBack downLoadCallBack;

    private AudioOfflineDownTask(Context context)
    {
        this.context = context;
        runningTasks = new ConcurrentHashMap(maxTasks);
    }

    /**
     * Builds the instance with the first caller's context; contexts passed on later calls are
     * ignored.
     */
    public static AudioOfflineDownTask getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AudioOfflineDownTask(context);
            return instance;
        }
        else
        {
            return instance;
        }

    }

    /**
     * Notifies the registered listeners that the state of a download changed.
     */
    static void notifyStateChanged(AudioOfflineDownTask task, AudioOfflineInfo offlineInfo)
    {
        // Listeners are called in insertion order; if none was ever added the list is null and
        // nothing is called.
        if (task.stateChangeListeners != null)
        {
            for (Object listener : task.stateChangeListeners)
            {
                ((StateChangeListener) listener).onStateChanged(offlineInfo);
            }
        }
    }

    /**
     * Stops the failed task first so its slot in runningTasks is free before startDownloads picks
     * the next record. If the record carries an error message, it is shown once and cleared, and
     * downloads restart only when the network is available; otherwise a no-network message is
     * shown. Without an error message downloads restart directly.
     */
    final synchronized void onTaskError(AudioOfflineInfo offlineInfo)
    {
        this.stopTask(offlineInfo);
        if (!TextUtils.isEmpty(offlineInfo.getErrInfo()))
        {
            Toaster.showText(this.context,offlineInfo.getErrInfo());
            offlineInfo.setErrInfo(null);
            ApiHttpClient.getInstance(this.context);
            if (!ApiHttpClient.isNetworkAvailable()){
                Toaster.showTextRes(this.context,R.string.msg_not_network);
            }else{
                this.startDownloads();
            }
        }
        else
        {
            this.startDownloads();
        }

    }

    /**
     * Synchronized, so concurrent calls to this method and to onTaskError run one at a time.
     */
    public final synchronized void startDownloads()
    {
        // start pending download tasks
        MySqlLiteDataBase database = MySqlLiteDataBase.getInstance(this.context);
        int i = this.maxTasks;
        // Requests at most maxTasks pending records; a null or empty result starts nothing.
        ArrayList pendingInfos = database.getNextNeedDownLoad(i);
        if ((pendingInfos != null) && (pendingInfos.size() > 0))
        {
            Iterator iterator = pendingInfos.iterator();
            while (true)
            {
                if (!iterator.hasNext()){
                    return;
                }

                AudioOfflineInfo downloadInfo = (AudioOfflineInfo)iterator.next();
                // A task starts only while runningTasks has a free slot, and the first record that
                // finds no slot ends the loop. Example: with maxTasks 1 and one task already
                // running, the loop breaks on the first record and nothing new starts.
                if (runningTasks.size() < this.maxTasks)
                {
                    AudioOfflineDownloadTask downloadTask = new AudioOfflineDownloadTask(this, downloadInfo);
                    downloadTask.setDownLoadCallBack(AudioOfflineDownTask.this.downLoadCallBack);
                    downloadTask.startTask(new AudioOfflineInfo[0]);
                    // Registered under the record id so stopTask, getTaskProgress and deleteTask
                    // can find it.
                    runningTasks.put(downloadInfo.getId(), downloadTask);
                    continue;
                }
                break;
            }
        }
    }

    /**
     * show resume dialog
     * @param context
     * @param audioId
     * @param callBack
     */
    public final void showResumeDialog(final Context context, final String audioId, final CallBack callBack)
    {
        // The Handler is bound to the calling thread's looper, so the dialog is built there after
        // the current work finishes.
        new Handler().post(new Runnable()
        {
            @Override
            public final void run()
            {
                (new PapaDialogBuilder(context))
                        .setMessage(R.string.prompt_offline_continue).setTitle(R.string.prompt).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel marks the stored record paused (2) and reports it through
                        // onRetry; nothing happens when callBack is null or no record matches
                        // audioId.
                        if (callBack != null)
                        {
                            AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance(context).findByAudioId(audioId);
                            if (offlineInfo != null)
                            {
                                offlineInfo.setState(2);
                                MySqlLiteDataBase.getInstance(context).updateDownloadInfo(offlineInfo);
                                callBack.onRetry(offlineInfo);
                            }
                        }
                    }
                }).setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {

                        // Download restarts pending work, then reloads the record by audioId and
                        // passes it to onConfirm.
                        startDownloads();
                        AudioOfflineInfo taskinfo = MySqlLiteDataBase.getInstance(context).findByAudioId(audioId);
                        if (taskinfo != null)
                        {
                            callBack.onConfirm(taskinfo);
                        }
                    }
                }).disableCancelOnTouchOutside().getDialog().show();
            }
        });
    }

    /**
     * Keeps at most two listeners: when two are registered, the oldest at index 0 is dropped
     * before adding. Example: adding A, B, C leaves [B, C].
     */
    public final void addStateChangeListener(StateChangeListener stateChangeListener)
    {
        if (this.stateChangeListeners == null)
        {
            this.stateChangeListeners = new ArrayList();
        }

        if (this.stateChangeListeners.size() > 1)
        {
            this.stateChangeListeners.remove(0);
        }
        this.stateChangeListeners.add(stateChangeListener);
    }

    /**
     * stop the audio which downing
     * @param offlineInfo
     */
    public final void stopTask(AudioOfflineInfo offlineInfo)
    {
        // A record with a positive downloaded size that reaches the file size becomes completed
        // (3); anything else becomes paused (2). Example: 500 of 1000 bytes gives 2, 1000 of 1000
        // gives 3, and 0 of 0 gives 2.
        if (offlineInfo != null)
        {
            if (offlineInfo.getDownloadedSize() > 0L && offlineInfo.getDownloadedSize() >= offlineInfo.getFileSize())
            {
                // completed
                offlineInfo.setState(3);
            }
            else
            {
                // paused
                offlineInfo.setState(2);
            }

            if (this.runningTasks.containsKey(offlineInfo.getId()))
            {
                // Removed from the map before cancelling, so startDownloads then sees the slot as
                // free.
                AudioOfflineDownloadTask offlineDownTask = (AudioOfflineDownloadTask)this.runningTasks.remove(offlineInfo.getId());
                if (!offlineDownTask.isCancelled())
                {
                    offlineDownTask.cancel(true);
                }
            }

            // The new state is stored whether or not a running task was found.
            MySqlLiteDataBase.getInstance(this.context).updateDownloadInfo(offlineInfo);
        }
    }

    /**
     * Cancels each running task, empties and drops the map, and clears the singleton so the next
     * getInstance builds a fresh manager.
     */
    public final void release()
    {
        if (runningTasks != null)
        {
            Iterator iterator = this.runningTasks.keySet().iterator();

            while (iterator.hasNext())
            {
                Integer key = (Integer) iterator.next();
                AudioOfflineDownloadTask downloadTask = (AudioOfflineDownloadTask) this.runningTasks.get(key);
                if (!downloadTask.isCancelled())
                {
                    downloadTask.cancel(true);
                }
            }
        }

        this.runningTasks.clear();
        this.runningTasks = null;
        instance = null;
    }

    public final void showStopDialog(Context context)
    {
        // Running downloads are cancelled before the dialog shows; the download button restarts
        // pending work through startDownloads, while cancel leaves everything stopped.
        cancelAll();
        (new PapaDialogBuilder(context)).setMessage(R.string.prompt_offline_continue).setTitle(R.string.prompt_offline_netchange)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                startDownloads();
            }
        }).disableCancelOnTouchOutside().getDialog().show();
    }

    /**
     * Removes a download's running task, its partial and finished audio files, its saved post
     * JSON, its database row and its stored play progress, and stops playback if this audio is the
     * one playing.
     */
    public final void deleteTask(AudioOfflineInfo offlineInfo)
    {
        // cancel downloading task
        if (this.runningTasks.containsKey(offlineInfo.getId()))
        {
            AudioOfflineDownloadTask offlineDownTask = (AudioOfflineDownloadTask) this.runningTasks.remove(offlineInfo.getId());
            offlineDownTask.stop();
            offlineDownTask.cancel(true);
        }

        // delete download file
        File tmpFile = new File(AudioUtils.getDownloadingPath(offlineInfo.getAudioInfo().getUrl()));
        if (tmpFile.exists())
        {
            tmpFile.delete();
        }

        File file = AudioUtils.getDownloadedFile(offlineInfo.getAudioInfo().getUrl());
        if (file.exists())
        {
            file.delete();
        }

        // The JSON file name is looked up by post id in the database, and this happens before
        // deleteDataById removes the row below.
        File jsonFile = new File(
                AudioUtils.getOfflineJsonDir().getPath(),
                MySqlLiteDataBase.getInstance(AppContext.getContext()).getPostFileName(offlineInfo.getPostId()));
        if (jsonFile.exists())
        {
            jsonFile.delete();
        }

        MySqlLiteDataBase.getInstance(this.context).deleteDataById(offlineInfo.getPostId(), true);

        // delete download play progress
        AudioProgressStore.getInstance().delete(offlineInfo.getAudioInfo().getId());

        // stop media play
        AudioInfo playingAudioInfo = AudioPlayControler.fromContext(AppContext.getContext()).getActiveAudioInfo();
        // Playback is stopped only when the active audio has the same id as the deleted one; the
        // null check covers the case where nothing is playing.
        if (playingAudioInfo != null && playingAudioInfo.getId().equals(offlineInfo.getAudioInfo().getId()))
        {
            AudioPlayControler.fromContext(AppContext.getContext()).clearCurrent();
            AudioPlayControler.fromContext(AppContext.getContext()).stopService();
        }
    }

    /**
     * Returns the running task's progress, or 0 when the manager has been released or the record
     * has no running task.
     */
    public final long getTaskProgress(AudioOfflineInfo offlineInfo)
    {
        long progress = 0L;
        if (this.runningTasks != null)
        {
            AudioOfflineDownloadTask offlineDownloadTask = (AudioOfflineDownloadTask)this.runningTasks.get(offlineInfo.getId());
            if (offlineDownloadTask != null)
            {
                progress = offlineDownloadTask.getProgress();
            }
        }
        return progress;
    }

    /**
     * Cancels each running task and empties the map; unlike stopTask, it leaves the stored states
     * unchanged.
     */
    public final void cancelAll()
    {
        if (this.runningTasks != null)
        {
            Iterator iterator = this.runningTasks.keySet().iterator();

            while (iterator.hasNext())
            {
                Integer taskId = (Integer) iterator.next();
                AudioOfflineDownloadTask downloadTask = (AudioOfflineDownloadTask)this.runningTasks.get(taskId);
                if (!downloadTask.isCancelled())
                {
                    downloadTask.cancel(true);
                }
            }
        }
        this.runningTasks.clear();
    }

    public final void sendOfflinePush()
    {
        // Acts only when the database reports a download task and PushService is not running; it
        // then posts a local go-to-page push for the offline page and cancels all downloads.
        if (MySqlLiteDataBase.getInstance(this.context).hasDownLoadingTask() && !PushService.isRunning)
        {
            PushInfo pushInfo = new PushInfo();
            pushInfo.setType(PushType.GotoPage.getValue());
            PushAps aps = new PushAps();
            aps.setAlert(context.getResources().getString(R.string.prompt_offline_netchange));
            pushInfo.setAps(aps);
            PushParam param = new PushParam();
            // The offline page value is written as its decimal string into the app title
            // parameter.
            param.setApptitle(new StringBuilder(String.valueOf(GotoPageName.OffLine.getValue())).toString());
            pushInfo.setParam(param);
            PushService.getInstance(context).handlePush(pushInfo);
            this.cancelAll();
        }
    }

    public final void clearRecords()
    {
        // Only delegates to the database's updateAllToPause; runningTasks is not touched.
        MySqlLiteDataBase.getInstance(this.context).updateAllToPause();
    }

    public void setDownLoadCallBack(DownLoadCallBack downLoadCallBack) {
        this.downLoadCallBack = downLoadCallBack;
    }

    /**
     * Results of the resume dialog: onRetry after cancel, with the record already stored as
     * paused, and onConfirm after download, with the record reloaded.
     */
    public interface CallBack {
        void onRetry(AudioOfflineInfo offlineInfo);

        void onConfirm(AudioOfflineInfo offlineInfo);
    }

    /**
     * Handed to each task created by startDownloads.
     */
    public interface DownLoadCallBack{

            /**
             * download finished
             * @param offlineInfo
             */
            void onDownloadFinished(AudioOfflineInfo offlineInfo);

            /**
             * downloading progress
             * @param offlineInfo
             * @param completedSize
             * @param totalSize
             */
            void onDownloadProgress(AudioOfflineInfo offlineInfo, int completedSize, int totalSize);

            void onDownloadFailed(AudioOfflineInfo offlineInfo);
        }

    /**
     * Called by notifyStateChanged once for each registered listener.
     */
    public interface StateChangeListener {
            void onStateChanged(AudioOfflineInfo offlineInfo);
        }
}
