/*
 * Downloads an audio file over HTTP into an audios folder under the app's cache directory and
 * returns its local path, or null on failure. downloadAudio picks external or internal cache,
 * derives the file name from the URL through createFilePath, and returns at once when that file
 * already exists. Otherwise it builds a fresh client for this one call, copies the body to the
 * file and shuts the client's connection manager down in the outer finally block.
 */
package me.papa.audioplayer;

import android.content.Context;
import android.os.Environment;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Utils;

public class AudioFetcher {

	public static String downloadAudio(Context context, String urlString) {
		BufferedOutputStream out = null;
		FileOutputStream fos = null;
		HttpClient client = null;

		try {
			File dataDir = null;
			// External cache is used when storage is mounted or not removable; otherwise the
			// internal cache directory.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()) || !Utils.isExternalStorageRemovable()) {
				dataDir = Utils.getExternalCacheDir(context);
			} else {
				dataDir = context.getCacheDir();
			}

			File audioDir = new File(dataDir.getPath() + File.separator
					+ "audios");

			if (!audioDir.exists()) {
				audioDir.mkdir();
			}

			// mkdir can fail without throwing, so this check returns null if the folder is missing
			// or not writable.
			if (!audioDir.isDirectory() || !audioDir.canWrite()) {
				return null;
			}

			String path = createFilePath(audioDir, urlString);
			File f = new File(path);
			// A file already at this path counts as a complete earlier download and no request is
			// made.
			if (f.exists()) {
				return path;
			} else {
				// 禁用Nagle算法
				final BasicHttpParams params = new BasicHttpParams();
				HttpConnectionParams.setTcpNoDelay(params, true);
				// 连接超时
				HttpConnectionParams.setConnectionTimeout(params,
						10000);
				// 请求超时
				HttpConnectionParams.setSoTimeout(params,
						10000);
				HttpProtocolParams.setUserAgent(params, userAgent);
				ThreadSafeClientConnManager tm = new ThreadSafeClientConnManager();
				tm.setDefaultMaxPerRoute(10);
				tm.setMaxTotal(10);
				client = new DefaultHttpClient(tm, params);

				// 网络类型为1时通过代理访问
				if (NetworkUtil.getNetworkType(AppContext.getContext()) == 1) {
					HttpHost proxy = new HttpHost(NetworkUtil.getHostIp(),
							NetworkUtil.getHostPort());
					client.getParams().setParameter(
							"http.route.default-proxy", proxy);
				}
			}

			HttpGet getRequest = new HttpGet(urlString);

			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			// Non-200 replies return before the file is opened, so no empty file is left behind.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				Log.w("AudioFetcher", "Error " + statusCode
						+ " while retrieving audio from " + urlString);
				return null;
			}

			final HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream inputStream = null;

				try {
					inputStream = new BufferedInputStream(entity.getContent(),
							8192);
					fos = new FileOutputStream(f);
					out = new BufferedOutputStream(fos, 8192);

					int data = -1;

					// Copies one byte per call; the 8192-byte buffers on both streams keep this
					// from reaching the socket and disk per byte.
					while ((data = inputStream.read()) != -1) {
						out.write(data);
					}

					return path;
				} catch (Exception e) {
					Log.e("AudioFetcher", "Error in downloadAudio - " + e);
					e.printStackTrace();

					// Deleting the partial file stops a later call from treating it as a cached
					// download. After this the method falls through to return null.
					if (f != null) {
						f.delete();
					}
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (final IOException e) {
							Log.e("AudioFetcher", "Error in downloadAudio - "
									+ e);
						}
					}
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (final IOException e) {
							Log.e("AudioFetcher", "Error in downloadAudio - "
									+ e);
						}
					}
				}
			}
		} catch (final Exception e) {
			Log.e("AudioFetcher", "Error in downloadAudio - " + e);
			e.printStackTrace();
		} finally {
			if (client != null) {
				// Runs on every exit once a client exists, including the success return.
				client.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	private static String createFilePath(File parent, String url) {
		try {
			final String filename = URLEncoder.encode(
					url.replace("*", ""), "UTF-8");
			return parent.getAbsolutePath() + File.separator
					+ "cache_" + filename;
		} catch (final UnsupportedEncodingException e) {
			Log.e("AudioFetcher", "createFilePath - " + e);
		}

		return null;
	}

	private static String userAgent = ApiHttpClient.getUserAgent();
}
