/*
 * Downloads one audio URL into the "audios" cache folder as a background task and can resume an
 * earlier partial download. Bytes go first to a temporary file whose name comes from the URL plus
 * a suffix; the length of that file becomes the offset for an HTTP Range request. When the file
 * reaches the reported total length, it is renamed to the final cache path and that path is the
 * task's result; every other outcome returns null. downloadAudio sets the shared url and startTime
 * fields, and isDownloading reads them.
 */
package me.papa.cache;

import android.os.AsyncTask;
import android.text.TextUtils;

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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import me.papa.AppContext;
import me.papa.audio.AudioUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;

public class AudioRangeDownLoadTask extends AsyncTask<String, Void, String> {
    static String logTag = "AudioRangeDownLoad";
    /**
     * URL of the current download, set at the start of downloadAudio and set back to null only by
     * its last statement; isDownloading compares against it.
     */
    private String url;
    /**
     * Time in milliseconds when downloadAudio last started; isDownloading only trusts url within
     * five seconds of this.
     */
    long startTime;
    private static String createFilePath(File cacheFolder, String url) {
        try {

            String fileName = URLEncoder.encode(url.replace("*", ""), "UTF-8");

            return cacheFolder.getAbsolutePath() + File.separator
                    + "cache_" + fileName;
        } catch (UnsupportedEncodingException e) {
            Log.d(logTag, "createFilePath - " + e);
            return null;
        }
    }
    private String downloadAudio(String urlString) {
        String filePath = null;
        RandomAccessFile rfile = null;
        BufferedInputStream inputStream = null;
        HttpEntity httpEntity = null;
        HttpGet request = null;
        ThreadSafeClientConnManager connPool = null;
        startTime = System.currentTimeMillis();
        url = urlString;
        try {

            File cacheFolder = AudioUtils.getCacheFile("audios");
            if (!cacheFolder.exists()) {
                cacheFolder.mkdir();
            }


            boolean writeable = (cacheFolder.isDirectory() && cacheFolder
                    .canWrite());

            // An unwritable cache folder ends the task with null before any request is sent.
            if (!writeable) {
                return filePath;
            }


            // The "cache_" suffix on the URL gives the partial file a different name from the
            // finished one. A partial file left by an earlier run keeps its bytes, and its length
            // becomes the resume offset.
            String tmpFilePath = createFilePath(cacheFolder, urlString + "cache_");
            File tmpFile = new File(tmpFilePath);
            long offset = 0;
            if (tmpFile.exists()) {
                offset = tmpFile.length();
            }

            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);

            // Each call builds its own pool and client, and the finally block shuts the pool down.
            connPool = new ThreadSafeClientConnManager();
            connPool.setDefaultMaxPerRoute(10);
            connPool.setMaxTotal(10);
            final HttpClient client = new DefaultHttpClient(connPool, httpParameters);


            // For network type 1, requests go through the host and port that NetworkUtil reports.
            if (NetworkUtil.getNetworkType(AppContext.getContext()) == 1) {
                final HttpHost proxy = new HttpHost(
                        NetworkUtil.getHostIp(),
                        NetworkUtil.getHostPort());
                client.getParams().setParameter("http.route.default-proxy", proxy);

            }

            request = new HttpGet(urlString);
            // With 5000 bytes already cached, this asks for "bytes=5000-".
            if (offset > 0) {
                request.addHeader("Range", "bytes=" + offset + "-");
            }



            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // A 200 response carries the whole body, so the offset goes back to 0 and the file is
            // rewritten from the start; a 206 response keeps the offset. A 404 returns null
            // directly, and any other status aborts the request first.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    offset = 0;
                }



                httpEntity = response.getEntity();
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return filePath;
            } else {
                request.abort();
                return filePath;
            }


            if (httpEntity != null && httpEntity.getContent() != null) {


                /* Opens a connection to the stream */
                inputStream = new BufferedInputStream(httpEntity.getContent(), 8 * 1024);

                /* Buffer for the downloaded data */
                byte[] b = new byte[8 * 1024];

                // For a 206 response the content length covers only the remaining bytes, so the
                // total is taken from the part of Content-Range after the slash: "bytes
                // 5000-9999/10000" gives 10000. A value that does not parse ends in the catch
                // block with null.
                long totalLength = httpEntity.getContentLength();

                Header contentRange = response.getFirstHeader("Content-Range");
                if (contentRange != null) {

                    String crValue = contentRange.getValue();
                    totalLength = Long.parseLong(crValue.substring(crValue.lastIndexOf('/') + 1));
                }

                /* Open the output stream of the cache file in Append mode */
                if (totalLength >= 0) {

                    int read;
                    rfile = new RandomAccessFile(tmpFile, "rw");
                    // Writing begins at the offset, so new bytes follow the ones already cached.
                    rfile.seek(offset);

                    /* Read and save the data from the stream */

                    while ((read = inputStream.read(b)) != -1) {
                        rfile.write(b, 0, read);

                        // Cancellation is checked after each block of up to 8 KB, and the bytes
                        // written so far stay in the partial file for a later resume.
                        if (isCancelled()) {
                            break;
                        }
                    }


                    // Only a file that reaches the total length is renamed to the final path. A
                    // shorter file stays under its temporary name and the result is null. If the
                    // task was cancelled, the rename still happens but null is returned.
                    if (rfile.length() >= totalLength) {

                        filePath = createFilePath(cacheFolder, urlString);
                        tmpFile.renameTo(new File(filePath));

                        if (isCancelled()) {
                            filePath = null;
                        }

                    }

                } else {
                    // unknown length: the entity, the stream and the request are released below
                    return filePath;
                }


            }


        } catch (Exception e) {
            // Any exception aborts the request and yields null; the partial file is kept.
            if (request != null) {
                request.abort();
            }
            Log.d(logTag, "1-Error in downloadAudio - " + e);
            e.printStackTrace();

            filePath = null;


        } finally {
            // This cleanup runs on every path, the early returns inside the try block included.
            if (httpEntity != null) {
                try {
                    EntityUtils.consume(httpEntity);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.d(logTag, "2-Error in downloadAudio - " + e + ", url=" + urlString);
                }
            }
            if (rfile != null) {
                try {
                    rfile.close();
                } catch (IOException e) {
                    Log.d(logTag, "3-Error in downloadAudio - " + e);
                }
            }
            if (request != null) {
                request.abort();
            }
            if (connPool != null) {
                connPool.shutdown();
            }

        }
        url = null;
        return filePath;
    }


    /**
     * True only while this task started downloading the same URL less than five seconds ago. For
     * example, with the same URL, a call 3000 ms after the start returns true and a call at 6000
     * ms returns false.
     */
    public final boolean isDownloading(String url) {


        final long diff = System.currentTimeMillis() - startTime;
        if (diff < 1000 * 5) {

            return !TextUtils.isEmpty(this.url) && this.url.equals(url);

        } else {
            return false;
        }
    }


    /**
     * Only the first argument is used; the returned path, or null, is the task's result.
     */
    @Override
    protected String doInBackground(String... strings) {

        AudioUtils.initDirs();

        return downloadAudio(strings[0]);
    }



}
