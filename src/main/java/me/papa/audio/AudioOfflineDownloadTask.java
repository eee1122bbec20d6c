/*
 * Runs one offline audio download on an AsyncTask. startTask saves and announces the in-progress
 * state before executing. doInBackground fetches into a temporary file while recording sizes on
 * the shared AudioOfflineInfo. onPostExecute reports a failure, or hands the item back to the
 * owner and starts further downloads once it is complete. stop() may come from another thread, so
 * it only sets a flag and aborts the live request.
 */
package me.papa.audio;

import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import me.papa.AppContext;
import me.papa.database.MySqlLiteDataBase;
import me.papa.enumeration.OfflineState;
import me.papa.model.AudioOfflineInfo;
import me.papa.utils.FileUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;

/**
 * Downloads one offline item for AudioOfflineDownTask: its audio goes to the "downloading" file,
 * resumed with a Range request from the bytes already there, and becomes the downloaded file once
 * complete. The owner is told when it ends, and starts the next item.
 */
public class AudioOfflineDownloadTask extends AsyncTask<AudioOfflineInfo, Integer, AudioOfflineInfo> {

    private static final String TAG = "AudioOfflineDownload";

    private final AudioOfflineDownTask owner;
    private final AudioOfflineInfo offlineInfo;
    private AudioOfflineDownTask.DownLoadCallBack downLoadCallBack;
    /**
     * The flag is checked on each read and in the catch, so a deliberate stop neither records an
     * error nor counts as complete.
     */
    private volatile boolean stopped;
    /**
     * This is set only while doInBackground runs, so stop() can abort a blocking read; finally
     * clears it.
     */
    private volatile HttpGet request;

    public AudioOfflineDownloadTask(AudioOfflineDownTask owner, AudioOfflineInfo offlineInfo) {
        this.owner = owner;
        this.offlineInfo = offlineInfo;
    }

    public void setDownLoadCallBack(AudioOfflineDownTask.DownLoadCallBack downLoadCallBack) {
        this.downLoadCallBack = downLoadCallBack;
    }

    /**
     * The PROGRESSING state is saved and announced before execute, so listeners see it before any
     * progress. The params are ignored; doInBackground uses the constructor's item, and like any
     * AsyncTask, execute runs once per task.
     */
    public void startTask(AudioOfflineInfo... params) {
        offlineInfo.setState(OfflineState.PROGRESSING.getValue());
        MySqlLiteDataBase.getInstance().update(offlineInfo);
        AudioOfflineDownTask.notifyStateChanged(owner, offlineInfo);
        execute(params);
    }

    /**
     * Ends the transfer; the bytes already written stay for a later resume.
     */
    public void stop() {
        // The flag is set before abort, so the exception the abort raises in doInBackground counts
        // as a stop, not an error. request is copied first because doInBackground may clear it at
        // any moment.
        stopped = true;
        HttpGet current = request;
        if (current != null) {
            current.abort();
        }
    }

    /**
     * Bytes downloaded so far.
     */
    public long getProgress() {
        return offlineInfo.getDownloadedSize();
    }

    @Override
    protected AudioOfflineInfo doInBackground(AudioOfflineInfo... params) {
        String url = offlineInfo.getAudioInfo().getUrl();
        File done = AudioUtils.getDownloadedFile(url);
        // A non-empty downloaded file counts as finished without a request, since both sizes are
        // set to its length.
        if (done.exists() && done.length() > 0) {
            offlineInfo.setFileSize(done.length());
            offlineInfo.setDownloadedSize(done.length());
            return offlineInfo;
        }
        File temp = new File(AudioUtils.getDownloadingPath(url));
        RandomAccessFile out = null;
        HttpEntity entity = null;
        DefaultHttpClient client = null;
        try {
            // Bytes already in the temporary file are the resume point: 40000 bytes there asks for
            // bytes=40000-.
            long offset = temp.exists() ? temp.length() : 0;
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            client = new DefaultHttpClient(httpParams);
            if (NetworkUtil.getNetworkType(AppContext.getContext()) == NetworkUtil.NetworkType.NETWORK_WAP) {
                client.getParams().setParameter("http.route.default-proxy",
                        new HttpHost(NetworkUtil.getHostIp(), NetworkUtil.getHostPort()));
            }
            request = new HttpGet(url);
            if (offset > 0) {
                request.addHeader("Range", "bytes=" + offset + "-");
            }
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            if (status == HttpStatus.SC_NOT_FOUND) {
                offlineInfo.setErrInfo("对不起，你所下载的资源可能已经删除！");
                return offlineInfo;
            }
            if ((status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) || entity == null) {
                offlineInfo.setErrInfo("下载失败，请稍后再试");
                return offlineInfo;
            }
            if (status == HttpStatus.SC_OK) {
                // the host sent the whole file, so it is written from the start
                offset = 0;
            }
            // Content-Range's figure after the slash wins; otherwise the body length plus offset
            // is used, or -1 when that is unknown. For example, a 206 with bytes
            // 40000-99999/100000 gives 100000. A non-numeric figure throws and ends as a failure.
            long total = entity.getContentLength() >= 0 ? entity.getContentLength() + offset : -1;
            Header contentRange = response.getFirstHeader("Content-Range");
            if (contentRange != null) {
                String value = contentRange.getValue();
                total = Long.parseLong(value.substring(value.lastIndexOf('/') + 1).trim());
            }
            offlineInfo.setFileSize(total);
            offlineInfo.setDownloadedSize(offset);
            MySqlLiteDataBase.getInstance().update(offlineInfo);

            // setLength cuts the file back to the resume point, so after a 200 resets offset to 0,
            // old bytes aren't left behind the new ones.
            out = new RandomAccessFile(temp, "rw");
            out.setLength(offset);
            out.seek(offset);
            InputStream in = entity.getContent();
            byte[] buffer = new byte[8 * 1024];
            long lastPublish = 0;
            int read;
            // The downloaded size is updated on each read, but progress is published at most about
            // every 200 ms, cast to int, with total -1 when unknown.
            while (!stopped && !isCancelled() && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                offset += read;
                offlineInfo.setDownloadedSize(offset);
                long now = System.currentTimeMillis();
                if (now - lastPublish > 200) {
                    publishProgress((int) offset, (int) total);
                    lastPublish = now;
                }
            }
            out.close();
            out = null;
            if (total < 0 && !stopped && !isCancelled()) {
                // the stream ended without a known length, so what was read is the whole file
                total = offset;
                offlineInfo.setFileSize(total);
            }
            // Only a full file is renamed into place; a stopped or short transfer leaves the
            // temporary file to resume from its length.
            if (total > 0 && offset >= total) {
                temp.renameTo(done);
            }
        } catch (Exception e) {
            // Errors after stop() or cancel, such as the one abort() raises, are not recorded, so
            // onPostExecute treats the item as paused rather than failed.
            if (!stopped && !isCancelled()) {
                Log.e(TAG, "download - " + e);
                offlineInfo.setErrInfo("下载失败，请稍后再试");
            }
        } finally {
            // The file, the body stream and the client's connections are all closed however the
            // download ended.
            FileUtils.closeSilently(out);
            if (entity != null) {
                try {
                    entity.getContent().close();
                } catch (Exception e) {
                    // the connection goes with the stream
                }
            }
            request = null;
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return offlineInfo;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (downLoadCallBack != null) {
            downLoadCallBack.onDownloadProgress(offlineInfo, values[0], values[1]);
        }
        AudioOfflineDownTask.notifyStateChanged(owner, offlineInfo);
    }

    @Override
    protected void onPostExecute(AudioOfflineInfo info) {
        // Complete means a known positive size was reached. An incomplete item with an error
        // message goes to onTaskError and stops here.
        boolean complete = info.getFileSize() > 0 && info.getDownloadedSize() >= info.getFileSize();
        if (!complete && info.getErrInfo() != null) {
            if (downLoadCallBack != null) {
                downLoadCallBack.onDownloadFailed(info);
            }
            owner.onTaskError(info);
            AudioOfflineDownTask.notifyStateChanged(owner, info);
            return;
        }
        // stopTask frees the slot and saves the state (done, or paused when cut short)
        owner.stopTask(info);
        if (complete && downLoadCallBack != null) {
            downLoadCallBack.onDownloadFinished(info);
        }
        AudioOfflineDownTask.notifyStateChanged(owner, info);
        // Only a finished item starts the next downloads; a stopped one leaves the queue as it is.
        if (complete) {
            owner.startDownloads();
        }
    }
}
