/*
 * Finds cached audio files and runs background audio downloads. getCachedPath picks a cache
 * directory, appends "audios" and a name built from the URL, and returns the path only when that
 * file exists. startDownload and cancelDownload keep at most one AudioRangeDownLoadTask in a
 * static field, cancelling the old task before a new one starts.
 */
package me.papa.player.audioplayer;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.AppContext;
import me.papa.cache.AudioRangeDownLoadTask;
import me.papa.utils.Log;
import me.papa.utils.Utils;

public class AudioFetcher {
	private static AudioRangeDownLoadTask currentTask;

	private static String createFilePath(File dir, String url) {
		String str;
		try {
			str = new StringBuilder(String
					.valueOf(dir.getAbsolutePath())).append(File.separator).append(
					"cache_").append(
					URLEncoder.encode(url.replace("*", ""), "UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			Log.d("AudioFetcher",
					new StringBuilder("createFilePath - ")
							.append(e).toString());
			str = null;
		}
		return str;
	}

	/**
	 * 获取已经缓存文件的路径
	 * @param url 要播放的音频的URL
	 * @return 缓存文件的路径，文件不存在时为 null
	 */
	public static String getCachedPath(String url) {
		File audioDir;
		try {
			String str;
			// The external cache is used when storage is mounted or not removable, with the app
			// cache directory as the fallback when it is null. If no directory can be found at
			// all, the method returns null.
			if (("mounted".equals(Environment.getExternalStorageState()))
					|| (!Utils.isExternalStorageRemovable())) {
				File cacheDir = Utils.getExternalCacheDir(AppContext.getContext());
				if (cacheDir == null)
					cacheDir = AppContext.getContext().getCacheDir();
				if (cacheDir != null)
					str = cacheDir.getPath();
				else
					throw new IOException("Unable to open storage");
			} else {
				str = AppContext.getContext().getCacheDir().getPath();
			}
			audioDir = new File(new StringBuilder(String.valueOf(str))
					.append(File.separator).append("audios").toString());

		} catch (IOException e) {
			e.printStackTrace();
			audioDir = null;
		}
		if (audioDir == null)
			return null;
		String cachedPath = createFilePath(audioDir, url);
		if ((!TextUtils.isEmpty(cachedPath)) && (new File(cachedPath).exists()))
			return cachedPath;
		return null;
	}

	public static void cancelDownload() {
		if (currentTask != null) {
			if (!currentTask.isCancelled())
				currentTask.cancel(true);
			currentTask = null;
		}
	}

	public static void startDownload(String url,
			final OnDownloadListener listener) {
		if (currentTask != null) {
			if (!currentTask.isCancelled()) {
				// A request for the URL that is already downloading returns early, so this call's
				// listener is never attached and only the earlier task's listener hears the
				// result.
				if (currentTask.isDownloading(url))
					return;
				currentTask.cancel(true);
			}
			currentTask = null;
		}
		currentTask = new AudioRangeDownLoadTask() {
			@Override
			protected final void onPostExecute(String str) {
				if (listener != null)
					listener.onDownloadFinished(str);
			}
		};
		currentTask.execute(new String[] { url });
	}

	/**
	 * 下载监听器接口
	 */
	public abstract interface OnDownloadListener {
		/**
		 * 下载完成时回调
		 * @param audioPathName 下载任务返回的结果
		 */
		public abstract void onDownloadFinished(String audioPathName);
	}
}
