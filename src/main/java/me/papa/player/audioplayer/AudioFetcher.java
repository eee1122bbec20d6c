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

	private static String createFilePath(File paramFile, String paramString) {
		String str;
		try {
			str = new StringBuilder(String
					.valueOf(paramFile.getAbsolutePath())).append(File.separator).append(
					"cache_").append(
					URLEncoder.encode(paramString.replace("*", ""), "UTF-8")).toString();
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			Log.d("AudioFetcher",
					new StringBuilder("createFilePath - ")
							.append(localUnsupportedEncodingException).toString());
			str = null;
		}
		return str;
	}

	/**
	 * 获取已经缓存文件的路径
	 * @param paramString 要播放的音频的URL
	 * @return 缓存文件的路径，文件不存在时为 null
	 */
	public static String getCachedPath(String paramString) {
		File audioDir;
		try {
			String str;
			// Uses external cache when it is mounted or non-removable, falling back to internal
			// cache if none is returned.
			if (("mounted".equals(Environment.getExternalStorageState()))
					|| (!Utils.isExternalStorageRemovable())) {
				File localFile = Utils.getExternalCacheDir(AppContext.getContext());
				if (localFile == null)
					localFile = AppContext.getContext().getCacheDir();
				if (localFile != null)
					str = localFile.getPath();
				else
					throw new IOException("Unable to open storage");
			} else {
				str = AppContext.getContext().getCacheDir().getPath();
			}
			audioDir = new File(new StringBuilder(String.valueOf(str))
					.append(File.separator).append("audios").toString());

		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			audioDir = null;
		}
		if (audioDir == null)
			return null;
		String cachedPath = createFilePath(audioDir, paramString);
		// Returns a path only if the file already exists on disk.
		if ((!TextUtils.isEmpty(cachedPath)) && (new File(cachedPath).exists()))
			return cachedPath;
		return null;
	}

	/**
	 * Only one download runs at a time, tracked in currentTask.
	 */
	public static void cancelDownload() {
		if (currentTask != null) {
			if (!currentTask.isCancelled())
				currentTask.cancel(true);
			currentTask = null;
		}
	}

	public static void startDownload(String paramString,
			final OnDownloadListener listener) {
		if (currentTask != null) {
			if (!currentTask.isCancelled()) {
				// A request for the URL already downloading returns early, and this call's
				// listener is never attached.
				if (currentTask.isDownloading(paramString))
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
		currentTask.execute(new String[] { paramString });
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
