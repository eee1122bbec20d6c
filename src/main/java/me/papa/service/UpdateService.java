/*
 * Downloads an APK on the IntentService worker thread and passes each visible step to a
 * ProgressHandler on the main looper. That handler updates a single progress notification, shows
 * toasts and finally launches the package installer. For each request, onHandleIntent must run
 * first: it reads the "type" extra to pick the target file and notification texts, and creates the
 * notification manager, builder and handler. It then deletes any stale file and calls
 * downloadFile. The worker and the handler share updateType, lastProgress, filePath and
 * notificationBuilder, and their messages use what codes 0 (toast), 2 (done), 3 (progress) and 4
 * (failure).
 */
package me.papa.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.SplashActivity;
import me.papa.thirdparty.CommonHttpClient;
import me.papa.utils.FileUtils;
import me.papa.utils.NumberUtils;
import me.papa.utils.Toaster;

/**
 * Service that downloads a new version of the app (or the 360 app store) and starts its installation
 * 
 */
public class UpdateService extends IntentService
{

    /**
     * Progress handler class so we can deal with cancel and on-progress tasks
     * 
     * 
     */
    private class ProgressHandler extends Handler
    {
        /**
         * Binding to the main looper makes every message below run on the UI thread, not on the
         * worker thread that sends it.
         */
        public ProgressHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (msg != null)
            {
                switch (msg.what)
                {
                    case 0: // display toast message
                        Toaster.toastShort(msg.obj.toString());
                        break;

                    case 2: // download complete
                        // Resetting lastProgress lets a later download in the same service
                        // instance publish from 0% again; the fixed notification is removed before
                        // the installer opens, and the service is stopped once the install
                        // activity has been started.
                        lastProgress = 0;
                        notificationManager.cancel(notificationId);
                        installApk((File) msg.obj, AppContext.getContext());
                        UpdateService.this.stopSelf();
                        break;

                    case 3: // progress update
                        // msg.obj holds an Integer percent from 0 to 100; its string form is
                        // parsed back to an int for the bar and reused verbatim in the text, so a
                        // payload of 35 shows as the progress label followed by " 35%".
                        notificationBuilder.setProgress(100, NumberUtils.toInt(msg.obj.toString()), false);
                        int i;
                        // The label follows the same updateType branch that onHandleIntent chose,
                        // so the running text matches the initial notification.
                        switch (updateType)
                        {
                            case UPDATE_TYPE_360:
                                i = R.string.download_360_progress;
                                break;

                            default:
                                i = R.string.update_download_on_progress;
                                break;
                        }
                        notificationBuilder.setContentText(AppContext.getContext().getString(i) + " "
                                + msg.obj.toString() + "%");
                        // Reusing notificationId replaces the existing notification instead of
                        // stacking a new one for each update.
                        notificationManager.notify(notificationId, notificationBuilder.build()); // update
                                                                                                 // progress
                        break;
                    case 4: // download failed
                        // The progress notification is removed and the error text that
                        // onDownloadError attached is toasted.
                        notificationManager.cancel(notificationId);
                        Toaster.toastShort(msg.obj.toString());
                        break;
                }
            }
        }
    }

    /**
     * build new notification
     */
    private NotificationCompat.Builder buildNotification(String contentTitle, String ticker, String contentText)
    {
        // The initial text gets a " 0%" suffix and the bar starts at 0 of 100, matching the format
        // later progress updates write; tapping the notification opens SplashActivity, and
        // auto-cancel removes it once tapped.
        return new NotificationCompat.Builder(AppContext.getContext())
                .setContentTitle(contentTitle)
                .setContentText(contentText + " 0%")
                .setProgress(100, 0, false)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0))
                .setWhen(System.currentTimeMillis());
    }

    /**
     * delete old file if there was one
     */
    private void deleteOldFile()
    {
        // Any exception is swallowed, so a stale file that cannot be removed never prevents the
        // new download from starting; FileOutputStream later truncates the same path anyway.
        try
        {
            File updateFile = new File(filePath);
            // isFile() excludes a directory at that path, so only a regular file is removed.
            if (updateFile.isFile() && updateFile.exists())
            {
                updateFile.delete();
            }
        }
        catch (Exception e)
        {
            // ignore
        }

    }

    public static final int UPDATE_TYPE_PAPA = 0;
    public static final int UPDATE_TYPE_360 = 1;
    public static final String UPDATE_URL = "url";
    public static final String UPDATE_TYPE = "type";
    /**
     * A fixed id means every notify and cancel in this class targets the same single notification.
     */
    private int notificationId = 1069; // notification's id, always the same so we only need to update our
                                       // notification

    /**
     * Start the system installer for the downloaded apk at {@link #filePath}
     */
    private void installApk(File apkFile, Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The context passed in is the application context rather than an Activity, and starting
        // an activity from such a context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // The URI is built from filePath rather than from apkFile, so filePath must still name the
        // finished download when this runs; the package-archive MIME type makes the system open
        // its installer.
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Expected byte count taken from the response's content length and truncated to int; it is
     * zero or negative when the server reports no length.
     */
    private int fileSize = 0; // download file size

    /**
     * Method that handle the download of update file from given url; the download progress is
     * sent to the handler while the file is written.
     */
    private void downloadFile(String url)
    {
        HttpEntity entity;
        // hasError is reset for each attempt, so onDownloadError can report this attempt even if
        // an earlier one failed.
        hasError = false;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            // The URL is first passed through getRedirects and the result is sent; a null response
            // counts as a failure.
            HttpResponse response = CommonHttpClient.getInstance().sendRequest(
                    CommonHttpClient.getInstance().getRedirects(url));
            if (response == null)
            {
                this.onDownloadError();
                return;
            }

            // Only a present status line other than 200 aborts; the entity is consumed first so
            // its connection is released.
            if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK)
            {
                EntityUtils.consume(response.getEntity());
                this.onDownloadError();
                return;
            }

            entity = response.getEntity();
            // getContentLength returns a negative value when the length is unknown, which makes
            // fileSize non-positive and turns off progress publishing below.
            fileSize = Long.valueOf(entity.getContentLength()).intValue();
            inputStream = entity.getContent();
            if (inputStream != null)
            {
                downloadFile = new File(filePath);
                fileOutputStream = new FileOutputStream(downloadFile);
                byte[] buf = new byte[8192];
                int len = 0;
                int downloaded = 0;
                int progress = 0;
                while ((len = inputStream.read(buf)) != -1)
                {
                    fileOutputStream.write(buf, 0, len);
                    downloaded += len;
                    // The multiplication is done in long because downloaded * 100 overflows int
                    // once more than about 21 MB have been read. Example: with fileSize 1,000,000
                    // and 57,344 bytes read, progress is 5,734,400 / 1,000,000 = 5.
                    progress = (int) (((long) downloaded * 100) / fileSize);

                    // publish the progress
                    if (fileSize > 0)
                    {
                        // Only steps of at least 5 points are posted, so a full download sends
                        // about 20 progress messages instead of one per 8 KB buffer.
                        if (progress - lastProgress >= 5)
                        {
                            lastProgress = progress;
                            Message msg = handler.obtainMessage(3, progress);
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while requesting or writing is reported through onDownloadError, and the
            // finally block still closes both streams.
            e.printStackTrace();
            this.onDownloadError();
        }
        finally
        {
            // Failures while closing also count as errors, so a file that may not have been fully
            // flushed is treated as failed and not installed.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    this.onDownloadError();
                }
            }
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.onDownloadError();
                }
            }
        }

        // Success is posted only when no step flagged an error, and the handler then installs the
        // file; a failed attempt deletes the partial file instead.
        if (!hasError)
        {
            Message msg = handler.obtainMessage(2, downloadFile);
            handler.sendMessage(msg);
        }
        else
        {
            // remove the uncomplete file if there was one
            if (downloadFile != null && downloadFile.exists())
            {
                downloadFile.delete();
            }
        }
    }

    /**
     * Last percent posted to the handler; the worker compares against it, and the handler resets
     * it on completion.
     */
    private int lastProgress = 0;
    private File downloadFile = null;

    /**
     * path for download file
     */
    private String filePath;

    private final String papaApkName = "papa.apk";

    private final String apk360Name = "360appstore.apk";

    /**
     * manager for the download progress notification
     */
    private NotificationManager notificationManager;

    private ProgressHandler handler;

    private NotificationCompat.Builder notificationBuilder;

    public UpdateService()
    {
        super("UpdateService");
    }

    private int updateType = UPDATE_TYPE_PAPA;

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing or unknown type falls through to the default branches, which handle it as
        // UPDATE_TYPE_PAPA.
        updateType = intent.getIntExtra(UPDATE_TYPE, UPDATE_TYPE_PAPA);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Each type chooses its own notification texts and its own file name in the app folder, so
        // the two downloads never overwrite each other.
        switch (updateType)
        {
            case UPDATE_TYPE_360:
                notificationBuilder = buildNotification(AppContext.getContext().getString(
                        R.string.download_360_start),
                        AppContext.getContext().getString(R.string.download_360_start), AppContext.getContext()
                                .getString(R.string.download_360_progress));
                filePath = FileUtils.getAppFolderPath() + apk360Name; // 360appstore.apk
                break;

            default:
                notificationBuilder = buildNotification(AppContext.getContext().getString(
                        R.string.update_download_start), AppContext.getContext()
                        .getString(R.string.update_ticker_text), AppContext.getContext().getString(
                        R.string.update_download_on_progress));
                filePath = FileUtils.getAppFolderPath() + papaApkName; // papa.apk
                break;
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
        // The handler must exist before downloadFile or onDownloadError run, since both post
        // through it.
        handler = new ProgressHandler(Looper.getMainLooper());

        // show zero progress in the notification
        Message msg = handler.obtainMessage(3, 0);
        handler.sendMessage(msg);

        // delete old file if there was one
        deleteOldFile();

        // start downloading
        downloadFile(intent.getStringExtra(UpdateService.UPDATE_URL));
    }

    /**
     * if there is something wrong with download we need to cancel the loading progress
     */
    private boolean hasError = false;

    private void onDownloadError()
    {
        // The guard makes several failures within one attempt, such as a read error followed by a
        // close error, produce a single failure message.
        if (hasError)
        {
            return;
        }
        hasError = true;
        Message msg = handler.obtainMessage(4, AppContext.getContext().getString(R.string.update_download_error));
        handler.sendMessage(msg);
    }
}
